/*
 * Handles the toolbar of the receivable-initialization list: policy setup, finishing
 * initialization, reversing it, and reconciliation. itemClick dispatches on the clicked key. For
 * finish and reverse-finish, it collects the main org ids of the selected rows and asks
 * InitHelper.checkDataVolume whether the volume is over its limit. It then either runs the
 * operation at once or shows a confirm dialog whose callback id tells confirmCallBack which flag
 * to pass. Policy setup opens the modal ar_policysetting form after permission and state checks,
 * and closedCallBack refreshes the list when it closes. afterDoOperation reshows the submit
 * message as a success notification and starts reconciliation after a successful reconciliation
 * operation.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.helper.BaseDataHelper;
import kd.fi.ar.helper.OrgHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 应收单初始化
 */
public class InitList extends AbstractListPlugin {
    /**
     * Permission item checked through BaseDataHelper.checkCurrentUserPermission in setting; the
     * multi-org branch passes the same string as a literal.
     */
    private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";
    /**
     * Callback id for the reverse-finish confirm when the volume is not over the limit; the
     * over-limit case uses "adjExchCallBackOver", and both ids must match the ones tested in
     * confirmCallBack.
     */
    private static final String adjExchCallBack = "adjExchCallBack";

    /**
     * Keys are lower-cased with Locale.ENGLISH, so case differences in item keys still match the
     * lower-case cases and the mapping does not depend on the user's locale.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btn_policy":
                setting();
                break;
            case "bar_closeinit":
                // With no selected rows the list is empty and the click does nothing, not even a
                // tip.
                List<Long> orgIdsForInit = getSelectRowOrgIds();
                if (!orgIdsForInit.isEmpty()) {
                    // The returned map carries "isOver" plus a count per bill type; each count
                    // goes through toString and Long.parseLong, so a value that is not numeric
                    // text throws NumberFormatException.
                    Map<String, Object> result = InitHelper.checkDataVolume(true, true, orgIdsForInit);
                    boolean isOver = (boolean) result.get("isOver");
                    if (isOver) {
                        long finBillCount = Long.parseLong(result.get("ar_finarbill").toString()),
                                busBillCount = Long.parseLong(result.get("ar_busbill").toString()),
                                recBillCount = Long.parseLong(result.get("ar_receivedbill").toString());
                        String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，" +
                                        "执行结果会给操作用户发送消息通知。",
                                "InitList_8", "fi-ar-formplugin", new Object[0]),
                                periodMsg = ResManager.loadKDString("期初单据数量：",
                                        "InitList_12", "fi-ar-formplugin", new Object[0]),
                                messageFin = ResManager.loadKDString("财务应收单：%s张；",
                                        "InitList_9", "fi-ar-formplugin", new Object[]{finBillCount}),
                                messageBus = ResManager.loadKDString("暂估应收单：%s张；",
                                        "InitList_10", "fi-ar-formplugin", new Object[]{busBillCount}),
                                messageRec = ResManager.loadKDString("期初预收单：%s张；",
                                        "InitList_11", "fi-ar-formplugin", new Object[]{recBillCount}),
                                message = periodMsg + messageFin + messageBus + messageRec;
                        // The break skips the direct call below, so over the limit, submit runs
                        // only after the user confirms, through the "submitCallBack" id.
                        getView().showConfirm(confirmTitle, message,
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("submitCallBack"));
                        break;
                    }
                    // Under the limit, submit runs straight away with no dialog, and the last
                    // argument is false, unlike the confirmed path.
                    InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize", "submit",
                            true, getView(), false);
                }
                break;
            case "bar_anticlose":
                List<Long> orgIds = getSelectRowOrgIds();
                if (!orgIds.isEmpty()) {
                    // The second flag is false here, while the finish path passes true.
                    Map<String, Object> result = InitHelper.checkDataVolume(true, false, orgIds);
                    boolean isOver = (boolean) result.get("isOver");
                    // message starts empty so that, under the limit, the dialog shows only the
                    // deletion warning added below, after a leading newline.
                    String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，" +
                                        "执行结果会给操作用户发送消息通知。",
                                "InitList_8", "fi-ar-formplugin", new Object[0]),
                           message = "";
                    if (isOver) {
                        long finBillCount = Long.parseLong(result.get("ar_finarbill").toString()),
                                busBillCount = Long.parseLong(result.get("ar_busbill").toString()),
                                recBillCount = Long.parseLong(result.get("ar_receivedbill").toString());
                        String periodMsg = ResManager.loadKDString("期初单据数量：",
                                        "InitList_12", "fi-ar-formplugin", new Object[0]),
                                messageFin = ResManager.loadKDString("财务应收单：%s张；",
                                        "InitList_9", "fi-ar-formplugin", new Object[]{finBillCount}),
                                messageBus = ResManager.loadKDString("暂估应收单：%s张；",
                                        "InitList_10", "fi-ar-formplugin", new Object[]{busBillCount}),
                                messageRec = ResManager.loadKDString("期初预收单：%s张；",
                                        "InitList_11", "fi-ar-formplugin", new Object[]{recBillCount});
                        message = periodMsg + messageFin + messageBus + messageRec;
                    }

                    // The warning names both the exchange-adjustment and bad-debt documents if any
                    // selected org takes part in exchange adjustment; otherwise it names only the
                    // bad-debt document.
                    boolean isAdj = participateInAdjExch();
                    if (isAdj) {
                        String adjMessage = ResManager.loadKDString("反结束初始化会自动删除期初调汇单和期初坏账准备单，是否继续？",
                                "InitList_5", "fi-ar-formplugin", new Object[0]);
                        message += "\n" + adjMessage;
                    } else {
                        String badMessage = ResManager.loadKDString("反结束初始化会自动删除期初坏账准备单，是否继续？",
                                "InitList_7", "fi-ar-formplugin", new Object[0]);
                        message += "\n" + badMessage;
                    }
                    // The volume result is not stored, so isOver is carried in the callback id,
                    // and confirmCallBack maps it to the last argument of invokeInitializeOp.
                    String callBackListenerName = isOver ? "adjExchCallBackOver" : adjExchCallBack;
                    getView().showConfirm(confirmTitle, message,
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(callBackListenerName));
                }
                break;
            case "bar_reconciliation":
                invokeReconciliation();
                break;
            default:
                break;
        }

    }

    /**
     * 对账
     */
    private void invokeReconciliation() {
        // Primary keys go into a set, so duplicates collapse, and exactly one distinct key is
        // required.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (pkSet.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InitList_6", "fi-ar-formplugin", new Object[0]));
            return;
        }
        if (pkSet.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。", "InitList_3", "fi-ar-formplugin", new Object[0]));
            return;
        }
        // The follow-up work happens in afterDoOperation once this operation succeeds.
        getView().invokeOperation("reconciliation");
    }

    /**
     * Three callback ids are handled: adjExchCallBack runs anticloseinit with the last flag false,
     * adjExchCallBackOver runs it with true, and submitCallBack runs submit with true. Any other
     * id, or any result other than Yes, does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (isOK && Objects.equals(callBackID, adjExchCallBack)) {
            // getDataPk reads the selection when the dialog closes, not when the button was
            // clicked.
            InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize", "anticloseinit",
                    false, getView(), false);
            return;
        }
        if (isOK && Objects.equals(callBackID, "adjExchCallBackOver")) {
            InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize", "anticloseinit",
                    false, getView(), true);
            return;
        }
        if (isOK && Objects.equals(callBackID, "submitCallBack")) {
            InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize", "submit",
                    true, getView(), true);
        }
    }

    /**
     * Branches on the number of selected rows: none checks permission by org, one checks that
     * row's record, and more than one is rejected.
     */
    private void setting() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            IListView view = (IListView) this.getView();
            List<Long> orgIds = view.getSelectedMainOrgIds();
            // With no main org, or several, the user needs the permission in at least one
            // authorized org for this app before the form opens.
            if (ObjectUtils.isEmpty(orgIds) || orgIds.size() > 1) {
                List<Long> orgOfUsePer = OrgHelper.getAuthorizedBankOrgIdApp(RequestContext.get().getCurrUserId(),
                        "ar_init", "4730fc9f000005ae", this.getView().getFormShowParameter().getAppId());
                if (ObjectUtils.isEmpty(orgOfUsePer)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“应收初始化”的“结束初始化”操作的功能权限。", "InitList_4", "fi-ar-formplugin", new Object[0]));
                } else {
                    // Here showForm sets no SELECT_ORG_ID, because it sets one only when exactly
                    // one main org is selected.
                    showForm(OperationStatus.ADDNEW, null);
                }
            } else {
                if (!BaseDataHelper.checkCurrentUserPermission(orgIds.get(0), "ar_init", PERMISSION_FINISH_INIT)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“应收初始化”的“结束初始化”操作的功能权限。", "InitList_4", "fi-ar-formplugin", new Object[0]));
                } else {
                    showForm(OperationStatus.ADDNEW, null);
                }
            }
        } else if (selectedRows.size() == 1) {
            ListSelectedRow selectedRow = selectedRows.get(0);
            Object pk = selectedRow.getPrimaryKeyValue();
            // Loads only org, isfinishinit and policyid, the three fields read below.
            DynamicObject init = BusinessDataServiceHelper.loadSingle(pk, "ar_init",
                    "org, isfinishinit, policyid");
            // Unboxes the org primary key, so a missing org or a key that is not a Long would
            // throw here.
            long orgPk = (long) init.getDynamicObject("org").getPkValue();
            // Checks run in order (permission, finished flag, existing business bills), and only
            // the first failure is reported.
            if (!BaseDataHelper.checkCurrentUserPermission(orgPk, "ar_init", PERMISSION_FINISH_INIT)) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“应收初始化”的“结束初始化”操作的功能权限。", "InitList_4", "fi-ar-formplugin", new Object[0]));
            } else if (init.getBoolean("isfinishinit")) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织已结束初始化，不能重新设置。", "InitList_0", "fi-ar-formplugin", new Object[0]));
            } else if (existBizBill(orgPk)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织存在业务单据，不能重新设置。", "InitList_2", "fi-ar-formplugin", new Object[0]));
            } else {
                // Opens the existing policy for editing, with its id passed to showForm.
                showForm(OperationStatus.EDIT, init.getLong("policyid"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。", "InitList_3", "fi-ar-formplugin", new Object[0]));
        }
    }

    /**
     * Short-circuit || stops at the first bill type with any row for the org, checked in the order
     * financial, business, received, invoice, revenue-confirm.
     */
    private boolean existBizBill(long orgPk) {
        boolean exist = false;
        QFilter qFilter = new QFilter("org", "=", orgPk);
        if (QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qFilter})
                || QueryServiceHelper.exists("ar_busbill", new QFilter[]{qFilter})
                || QueryServiceHelper.exists("ar_receivedbill", new QFilter[]{qFilter})
                || QueryServiceHelper.exists("ar_invoice", new QFilter[]{qFilter})
                || QueryServiceHelper.exists("ar_revcfmbill", new QFilter[]{qFilter})) {
            exist = true;
        }
        return exist;
    }

    private void showForm(OperationStatus status, Long policyPk) {
        FormShowParameter parameter = new FormShowParameter();
        // The form is modal, and its close returns through the "policy" callback registered below.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 选择单据状态
        parameter.setStatus(status);
        if (OperationStatus.ADDNEW.equals(status)) {
            IListView listView = (IListView) this.getView();
            List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
            if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
                parameter.setCustomParam("SELECT_ORG_ID", selectedMainOrgIds.get(0).toString());
            }
        } else {
            // A null policyPk leaves the policyPk custom parameter unset.
            if (!ObjectUtils.isEmpty(policyPk)) {
                parameter.setCustomParam("policyPk", policyPk);
            }
        }
        parameter.setFormId("ar_policysetting");

        // The action id "policy" is what closedCallBack tests before refreshing.
        parameter.setCloseCallBack(new CloseCallBack(this, "policy"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("policy".equals(e.getActionId())) {
            // The list refreshes however the policy form was closed, saved or not.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 决定是否参与调汇
     */
    private boolean participateInAdjExch() {
        // Returns true if the map from AdjExchService has any TRUE value; orgs mapped to FALSE or
        // absent from the map do not count.
        IListView iListView = (IListView) this.getView();
        ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();
        List<Long> orgIds = new ArrayList<>(selectedRowsData.size());
        for (ListSelectedRow rowData : selectedRowsData) {
            orgIds.add(rowData.getMainOrgId());
        }

        // 根据核算组织和应用编码判断是否参与调汇
        AdjExchService adjExchService = new AdjExchService("ar");
        Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
        if (orgAndParamMap.containsValue(Boolean.TRUE)) {
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //判断操作是否是提交
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult opResult = args.getOperationResult();
        // Operation keys are lower-cased with the English locale to match the literals below.
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        if ("submit".equals(operateKey) && opResult.isSuccess()) {
            String message = opResult.getMessage();
            if (EmptyUtils.isNotEmpty(message)) {
                // The default display of the result message is turned off and the same text is
                // shown as a success notification, so it does not appear twice.
                opResult.setShowMessage(false);
                this.getView().showSuccessNotification(message);
            }
        }
        if ("reconciliation".equals(operateKey) && opResult.isSuccess()) {
            // Uses only the first successful primary key; invokeReconciliation allows one selected
            // record.
            InitServiceHelper.reconciliation(true, this.getView(), opResult.getSuccessPkIds().get(0));
        }
    }

    /**
     * Collects one main org id per selected row, in selection order, keeping duplicates.
     */
    private List<Long> getSelectRowOrgIds() {
        List<Long> orgIds = new ArrayList<>(8);
        IListView iListView = (IListView) this.getView();
        ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();
        // 获取选中单据的核算组织
        for (ListSelectedRow rowData : selectedRowsData) {
            orgIds.add(rowData.getMainOrgId());
        }

        return orgIds;
    }

    /**
     * Casts each selected primary key to Long, so other key types would throw ClassCastException;
     * the HashSet drops duplicate keys.
     */
    private Set<Long> getDataPk() {
        Set<Long> ids = new HashSet<>(8);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        for (Object primaryKeyValue : primaryKeyValues) {
            ids.add((Long) primaryKeyValue);
        }
        return ids;
    }
}
