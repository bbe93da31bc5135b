/*
 * Drives the list page of financial receivable bills (ar_finarbill): it shapes filters, columns,
 * query conditions and toolbar visibility, checks toolbar clicks and operations, and opens
 * follow-up forms. afterCreateNewData stores an opening-balance flag in the page cache, and
 * isPeriod reads it back in the filter, column, query and bill-opening handlers. The organization
 * parameters ar_005, ar_026 and ar026_type decide which revenue and adjustment buttons show: first
 * for a default org when the filter container initializes, and again for the searched orgs after
 * each search. Several flows run across callbacks: a click shows a confirm or child form, and
 * confirmCallBack or closedCallBack then invokes the real operation, such as writeoff, unaudit or
 * billmodify.
 */
package kd.fi.ar.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.invoice.InvoiceFacade;
import kd.fi.ar.business.invoice.InvoiceHelper;
import kd.fi.ar.helper.FinarPremHelper;
import kd.fi.ar.helper.ViewsettleHelper;
import kd.fi.ar.helper.ViewverHelper;
import kd.fi.ar.helper.WriteoffVerify;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 财务应收单列表插件
 */
public class FinArBillList extends ArBaseList {

    /**
     * Control key of the bill list grid; every handler that needs the current selection reads it
     * through this key, so renaming the control means changing only this constant.
     */
    private static final String BILLLIST = "billlistap";

    /**
     * 反审核确认回调标识
     */
    private static final String unauditCallBack = "unauditCallBack";
    /**
     * Serves both as the confirm callback id and as the operation key invoked once write-off goes
     * ahead, so the callback branch and the invoked operation must share this one string.
     */
    private static final String writeoffCallBack = "writeoff";


    /**
     * 根据参数标记是否为期初列表
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The base class runs first so its own setup is done before the opening-balance flag is
        // decided.
        super.afterCreateNewData(e);
        // The flag is reset to false first, so a list opened without the parameter never keeps a
        // stale true; any non-null isPeriod custom parameter, whatever its value, turns it on.
        getPageCache().put("isPeriod", "false");
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        if (param.getCustomParam("isPeriod") != null) {
            getPageCache().put("isPeriod", "true");
        }
    }

    /**
     * 修改过滤客户端列表数据
     *
     * @param args 事件参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Opening-balance lists hide the issue button and drop the settlestatus common filter;
        // scanning from the end lets remove(i) run without shifting unvisited columns, and the
        // loop stops at the first match.
        if (isPeriod()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbl_issue"});
            List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
            for (int i = filterColumnList.size() - 1; i >= 0; i--) {
                FilterColumn filterColumn = filterColumnList.get(i);
                if ("settlestatus".equals(filterColumn.getFieldName())) {
                    filterColumnList.remove(i);
                    break;
                }
            }
        }

        // Picks one org for the first-load button check: for each org* column with combo items,
        // the login org id if it is among the items, otherwise the first item. defaultValue is not
        // reset between columns, so after the first such column only a later match on the login
        // org can replace it.
        String defaultValue = null;
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) column;
            String fieldName = filterColumn.getFieldName();
            List<ComboItem> comboItems = filterColumn.getComboItems();
            if (fieldName.startsWith("org") && comboItems != null && comboItems.size() > 0) {
                String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
                for (int i = 0; i < comboItems.size(); i++) {
                    ComboItem comboItem = comboItems.get(i);
                    if (comboItem.getValue().equals(loginOrgId)) {
                        defaultValue = loginOrgId;
                        break;
                    }
                }
                if (defaultValue == null) {
                    defaultValue = comboItems.get(0).getValue();
                }
            }
        }

        // The arrecfilterinit page-cache entry makes this block run only on the first filter init
        // of the page; later inits leave visibility to the search handler, which calls
        // setButtonByOrgParam.
        String isFilterInit = this.getPageCache().get("arrecfilterinit");
        if (defaultValue != null && StringUtils.isNotEmpty(defaultValue) && StringUtils.isEmpty(isFilterInit)) {
            // 根据组织参数决定确认收入、协同调整、发票调整按钮是否显示
            Long defOrgId = Long.parseLong(defaultValue);
            // Parameters are read for the single default org. E.g. ar_005 true hides tblcfmrec;
            // ar_026 true with ar026_type "1" shows tblcoordinateapadjust; ar_026 false hides both
            // tblcoordinateapadjust and tbladjustbyinv. This block only hides tblcfmrec and
            // tbladjustbyinv, never shows them.
            Map<String, Object> orgParamMap = SystemParameterHelper
                    .batchGetAppParameters(true, Collections.singletonList(defOrgId),
                            new String[]{"ar_005", "ar_026", "ar026_type"}).get(defOrgId);
            if (orgParamMap != null) {
                boolean showTwoButton = (boolean) orgParamMap.get("ar_005");
                if (showTwoButton) {
                    this.getView().setVisible(false, new String[]{"tblcfmrec"});
                }

                boolean isAdjust = (boolean) orgParamMap.get("ar_026");
                if (isAdjust && "1".equals(orgParamMap.get("ar026_type"))) {
                    this.getView().setVisible(true, new String[]{"tblcoordinateapadjust"});
                } else {
                    this.getView().setVisible(false, new String[]{"tblcoordinateapadjust"});
                }

                if (!isAdjust) {
                    this.getView().setVisible(false, new String[]{"tbladjustbyinv"});
                }
            }
            // Marked after the parameters are applied, so a null parameter map still counts as
            // done and the block does not run again.
            this.getPageCache().put("arrecfilterinit", "true");
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object initOrg = formShowParameter.getCustomParam("initOrg");
        // An initOrg custom parameter presets the org.id filter column to that org before the base
        // class initializes the container.
        if (!ObjectUtils.isEmpty(initOrg)) {
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            filterColumn.setDefaultValues(new Object[]{initOrg.toString()});
        }

        // The base initialization runs after this class has removed columns and set defaults
        // above, and before the preoriginal handling below clears them.
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        List<FilterColumn> filterColumnList2 = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Object preOriginal = listShowParameter.getCustomParam("preoriginal");
        // When the list is opened with preoriginal, the whole filter panel is hidden and both the
        // common and the scheme filter columns are cleared, so no filter fields are offered at
        // all.
        if (!EmptyUtils.isEmpty(preOriginal)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            filterColumnList2.clear();
            args.getFilterContainerInitEvent().getSchemeFilterColumns().clear();
        }
    }

    /**
     * 过滤条件设值
     *
     * @param args 事件参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The base search handling runs first; the code below only recomputes button visibility
        // from the org values in the search.
        super.filterContainerSearchClick(args);

        // Custom filter org values arrive as id strings; empty strings are skipped before Long
        // parsing. Each org* item calls setButtonByOrgParam, so with several org fields the last
        // one decides visibility, and an item with only empty strings passes an empty list.
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customfilter != null) {
            for (Map<String, List<Object>> filteritem : customfilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                if (fieldName.startsWith("org") && values != null && values.isEmpty() == false) {
                    List<Long> orgIdList = new ArrayList<>(8);
                    for (Object value : values) {
                        if(!"".equals(value)){
                            Long org = Long.valueOf(value.toString());
                            orgIdList.add(org);
                        }
                    }
                    setButtonByOrgParam(orgIdList);
                }
            }
        }
        // Scheme filter org values are names, not ids, so they are resolved to ids through bos_org
        // by name. If no org field yields any id, queryAllOrg stays true and an empty list makes
        // setButtonByOrgParam fall back to the authorized initialized orgs.
        List<Map<String, List<Object>>> schemefilter = (List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("schemefilter");
        if (schemefilter != null) {
            boolean queryAllOrg = true;
            for (Map<String, List<Object>> filteritem : schemefilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
                    DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id"
                            , new QFilter[]{new QFilter("name", "in", values)});
                    List<Long> orgIdList = orgCol.stream().map(org -> org.getLong("id")).collect(Collectors.toList());
                    if (!ObjectUtils.isEmpty(orgIdList)) {
                        queryAllOrg = false;
                        setButtonByOrgParam(orgIdList);
                    }
                }
            }
            if (queryAllOrg) {
                setButtonByOrgParam(new ArrayList<>(1));
            }
        }
    }

    /**
     * 设置过滤器
     *
     * @param e 事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filters are added first; the checkKey branch below then prunes the combined
        // list.
        super.setFilter(e);
        // 列表排序
        e.setOrderBy("bizdate desc,id desc");
        // 期初
        if (isPeriod()) {
            // Opening-balance lists show only bills with isperiod true.
            List<QFilter> qFilters = e.getQFilters();
            QFilter q = new QFilter("isperiod", "=", Boolean.TRUE);
            qFilters.add(q);
        }

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        // With a checkKey parameter, the filter panel is hidden, the main org permission filter is
        // removed and every condition except those on billno is dropped, so only bill-number
        // conditions limit the rows.
        if (!EmptyUtils.isEmpty(checkKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            List<QFilter> qFilters = e.getQFilters();
            //去掉权限控制
            e.setMainOrgQFilter(null);
            qFilters.removeIf(filter -> !"billno".equals(filter.getProperty()));
        }
    }

    /**
     * 审核、反审核、删除前的自定义校验
     */
    private void operateCheck(BeforeDoOperationEventArgs args) {
        // Only entity-level operations are checked. The op type, entity id and operate key go to
        // the custom control service; for audit, unaudit and delete, a result whose isSuccess is
        // false cancels the operation and shows an OK/Cancel confirm whose custom value is the
        // operate key, which confirmCallBack uses to rerun it.
        if (args.getSource() instanceof DefaultEntityOperate) {
            Map<String, String> map = new HashMap<>(8);
            DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
            String opType = operate.getType();
            map.put("opType", opType);
            map.put("entityNumber", operate.getEntityId());
            map.put("operatekey", operate.getOperateKey());
            if ("audit".equals(opType) || "unaudit".equals(opType) || "delete".equals(opType)) {
                Map<String, Object> msgMap = (Map<String, Object>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0057", null, new Object[]{map});
                // A null result from the service lets the operation proceed unchecked.
                if (msgMap != null) {
                    Boolean isSuccess = (Boolean) msgMap.get("isSuccess");
                    if (!isSuccess) {
                        Object errMsg = msgMap.get("errMsg");
                        this.getView().showConfirm(errMsg.toString(),
                                null,
                                MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default,
                                new ConfirmCallBackListener("opcheck"),
                                null,
                                operate.getOperateKey());
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 操作之前事件
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // ignoreCheck is set by confirmCallBack just before it reruns an operation the user
        // confirmed; it is cleared here so only that one run skips the pre-check and the next
        // operation is checked again.
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Before any push, the selected bill ids go to the custom control service as a set, so
        // duplicate keys are passed once; its return value is not used here.
        if (operate instanceof Push || operate instanceof PushAndSave) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            Set<Object> billIds = Arrays.stream(primaryKeyValues).collect(Collectors.toSet());
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0017", null, new Object[]{billIds});
        }

        String key = operate.getOperateKey();
        // Month-end clearing needs at least one loaded bill, and every bill must share org,
        // asstact master, currency and exchange-rate table with the first; the first mismatch
        // cancels and the tip names that field.
        if ("liqpush".equals(key)) {
            // 月末清理
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
            if (bills.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行月末清理。", "FinArBillList_29", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The first bill sets the reference values. E.g. bills with org ids 10, 10, 12 stop at
            // the third with the same-org tip, before its other fields are compared.
            long orgId = bills[0].getLong("org.id");
            long asstactId = bills[0].getLong("asstact.masterid");
            long currencyId = bills[0].getLong("currency.id");
            long exratetableId = bills[0].getLong("exratetable.id");
            for (DynamicObject bill : bills) {
                if (bill.getLong("org.id") != orgId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算组织的财务应收单进行清理操作。", "FinArBillList_32", "fi-ar-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("asstact.masterid") != asstactId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同往来户的财务应收单进行清理操作。", "FinArBillList_33", "fi-ar-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("currency.id") != currencyId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算币的财务应收单进行清理操作。", "FinArBillList_34", "fi-ar-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("exratetable.id") != exratetableId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同汇率表的财务应收单进行清理操作。", "FinArBillList_35", "fi-ar-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }

        if ("copy".equals(key)) {
            // Copy checks may cancel through args; the copy itself is left to the platform
            // operation.
            this.copy(args);
        } else if (Objects.equals("billmodify", key)) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // Adjustment works on exactly one bill; zero or several selected rows cancel it with a
            // tip.
            if (pks.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行调整。", "FinArBillList_0", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("cfmrec".equals(key)) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // Revenue confirmation is checked only for a single selected bill: a written-off bill
            // or one whose status is not C is rejected. Both checks run, so both tips can show for
            // one bill; with several rows selected nothing is checked here.
            if (pks.length == 1) {
                DynamicObject finBill = BusinessDataServiceHelper.loadSingle(pks[0], "ar_finarbill", "id, iswrittenoff");
                boolean chargeAgainst = finBill.getBoolean("iswrittenoff");
                if (chargeAgainst) {
                    this.getView().showTipNotification(ResManager.loadKDString("冲销单不允许确认收入。", "FinArBillList_25", "fi-ar-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                if (!"C".equals(selectedRows.get(0).getBillStatus())) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态为已审核才能确认收入。", "FinArBillList_24", "fi-ar-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 列表超链事件
     *
     * @param args 事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    }

    /**
     * 单据显示之前执行的操作
     *
     * @param e 事件参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The bill form receives isPeriod as a custom parameter and, when true, the
        // opening-balance caption.
        BillShowParameter parameter = e.getParameter();
        OperationStatus opStatus = parameter.getStatus();
        boolean isPeriod;
        // New bills take the flag from this list; existing bills load their own isperiod, so a
        // bill opened from any list gets the flag that matches its data.
        if (OperationStatus.ADDNEW.equals(opStatus)) {
            isPeriod = this.isPeriod();
        } else {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(parameter.getPkId(), "ar_finarbill", "isperiod");
            isPeriod = bill.getBoolean("isperiod");
        }
        parameter.setCustomParam("isPeriod", isPeriod);
        if (isPeriod) {
            parameter.setCaption(ResManager.loadKDString("期初财务应收单", "FinArBillList_1", "fi-ar-formplugin", new Object[0]));
        }
    }

    /**
     * 图标点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selection and its keys are read once and shared by every branch below; the branches
        // test distinct keys, so only the one for the clicked item acts.
        BillList billList = this.getControl(BILLLIST);
        // 选择行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 选择行主键
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // Bad-debt loss: with several bills they must first match on the fields sameDataValidate
        // compares; then each bill must have status AUDIT and a positive sum of e_unlockamt over
        // its entry rows.
        if ("tblloss".equals(key)) { //坏账损失
            List<Object> pkList = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if (EmptyUtils.isEmpty(pkList)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FinArBillList_21", "fi-ar-formplugin", new Object[0]));
                return;
            }
            String selectFields = "org,currency,exratetable,asstacttype,asstact,billtype,billno,billstatus, settlestatus,quotation, entry.e_unlockamt";
            // Loaded by query on the selected ids, so a bill deleted meanwhile is simply missing
            // and an empty result ends the click silently.
            DynamicObject[] finBills = BusinessDataServiceHelper.load("ar_finarbill", selectFields, new QFilter[]{new QFilter("id", "in", pkList)});
            if (EmptyUtils.isEmpty(finBills)) {
                return;
            }

            boolean isSame = true;
            List<String> errMsg = new ArrayList<>(8);
            // A single bill skips the sameness check. If bills differ, errMsg holds the
            // mismatching bill numbers and the status and amount loop is skipped.
            if (finBills.length > 1) {
                errMsg = sameDataValidate(finBills);
                isSame = errMsg.isEmpty();
            }
            if (isSame) {
                for (DynamicObject finBill : finBills) {
                    // E.g. entry unlocked amounts 100 and -100 sum to 0, so the bill is rejected
                    // although it has rows.
                    BigDecimal sumAmt = BigDecimal.ZERO;
                    for (DynamicObject detail : finBill.getDynamicObjectCollection("entry")) {
                        sumAmt = sumAmt.add(detail.getBigDecimal("e_unlockamt"));
                    }
                    if (!BillStatusEnum.AUDIT.getValue().equals(finBill.getString("billstatus"))
                            || sumAmt.compareTo(BigDecimal.ZERO) <= 0) {
                        errMsg.add(finBill.getString("billno"));
                    }
                }
            }

            // Only when no bill failed does the bad-debt form open modally with the selected ids
            // and the close callback id loss.
            if (errMsg.isEmpty()) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ar_baddebtconfirm");
                parameter.getCustomParams().put("pks", pkList);
                parameter.setCloseCallBack(new CloseCallBack(this, "loss"));
                this.getView().showForm(parameter);
            } else {
                // The tip is generic: the collected bill numbers are not shown, only whether the
                // status and amount rule or the sameness rule failed.
                String billNos = isSame ? ResManager.loadKDString("只有已审核且未锁定金额大于0，才允许坏账损失。", "FinArBillList_3", "fi-ar-formplugin", new Object[0]) :
                        ResManager.loadKDString("所选单据的单据类型、往来类型、结算组织、往来户、结算币、汇率表、换算方式必须一致，请重新选择。", "FinArBillList_60", "fi-ar-formplugin", new Object[0]);
                this.getView().showTipNotification(billNos);
            }
        }
        if ("tblwriteoff".equals(key)) {
            // An empty selection stops write-off before any license, permission or data check.
            if (pks.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FinArBillList_21", "fi-ar-formplugin", new Object[0]));
                return;
            }

            String appId = this.getView().getFormShowParameter().getAppId();
            // For app id dhc, write-off also needs the app license for ar_finarbill and the
            // write-off permission for the set of orgs of the selected bills, both checked before
            // the common write-off verification.
            if ("dhc".equalsIgnoreCase(appId)) {
                // 冲销单据权限
                String entityName = "ar_finarbill";
                String mainAppId = "/BBRH+122=39";
                LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
                if (!checkResult.getHasLicense()) {
                    getView().showErrorNotification(checkResult.getMsg());
                    return;
                }

                DynamicObject[] datas = BusinessDataServiceHelper.load("ar_finarbill", "id,org", new QFilter[]{new QFilter("id", "in", pks)});
                List<Long> orgList = new ArrayList<>(8);
                for (DynamicObject data : datas) {
                    Long orgPk = (Long) data.getDynamicObject("org").getPkValue();
                    orgList.add(orgPk);
                }

                boolean hasPermission = BaseDataHelper.checkCurrentUserPermission("ar", "ar_finarbill", "/NCNJ/321ENR", new HashSet<>(orgList));
                if (!hasPermission) {
                    this.getView().showTipNotification(ResManager.loadKDString("很抱歉，您没有财务应收单的“冲销”权限，请联系管理员。", "WriteoffVerify_01", "fi-ar-formplugin", new Object[0]));
                    return;
                }
            }

            // 冲销前校验
            CheckResult result = WriteoffVerify.check(pks, true);
            // A failed WriteoffVerify check shows its message and ends the click before any
            // confirm.
            if (!result.isIspass()) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }
            // 是否为债权转移业务生成
            boolean isTransfer = WriteOffHelper.containProperty(selectedRows, "ar_finarbill", "istransfer");
            // Settlement history and isPushPremiumBill choose the path: with neither, write-off
            // runs at once, or after a plain confirm for bills with istransfer; otherwise a
            // detailed confirm form lists the bills settled against the selection.
            Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(pks);
            boolean isPushPrem = FinarPremHelper.isPushPremiumBill(pks);
            if (settleBillNumberMap.size() <= 0 && !isPushPrem) {
                if (isTransfer) {
                    this.getView().showConfirm(ResManager
                            .loadKDString("债权转移业务的财务应收单，冲销操作不可逆，是否继续？", "FinArBillList_53", "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(writeoffCallBack));
                } else {
                    this.getView().invokeOperation(writeoffCallBack);
                }
            } else {
                StringBuilder title = new StringBuilder();
                String title1 = "";
                // i counts the warning parts appended so far and is passed with each part's text.
                int i = 1;
                if (isPushPrem) {
                    String warnPrem = ResManager.loadKDString("%s、因所选单据已转出质保金，冲销操作会同时冲销质保金。", "FinArBillEdit_43", "fi-ar-formplugin", i);
                    title.append(warnPrem);
                    i++;
                }
                if (settleBillNumberMap.size() > 0) {
                    String warnTitle = ResManager.loadKDString("%s、因所选单据与以下单据进行过结算，冲销会释放双方的可结算额度，"
                                    + "且重新入账系统不会对其自动结算。",
                            "FinArBillList_61", "fi-ar-formplugin", i);
                    title1 = ResManager.loadKDString("请务必关注被释放的单据，并及时对重新入账的应收单进行结算，避免重复收款。",
                            "FinArBillList_62", "fi-ar-formplugin", new Object[0]);
                    title.append('\n').append(warnTitle);
                    i++;
                }
                String warn = title.toString();
                if (i == 2) {
                    warn = warn.replace("1.", "");
                }
                // The confirm form is opened through OperationConfirmHelper with this plugin as
                // owner; when it closes, closedCallBack's operationConfirm case continues the
                // write-off.
                List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap, true);
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
                String warnTitle = ResManager.loadKDString("确认要冲销？", "FinArBillList_44", "fi-ar-formplugin", new Object[0]);
                operationConfirmHelper.openOperationConfirm(warn, title1, warnTitle, msgs, false);
            }
        }
        if ("viewver".equals(key)) {  // 查看凭证
            // All four voucher keys hand the same event, model and view to ViewverHelper with the
            // same flag.
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), true);
        }
        if ("viewver_arrev".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), true);
        }
        if ("viewvr_oriwf".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), true);
        }
        if ("viewvr_saloutwf".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), true);
        }
        if ("viewsettle".equals(key)) { // 查看结算
            // Settlement viewing is delegated to ViewsettleHelper with the event, model and view.
            ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), true);
        } else if (Objects.equals(key, "tblunaudit")) {
            // 检查所选单据里是否有冲销单据
            boolean isWriteOff = containWriteOffNoPremium(selectedRows.getPrimaryKeyValues());
            if (isWriteOff) {
                this.getView().showConfirm(ResManager.loadKDString(
                        "选中的单据中包含冲销单据，反审核时会删除冲销单据，是否继续？",
                        "FinArBillList_12", "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(unauditCallBack));
            } else {
                this.getView().invokeOperation("unaudit");
            }
        } else if ("handsettle".equals(key)) {

            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FinArBillList_4", "fi-ar-formplugin", new Object[0]));
            } else {
                //校验基础信息--组织、往来类型、往来户、币别一致
                DynamicObject[] datas = BusinessDataServiceHelper.load("ar_finarbill",
                        "id,org,asstact,currency,asstacttype,settlestatus,billstatus,e_unlockamt",
                        new QFilter[]{new QFilter("id", "in", pks)});

                // Bills deleted since the list was shown are not loaded; if none remain the user
                // is told to refresh.
                if (ObjectUtils.isEmpty(datas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FinArBillList_66",
                            "fi-ar-formplugin", new Object[0]));
                    return;
                }

                // B and C statuses are counted for the status rules below; other statuses fall in
                // neither count, so the totals reveal them. E.g. three bills with statuses B, C
                // and A give 1 + 1 < 3 and are rejected.
                int submitCount = 0;
                int auditCount = 0;
                Set<Long> orgPks = new HashSet<>(64);
                for (DynamicObject data : datas) {
                    // 校验权限使用结算组织的master得id
                    orgPks.add(data.getLong("org.masterid"));
                    String billStatus = data.getString("billstatus");
                    if ("B".equals(billStatus)) {
                        submitCount++;
                    } else if ("C".equals(billStatus)) {
                        auditCount++;
                    }
                }

                // All bills must belong to one org master; that single id is then used for the
                // ar_016 parameter and the permission check.
                if (orgPks.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算组织下的数据进行手工结算。", "FinArBillList_50",
                            "fi-ar-formplugin", new Object[0]));
                    return;
                }

                // 是否启用了提交态手工结算
                boolean submitSettle = kd.fi.ar.helper.SystemParameterHelper.getParameterBoolean(orgPks.iterator().next(), "ar_016");
                if (submitSettle) {
                    if (submitCount + auditCount < datas.length) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。", "FinArBillList_48",
                                "fi-ar-formplugin", new Object[0]));
                        return;
                    }
                    if (submitCount > 0 && auditCount > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选单据状态必须相同才允许进行手工结算。", "FinArBillList_64",
                                "fi-ar-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    if (auditCount < datas.length) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。", "FinArBillList_49",
                                "fi-ar-formplugin", new Object[0]));
                        return;
                    }
                }

                // Sets sized to the bill count collect asstact, currency and asstacttype master
                // ids; any set holding more than one id means the selection is mixed.
                Set<Long> asstactPks = new HashSet<Long>(datas.length);
                Set<Long> currencyPks = new HashSet<Long>(datas.length);
                Set<Long> asstacttypePks = new HashSet<Long>(datas.length);
                List<String> selectPks = new ArrayList<>(datas.length);
                // A bill joins selectPks only if it is not settled and its entry unlocked amounts
                // do not sum to zero. E.g. three matching bills, one settled, pass two ids to the
                // settlement form.
                for (DynamicObject data : datas) {
                    BigDecimal unlockamtTotal = BigDecimal.ZERO;
                    asstactPks.add(data.getLong("asstact.masterid"));
                    currencyPks.add(data.getLong("currency.masterid"));
                    asstacttypePks.add(data.getLong("asstacttype.masterid"));
                    DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        unlockamtTotal = unlockamtTotal.add(dynamicObject.getBigDecimal("e_unlockamt"));
                    }
                    if (!"settled".equals(data.getString("settlestatus")) && unlockamtTotal.compareTo(BigDecimal.ZERO) != 0) {
                        selectPks.add(data.getString("id"));
                    }
                }

                // A mixed asstact, currency or asstacttype rejects the whole selection, even when
                // selectPks is not empty.
                if (asstactPks.size() > 1 || currencyPks.size() > 1 || asstacttypePks.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择结算组织、往来类型、往来户、结算币相同，未锁定金额不全部为0，且未完全结算的数据。",
                            "FinArBillList_65", "fi-ar-formplugin", new Object[0]), 18000);
                } else {
                    if (selectPks.size() > 0) {
                        DynamicObject org =(DynamicObject) datas[0].get("org");
                        // The StdConfig entry isHiddenManualSettle switches the target between
                        // ar_settleconsole and ar_handsettle; the view permission is checked on
                        // whichever entity is chosen, for the single org.
                        boolean hiddenManualSettle = "true".equals(StdConfig.get("isHiddenManualSettle"));
                        String entityName = hiddenManualSettle ? "ar_settleconsole" : "ar_handsettle";
                        if(!kd.fi.ar.helper.BaseDataHelper.checkCurrentUserPermission(orgPks.iterator().next(), entityName, "47150e89000000ac")) {
                            String entityDisplayName = MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                            String message = String.format(ResManager.loadKDString("您没有%1$s的%2$s的查看权限。", "FinArBillList_36", "fi-ar-formplugin", new Object[0]),
                                    org.getLocaleString("name").getLocaleValue(),entityDisplayName);
                            this.getView().showErrorNotification(message);
                            return;
                        }
                        FormShowParameter formShowParameter = new FormShowParameter();
                        Map<String, Object> customParams = new HashMap<>(8);
                        formShowParameter.setFormId(entityName);
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setCaption(hiddenManualSettle ? ResManager.loadKDString("应收结算工作台","FinArBillList_39","fi-ar-formplugin",new Object[0]) :
                                ResManager.loadKDString("手工结算", "FinArBillList_37", "fi-ar-formplugin", new Object[0]));
                        // The settlement form gets the filtered ids, the ar_016 flag and the first
                        // bill's status, which the status rules above make the same for every
                        // bill.
                        customParams.put("finarbills", selectPks);
                        customParams.put("submitsettle", submitSettle);
                        customParams.put("billstatus", datas[0].getString("billstatus"));
                        formShowParameter.setCustomParams(customParams);
                        this.getView().showForm(formShowParameter);
                    } else {
                        // No eligible bill: the tip wording follows ar_016, listing submitted
                        // bills as allowed only when it is on.
                        if (submitSettle) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择已提交或已审核态，结算组织、往来类型、往来户、结算币相同，未锁定金额不全部为0，且未完全结算的数据。",
                                    "FinArBillList_30", "fi-ar-formplugin", new Object[0]), 18000);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择已审核态，结算组织、往来类型、往来户、结算币相同，未锁定金额不全部为0，且未完全结算的数据。",
                                    "FinArBillList_31", "fi-ar-formplugin", new Object[0]), 18000);
                        }
                    }
                }
            }
        }

        // Toolbar adjustments need exactly one bill that still exists, the adjustment permission
        // in its org and status C; the clicked key is then passed to adiustShowForm as the adjust
        // type.
        if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {//扣款、返利、发票调整
            if (pks.length != 1) {
                String message = String.format(ResManager.loadKDString("请选择一条记录进行调整。", "FinArBillList_52", "fi-ar-formplugin", new Object[0]));
                this.getView().showTipNotification(message);
            } else {
                DynamicObject[] datas = BusinessDataServiceHelper.load("ar_finarbill", "id,billstatus,org,currency",
                        new QFilter[]{new QFilter("id", "in", pks)});
                if (ObjectUtils.isEmpty(datas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FinArBillList_66",
                            "fi-ar-formplugin", new Object[0]));
                    return;
                }
                Long orgId = (Long) datas[0].get("org.id");
                if (!BaseDataHelper.checkCurrentUserPermission(orgId, "ar", "ar_finarbill", "0A3J+YT5CUD4")) {
                    String message = String.format(ResManager.loadKDString("无“财务应收单”的“借贷项调整”权限，请联系管理员。", "FinArBillList_51", "fi-ar-formplugin", new Object[0]));
                    this.getView().showErrorNotification(message);
                    return;
                }
                String billStatus = datas[0].getString("billstatus");
                if (!"C".equals(billStatus)) {
                    String message = String.format(ResManager.loadKDString("只有审核态单据允许进行调整，请确认单据状态。", "FinArBillList_63", "fi-ar-formplugin", new Object[0]));
                    this.getView().showErrorNotification(message);
                    return;
                }
                this.adiustShowForm(key, datas[0]);
            }
        }

        // Drop-down variants open no dialog and check only the status: they invoke billmodify
        // directly with adjusttype set to the key without entry, e.g. rebateentry becomes rebate
        // and adjustinventry becomes adjustinv.
        if ("buckleentry".equals(key) || "rebateentry".equals(key)
                || "adjustinventry".equals(key) || "overdueentry".equals(key)) {//下拉按钮：扣款、返利、发票调整
            if (pks.length != 1) {
                String message = String.format(ResManager.loadKDString("请选择一条记录进行调整。", "FinArBillList_52", "fi-ar-formplugin", new Object[0]));
                this.getView().showTipNotification(message);
            } else {
                DynamicObject[] datas = BusinessDataServiceHelper.load("ar_finarbill", "billstatus",
                        new QFilter[]{new QFilter("id", "in", pks)});
                if (ObjectUtils.isEmpty(datas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FinArBillList_66",
                            "fi-ar-formplugin", new Object[0]));
                    return;
                }
                String billStatus = datas[0].getString("billstatus");
                if (!"C".equals(billStatus)) {
                    String message = String.format(ResManager.loadKDString("只有审核态单据允许进行调整，请确认单据状态。", "FinArBillList_63", "fi-ar-formplugin", new Object[0]));
                    this.getView().showErrorNotification(message);
                    return;
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("adjusttype", key.replace("entry", ""));
                this.getView().invokeOperation("billmodify", option);
            }
        }

        if ("tblvieweleinv".equals(key)) {
            // The electronic-invoice view may throw from requireRows, which ends the click with
            // that message.
            viewEleInvoice();
        }
    }

    private List<String> sameDataValidate(DynamicObject[] finBills) {
        // Compares every bill with the first on org, currency, exchange-rate table, asstacttype,
        // asstact, bill type and quotation, and returns the bill numbers of those that differ; an
        // empty list means all match, and the first bill, compared with itself, is never listed.
        DynamicObject finBill0 = finBills[0];
        Long orgId = finBill0.getLong("org.id");
        Long currencyId = finBill0.getLong("currency.id");
        Long exratetableId = finBill0.getLong("exratetable.id");
        String asstacttype = finBill0.getString("asstacttype");
        Long asstactId = finBill0.getLong("asstact.id");
        Long billtype = finBill0.getLong("billtype.id");
        String quotation = finBill0.getString("quotation");
        List<String> errMsg = Arrays.stream(finBills)
                .filter(bill -> !orgId.equals(bill.getLong("org.id")) ||
                        !currencyId.equals(bill.getLong("currency.id")) ||
                        !asstacttype.equals(bill.getString("asstacttype")) ||
                        !asstactId.equals(bill.getLong("asstact.id")) ||
                        !billtype.equals(bill.getLong("billtype.id")) ||
                        !exratetableId.equals(bill.getLong("exratetable.id")) ||
                        !quotation.equals(bill.getString("quotation")))
                .map(bill -> bill.getString("billno")).collect(Collectors.toList());
        return errMsg;
    }

    private void viewEleInvoice() {
        // 1.选择依据，最多100条
        Set<Long> pks = requireRows();
        // 2.获取选择行关联的开票信息

        Map<String, HashSet<Long>> sourceInvsMap = BOTPHelper.findSourceBills("ar_finarbill", pks.toArray(new Long[]{}));
        Map<String, HashSet<Long>> tarInvsMap = BOTPHelper.findTargetBills("ar_finarbill", pks.toArray(new Long[]{}));
        // 获取平台源/目标关联开票单
        Set<Long> linkInvsSet = sourceInvsMap.get("ar_invoice");
        // 获取本地关联开票信息【不是电子票】
        String selecteProps = "invoicecode,invoiceno";
        // fins holds the selected bills with a non-empty invoiceno; it is read only on the
        // micro-service path.
        DynamicObject[] fins = BusinessDataServiceHelper.load("ar_finarbill", selecteProps, new QFilter[]{
                new QFilter("id", "in", pks).and("invoiceno", "!=", "")});
        // 无源单关联开票单时取下游关联开票单
        if (linkInvsSet == null || linkInvsSet.size() == 0) {
            linkInvsSet = tarInvsMap.get("ar_invoice");
        }

        DynamicObject[] invs = null;
        // Only linked invoices with a serial number are loaded, and all must share one seller tax
        // number, since the H5 view is opened with a single tax number.
        if (EmptyUtils.isNotEmpty(linkInvsSet)) {
            // 电子票
            invs = BusinessDataServiceHelper.load("ar_invoice", "billno,serialno,sellertin,invoicecode,invoiceno"
                    , new QFilter[]{new QFilter("id", "in", linkInvsSet).and("serialno", "is not null", "")});
            Set sellertInSet = Arrays.stream(invs).map(t -> t.getString("sellertin")).collect(Collectors.toSet());
            if (sellertInSet.size() > 1) {
                String message = String.format(ResManager.loadKDString("查询到关联的开票单有多个不同的销方税号，请修改。",
                        "FinArBillList_57", "fi-ar-formplugin", new Object[0]));
                this.getView().showErrorNotification(message);
                return;
            }
        }
        // Outside micro-service mode at least one linked invoice is required and the H5 view
        // opens; in micro-service mode invs may be null and the bills' own invoice numbers are
        // added.
        if (!InvoiceHelper.isMicroService()) {
            if (invs == null || invs.length == 0) {
                String message = String.format(ResManager.loadKDString("未查询到关联的开票单。",
                        "FinArBillList_58", "fi-ar-formplugin", new Object[0]));
                this.getView().showErrorNotification(message);
                return;
            }

            viewEleInvoiceH5(invs);
        } else {
            viewEleInvoiceXh(invs, fins);
        }
    }

    private void viewEleInvoiceH5(DynamicObject[] invs) {
        // The view URL is built from the configured invoice-cloud domain, a uid obtained for the
        // seller tax number and serial numbers, and an auth code for that tax number; the first
        // invoice's tax number stands for all after the uniqueness check.
        List<String> serialNums = Arrays.stream(invs).map(t -> t.getString("serialno")).collect(Collectors.toList());
        String taxNo = invs[0].getString("sellertin");

        InvoiceFacade invoiceFacade = (InvoiceFacade) BeanFactory.getBean(InvoiceFacade.class);
        String uid = invoiceFacade.getUid(taxNo, serialNums);
        String authCode = invoiceFacade.getAuthCode(taxNo);
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String urlView = domain + "/portal-web-h5/web/saler-manage/invoices/show?invoices_uid=" + uid + "&auth_code=" + authCode;
        this.getView().openUrl(urlView);
    }

    private void viewEleInvoiceXh(DynamicObject[] invs, DynamicObject[] fins) {
       //电子票实体：sim_vatinvoice 字段　pkid,invoicecode,invoiceno
        List<Pair<String, String>> invoiceCodeNoPair = new ArrayList<>(10);
        // Linked invoices contribute their code and number pairs first; a null invs adds nothing.
        if (invs != null && invs.length > 0) {
            for (DynamicObject inv : invs) {
                invoiceCodeNoPair.add(Pair.of(inv.getString("invoicecode"), inv.getString("invoiceno")));
            }
        }

        for (DynamicObject inv : fins) {
            // invoicecode and invoiceno hold comma-space joined lists, split here into mutable
            // lists so they can be padded.
            List<String> inCodesList = new ArrayList<>(Arrays.asList(inv.getString("invoicecode").split(", ")));
            List<String> inNosList = new ArrayList<>(Arrays.asList(inv.getString("invoiceno").split(", ")));
            List<String> inNosEleList = new ArrayList<>(8);
            // Numbers of exactly 20 characters are taken out and later paired with an empty code;
            // removeAll also drops repeated copies of them, and the rest are paired with codes by
            // position.
            for (int i = 0; i < inNosList.size(); i++) {
                String invNo = inNosList.get(i);
                if (invNo.length() == 20) {
                    inNosEleList.add(invNo);
                }
            }
            inNosList.removeAll(inNosEleList);

            // The shorter list is padded with empty strings: codes "A, B" and numbers "1, 2, 3"
            // give (A,1), (B,2) and ("",3).
            int invSize = inNosList.size() > inCodesList.size() ? inNosList.size() : inCodesList.size();
            for (int i = 0; i < invSize; i++) {
                if (inCodesList.size() == i) {
                    inCodesList.add("");
                }
                if (inNosList.size() == i) {
                    inNosList.add("");
                }
                invoiceCodeNoPair.add(Pair.of(inCodesList.get(i), inNosList.get(i)));
            }
            for (String invEleNo : inNosEleList) {
                invoiceCodeNoPair.add(Pair.of("", invEleNo));
            }
        }

        // The sim service maps the code and number pairs to invoice ids, which then filter a modal
        // lookup list of sim_vatinvoice.
        List<Long> responseIds = (List<Long>) DispatchServiceHelper.invokeBizService("imc", "sim", "IssuedInvoiceQueryServiceImpl", "queryInvoicePk", new Object[]{invoiceCodeNoPair});
        // 打开电子票
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("sim_vatinvoice");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        ListFilterParameter param = new ListFilterParameter();
        param.setFilter(new QFilter("id", "in", responseIds));
        parameter.setListFilterParameter(param);
        parameter.setLookUp(true);
        parameter.setShowTitle(true);
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

    private Set<Long> requireRows() {
        BillList billList = this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A set, so duplicate keys count once toward the 100-row limit.
        Set<Long> pks = new HashSet<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            pks.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        }

        // Both limits throw KDBizException, so the caller stops with that message instead of
        // checking a return value.
        if (pks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "FinArBillList_54", "fi-ar-formplugin", new Object[0]));
        }
        if (pks.size() > 100) {
            throw new KDBizException(ResManager.loadKDString("请选择少于100条数据。", "FinArBillList_55", "fi-ar-formplugin", new Object[0]));
        }
        return pks;
    }

    /**
     * 复制事件
     *
     * @param args 事件参数
     */
    private void copy(BeforeDoOperationEventArgs args) {
        BillList list = (BillList) this.getView().getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows != null) {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // Only the first selected bill is checked, and it is loaded in full because the checks
            // read header and entry fields.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pks[0], "ar_finarbill");
            // Copying an opening-balance bill is refused once its org has finished ar_init
            // initialization.
            if (obj.getBoolean("isperiod")) {
                DynamicObject org = obj.getDynamicObject("org");
                InitHelper initHelper = new InitHelper(org.getLong("id"), "ar_init");
                if (initHelper.isFinishInit()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据。",
                            "FinArBillList_38", "fi-ar-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
                    // Cancelling does not return here, so the later checks still run and several
                    // errors can show for one copy.
                    args.setCancel(true);
                }
            }
            String sourceBillType = obj.getString("sourcebilltype");
            String billType = obj.getString("billtype.number");
            // A bill of type arfin_borrowar_BT_S that has a source bill type cannot be copied.
            if (EmptyUtils.isNotEmpty(sourceBillType) && "arfin_borrowar_BT_S".equals(billType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在上游单据的调整单无法复制。", "FinArBillList_41",
                        "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // 含税单价里若存在折扣率为(%)100的情况，复制时提示
            boolean isPriceTotal = obj.getBoolean("ispricetotal");
            DynamicObjectCollection detailEntries = obj.getDynamicObjectCollection("entry");
            for (DynamicObject entry : detailEntries) {
                String discountType = entry.getString("e_discountmode");
                BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
                boolean isPresent = entry.getBoolean("e_ispresent");
                // When ispricetotal is set, a PERCENT discount of exactly 100 on a row whose
                // e_ispresent is false cancels the copy at the first such row; compareTo makes
                // 100.00 match as well.
                if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0 && !isPresent) {
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                            "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Post-operation handling is keyed by operate key; operations not listed here do nothing
        // beyond the base class.
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "transfer":
                // 转移
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    operationResult.setShowMessage(false);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("ar_transferofcredit");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("billIds", successPkIds);
                    parameter.setCloseCallBack(new CloseCallBack(this, "transfer"));
                    this.getView().showForm(parameter);
                }
                break;

            case "untransfer":
                // 反转移后提示操作成功
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "FinArBillList_20", "fi-ar-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                break;
            case "bg_writeoff":
            case "adjustbyinv":
                // The list is refreshed only after a successful write-off or adjust-by-invoice; a
                // null result is ignored.
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 关闭窗口回调
     *
     * @param closedCallBackEvent 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case "transfer":
                // Closing the transfer form always refreshes, whatever it returns.
                this.getView().invokeOperation("refresh");
                break;
            case "refreshlist":
                // 刷新列表
                this.getView().invokeOperation("refresh");
                break;
            case "ap_totaladjust":
                // Return data from the ap_totaladjust dialog opened by adiustShowForm carries
                // resultMap with the totals and the adjust type, plus optional extFiledsMap
                // entries; all become string option variables for billmodify, and extra entries
                // with null values are skipped.
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) closedCallBackEvent.getReturnData();
                if (resultMap != null) {
                    Map<String, Object> adjustMap = resultMap.get("resultMap");
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("adjusttotalamt", adjustMap.get("adjusttotalamt").toString());
                    option.setVariableValue("adjusttotaltaxamt", adjustMap.get("adjusttotaltaxamt").toString());
                    option.setVariableValue("adjusttype", adjustMap.get("adjusttype").toString());
                    Map<String, Object> extFiledsMap = resultMap.get("extFiledsMap");
                    if (extFiledsMap != null && extFiledsMap.size() > 0) {
                        for (Map.Entry<String, Object> entry : extFiledsMap.entrySet()) {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            if (value == null) {
                                continue;
                            }
                            option.setVariableValue(key, value.toString());
                        }
                    }
                    this.getView().invokeOperation("billmodify", option);
                }
                break;
            case "operationConfirm":
                // Only a non-null return from the operation confirm form continues; the istransfer
                // check is repeated against the current selection before write-off, mirroring the
                // direct path in itemClick.
                if (closedCallBackEvent.getReturnData() != null) {
                    BillList billList = this.getControl(BILLLIST);
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    boolean isTransfer = WriteOffHelper.containProperty(selectedRows, "ar_finarbill", "istransfer");
                    if (isTransfer) {
                        this.getView().showConfirm(ResManager
                                .loadKDString("债权转移业务的财务应收单，冲销操作不可逆，是否继续？", "FinArBillList_53", "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(writeoffCallBack));
                    } else {
                        this.getView().invokeOperation(writeoffCallBack);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // Only a Yes result acts; any other result leaves all three flows stopped.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, unauditCallBack) && isOK) {
            this.getView().invokeOperation("unaudit");
        } else if (Objects.equals(callBackID, writeoffCallBack) && isOK) {
            this.getView().invokeOperation(writeoffCallBack);
        } else if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = e.getCustomVaule();

            // The flag must be set before invokeOperation so beforeDoOperation skips the pre-check
            // for this rerun; the op log then records the bill numbers and the operate key, keyed
            // by the first bill number, or null when nothing is selected.
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
            LogUtil.addOpLog("ar_finarbill", billNos.length > 0 ? billNos[0] : null, operateKey, "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        }
    }

    /**
     * 修改列表列信息
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Source-bill and voucher columns are dropped for opening-balance lists; scanning from the
        // end keeps indexes valid while removing.
        if (isPeriod()) {
            List<IListColumn> listColumns = args.getListColumns();
            for (int i = listColumns.size() - 1; i >= 0; i--) {
                IListColumn column = listColumns.get(i);
                if ("sourcebilltype".equals(column.getListFieldKey())
                        || "sourcebillno".equals(column.getListFieldKey())
                        || "isvoucher".equals(column.getListFieldKey())) {
                    listColumns.remove(column);
                }
            }
        }
    }

    /**
     * 显示单据
     *
     * @param primaryKeyValue 单据主键
     * @param view            当前视图
     * @param biztype         单据id
     */
    public void showFinModifyBill(Object primaryKeyValue, IFormView view, String biztype) {
        // Opens the given bill in a new main tab; closing it fires refreshlist, which
        // closedCallBack answers by refreshing this list.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(primaryKeyValue);
        // 设置单据标识
        billShowParameter.setFormId(biztype);
        // 设置打开方式，弹出（OpenStyle.ShowType.Modal）还是新页签（OpenStyle.ShowType.MainNewTabPage）
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));

        // 客户端展示单据
        view.showForm(billShowParameter);
    }

    /**
     * 是否期初单据列表
     *
     * @return true/ false
     */
    private boolean isPeriod() {
        // Reads the flag stored by afterCreateNewData; a missing cache entry reads as false.
        return "true".equals(this.getPageCache().get("isPeriod"));
    }

    /**
     * 绑定数据之后操作
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The StdConfig entry isHiddenArInvoice set to "true" hides the issue button on any list.
        if ("true".equals(StdConfig.get("isHiddenArInvoice"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbl_issue"});
        }

        // The batch tax button shows only when the login org needs tax.
        boolean needTax = TaxHelper.isNeedTax(RequestContext.get().getOrgId(), true);
        if (needTax) {
            this.getView().setVisible(true, new String[]{"batchcalculatetaxcbtn"});
        } else {
            this.getView().setVisible(false, new String[]{"batchcalculatetaxcbtn"});
        }

        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // Opening-balance lists opened with isPeriod "true" hide adjustment, tracking, revenue,
        // print, settlement, image, write-off, voucher and original-push buttons.
        if ("true".equals(param.getCustomParam("isPeriod"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbladjust", "tbltrack", "tblcfmrec", "tblprint",
                    "tblsettle", "tblimagereview", "iswrittenoff", "hadwrittenoff", "tblgeneratevoucher", "tblpushoriginal"});
        }
        //隐藏多余按钮
        OperationUtils.setListButtonUnvisibleByAppId("ar_finarbill", this.getView());
    }

    /**
     * 使用自定义的列表数据源提供器，非查找模式下全选时只取主键
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Outside lookup mode, select-all fetches only primary keys; lookup lists keep full rows.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                ListShowParameter listShowParameter = (ListShowParameter) FinArBillList.this.getView().getFormShowParameter();
                return !listShowParameter.isLookUp();
            }
        });
    }


    public void adiustShowForm(String key, DynamicObject data) {
        // Opens the total-adjust dialog modally with the bill's currency id, the adjust type key
        // and the bill id; the result comes back through the ap_totaladjust close callback, which
        // invokes billmodify.
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.setFormId("ap_totaladjust");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = data.getDynamicObject("currency");
        customParams.put("currency", currency.getPkValue());
        customParams.put("adjusttype", key);
        customParams.put("pkValue", data.getPkValue());
        formShowParameter.setCustomParams(customParams);
        // 关闭回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaladjust"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 判断选择的单据中是否有冲销单（不含质保金）
     *
     * @param selectedRowIds 所选单据主键
     * @return 是否存在冲销单
     */
    private boolean containWriteOffNoPremium(Object[] selectedRowIds) {
        // True if any selected id is a written-off bill whose payproperty number is not ARPP-1005;
        // a single exists query answers without loading the bills.
        QFilter filter = new QFilter("id", "in", selectedRowIds)
                .and(new QFilter("iswrittenoff", "=", Boolean.TRUE))
                .and(new QFilter("payproperty.number", "!=", "ARPP-1005"));
        return QueryServiceHelper.exists("ar_finarbill", new QFilter[]{filter});
    }

    private void setButtonByOrgParam(List<Long> orgIdList) {
        // An empty list means no org was chosen, so the authorized and initialized AR orgs are
        // used instead.
        if (ObjectUtils.isEmpty(orgIdList)) {
            orgIdList = OrgHelper.getAuthorizedInitializedOrgIds("ar_finarbill", "47150e89000000ac", true);
        }
        Map<Long, Map<String, Object>> orgParamMap = SystemParameterHelper
                .batchGetAppParameters(true, orgIdList,
                        new String[]{"ar_005", "ar_026", "ar026_type"});

        // Each flag turns on if at least one org enables it: tblcfmrec when any org has ar_005
        // false, coordinate adjust when any has ar_026 true with ar026_type "1", invoice adjust
        // when any has ar_026 true. E.g. org A (ar_005 true, ar_026 false) and org B (ar_005
        // false, ar_026 true, type "2") show tblcfmrec and tbladjustbyinv but hide
        // tblcoordinateapadjust.
        boolean isViewTblCfmRec = false;
        boolean isViewTblCoordinateApAdjust = false;
        boolean isViewTblAdjustInv = false;
        for (Map.Entry<Long, Map<String, Object>> entrySet : orgParamMap.entrySet()) {
            Map<String, Object> paramMap = entrySet.getValue();
            if (!isViewTblCfmRec && !(boolean) paramMap.get("ar_005")) {
                isViewTblCfmRec = true;
            }
            if (!isViewTblCoordinateApAdjust && (boolean) paramMap.get("ar_026") && "1".equals(paramMap.get("ar026_type"))) {
                isViewTblCoordinateApAdjust = true;
            }
            if (!isViewTblAdjustInv && (boolean) paramMap.get("ar_026")) {
                isViewTblAdjustInv = true;
            }
        }
        // Unlike the first-load check in filterContainerInit, all three buttons are set both ways
        // here.
        this.getView().setVisible(isViewTblCfmRec, new String[]{"tblcfmrec"});
        this.getView().setVisible(isViewTblCoordinateApAdjust, new String[]{"tblcoordinateapadjust"});
        // 发票调整
        this.getView().setVisible(isViewTblAdjustInv, new String[]{"tbladjustbyinv"});
    }
}
