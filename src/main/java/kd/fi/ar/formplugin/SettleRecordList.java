/*
 * Drives the receivable settlement-record list (ar_settlerecord): it narrows the rows in
 * setFilter, presets or hides the filter panel, opens the source bills from hyperlinks, and guards
 * the unsettle and modify-settle-date operations. Unsettle runs in two rounds: beforeItemClick
 * calls unSettleVerify, which may cancel the click and show a confirm, and confirmCallBack
 * re-invokes the operation on Yes. After success, afterDoOperation sets the page-cache flag
 * iswriteoff, which the next setFilter uses once. Changing the settle date follows
 * modifysettledate, then openModifySettleDateView, then a modal dialog, then closedCallBack, then
 * updatesettledate, then a refresh. The two per-org maps cache a system parameter and init data
 * for the life of the plugin instance.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description 针对结算记录设置分录过滤条件,并由结算记录进入单据界面
 */
public class SettleRecordList extends ArBaseList {
    // <orgid,ar_032>
    private Map<Long, Boolean> ar032ParamMap = new HashMap<>(8);
    // <orgid,InitHelper>
    private Map<Long, InitHelper> initMap = new HashMap<>(8);

    /**
     * 点击事件
     * 
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the "updateSettleDate" action id is handled; openModifySettleDateView registers it
        // as the dialog's close callback. When the dialog returns no data, no operation runs.
        super.closedCallBack(e);
        if ("updateSettleDate".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                // The dialog is expected to return a map that holds the keys newdate and
                // currentdate.
                Map<String,Date> returnData = (Map<String, Date>)e.getReturnData();
                Date newDate = returnData.get("newdate");
                Date currentDate = returnData.get("currentdate");
                OperateOption option = OperateOption.create();
                // Option variables are set as strings, so each date is serialized to JSON before
                // it is passed to the updatesettledate operation.
                option.setVariableValue("newdate", SerializationUtils.toJsonString(newDate));
                option.setVariableValue("currentdate", SerializationUtils.toJsonString(currentDate));
                this.getView().invokeOperation("updatesettledate",option);
            }

        }

    }

    /**
     * 按自定义参数设置组织、往来类型的默认值；按核对或结算序号打开时隐藏过滤面板
     * 
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The caller that opens this list supplies org and asstacttype as custom parameters, and
        // both are cast to String here.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String orgId = (String)listShowParameter.getCustomParam("org");
        String asstactType = (String)listShowParameter.getCustomParam("asstacttype");
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator columnIterator = filterColumnList.iterator();

        while(columnIterator.hasNext()) {
            FilterColumn column = (FilterColumn)columnIterator.next();
            // Because this is an else-if, the org.id column is never also tested as
            // mainasstacttype. A null parameter leaves that column's default unchanged.
            if (orgId != null && "org.id".equals(column.getFieldName())) {
                column.setDefaultValue(orgId);
            } else if (asstactType != null && "mainasstacttype".equals(column.getFieldName())) {
                column.setDefaultValue(asstactType);
            }
        }

        Object checkKey = listShowParameter.getCustomParam("checkKey");
        Object settleSeq = listShowParameter.getCustomParam("settleseq");
        // A list opened with checkKey or settleseq is a fixed drill-down. The panel is hidden, and
        // both the common and scheme filter columns are cleared, so only the filters built in
        // setFilter apply.
        if (!EmptyUtils.isEmpty(checkKey) || !EmptyUtils.isEmpty(settleSeq)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"filtercontainerap"});
            filterColumnList.clear();
            args.getFilterContainerInitEvent().getSchemeFilterColumns().clear();
        }

    }

    /**
     * 往来户F7只显示已审核数据
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The filter covers both the header and the entry counterparty name fields, and is
        // appended to the F7's existing filters.
        if ("mainasstactid.name".equals(fieldName) || "asstactid.name".equals(fieldName)) {
            args.getQfilters().add(new QFilter("status", "=", "C"));
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // When unSettleVerify returns true, the click is cancelled and a confirm is shown instead;
        // the operation then runs from confirmCallBack. If it returns false, the click goes
        // through at once. A KDBizException thrown from the check aborts the click.
        if ("unsettle".equals(key)) {
            evt.setCancel(this.unSettleVerify());
        }
    }

    /**
     * 反结算成功后标记缓存并刷新列表；修改结算日期校验通过后打开修改界面
     * 
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("unsettle".equals(args.getOperateKey())) {
            // The iswriteoff flag is set only when at least one record was unsettled. setFilter
            // reads it on the refresh below to add the red-offset records, then removes it. The
            // refresh runs even when every record failed.
            if (args.getOperationResult().getSuccessPkIds().size() > 0) {
                this.getView().getPageCache().put("iswriteoff", "true");
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("反结算成功。", "SettleRecordList_0",
                        "fi-ar-formplugin", new Object[0]));
            }

            this.getView().invokeOperation("refresh");
        } else if ("updatesettledate".equals(args.getOperateKey())) {
            // updatesettledate is invoked from closedCallBack with the new dates, so the list is
            // reloaded to show them.
            this.getView().invokeOperation("refresh");
        } else if ("modifysettledate".equals(args.getOperateKey())) {
            // 成功打开修改结算日期弹窗
            if (args.getOperationResult().isSuccess()) {
                // The dialog opens only when the modifysettledate operation itself succeeded.
                this.openModifySettleDateView();
            }
        }

    }

    /**
     * 反结算校验：已跨期或已生成凭证的结算记录提示将生成红冲记录，返回是否需要确认
     * **/
    public boolean unSettleVerify() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // Only audited records among the selection are checked, so unaudited selected rows never
        // set the flag. They are still counted by selectedRows.size() below.
        DynamicObjectCollection datas = QueryServiceHelper.query("ar_settlerecord",
            "id,org,settledate,isvoucher,settleseq", new QFilter[] {new QFilter("id", "in", pks),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
        Boolean isVcherOrClose = Boolean.FALSE;
        Iterator dataIterator = datas.iterator();

        while(dataIterator.hasNext()) {
            DynamicObject data = (DynamicObject)dataIterator.next();
            boolean isvoucher = data.getBoolean("isvoucher");
            long orgId = data.getLong("org");
            // ar_032 is read once per org. When it is true, a record that already has a voucher
            // throws and blocks the whole selection instead of asking for confirmation.
            Boolean ar032 = this.getSystemParameter(orgId, "ar_032");
            if (ar032 && isvoucher) {
                throw new KDBizException(ResManager.loadKDString("结算记录已生成凭证，不允许反结算。",
                    "SettleRecordList_6", "fi-ar-formplugin", new Object[0]));
            }

            // 优先取当前日期，为空取启用日期。
            InitHelper init = this.getInitInfo(orgId);
            Date currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();

            // 没有生成凭证 && 没有跨期： 可直接反结算；否则弹窗提示生成冲销单据。
            if (isvoucher || DateUtils.getDiffDays(data.getDate("settledate"), currentDate) > 0) {
                isVcherOrClose = Boolean.TRUE;
            }
        }

        // The wording depends on how many rows are selected, not on how many were flagged. Both
        // branches use the same callback id.
        if (isVcherOrClose && selectedRows.size() > 1) {
            this.getView().showConfirm(ResManager.loadKDString("存在已跨期或已生成凭证的数据，反结算将生成红冲的结算记录，是否继续？",
                "SettleRecordList_1", "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("unsettleCallBack"));
        } else if (isVcherOrClose && selectedRows.size() == 1) {
            this.getView().showConfirm(ResManager.loadKDString("结算记录已跨期或生成凭证，反结算将生成红冲的结算记录，是否继续？",
                "SettleRecordList_7", "fi-ar-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("unsettleCallBack"));
        }

        // A true result cancels the toolbar click in beforeItemClick.
        return isVcherOrClose;
    }

    /**
     * Keyed by org only. The first lookup for an org is stored and reused on later calls,
     * including a Boolean false.
     */
    private Boolean getSystemParameter(long orgId, String param) {
        Boolean ap032 = (Boolean)this.ar032ParamMap.get(orgId);
        if (ap032 == null) {
            ap032 = SystemParameterHelper.getParameterBoolean(orgId, param);
            this.ar032ParamMap.put(orgId, ap032);
        }

        return ap032;
    }

    // 按组织缓存应收初始化信息
    private InitHelper getInitInfo(long orgId) {
        // Each org's InitHelper is built once and reused by every later unSettleVerify call on
        // this list.
        InitHelper init = (InitHelper)this.initMap.get(orgId);
        if (EmptyUtils.isEmpty(init)) {
            init = new InitHelper(orgId, "ar_init");
            this.initMap.put(orgId, init);
        }

        return init;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // Only Yes continues; Cancel or closing the box leaves the records untouched.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "unsettleCallBack") && isOK) {
            // This runs the operation directly rather than through the toolbar item, so the
            // confirmation is not asked again.
            this.getView().invokeOperation("unsettle");
        }

    }

    /**
     * 支持单选或多选
     */
    private void openModifySettleDateView() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // No status filter is applied here. Because entry fields are selected, the result can
        // repeat a record once per entry, which is why the settle sequences are made distinct
        // further down.
        DynamicObjectCollection datas = QueryServiceHelper.query("ar_settlerecord",
            "id,org,settledate,isvoucher,settleseq,mainbizdate,billentity,mainbillid,entry.billdate,entry.billid,entry.e_billentity,settletype",
            new QFilter[] {new QFilter("id", "in", pks)});
        // EAS集成的结算记录不允许修改结算日期
        long easRecordNumber = datas.stream().filter(record -> "fromeas".equals(record.getString("settletype"))).count();
        if(easRecordNumber > 0L){
            this.getView().showErrorNotification(ResManager.loadKDString("结算记录为EAS集成的数据，为保证数据一致性，不允许修改结算日期。", "SettleRecordList_8", "fi-ap-formplugin", new Object[0]));
            return;
        }
        Set<Long> orgPks = new HashSet<>();
        List<String> settleSeqList = new ArrayList(64);
        // The running maximum starts from the first row's main business date, so the query must
        // return at least one row.
        Date maxDate = ((DynamicObject)datas.get(0)).getDate("mainbizdate");
        Map<String, Set<Long>> billIdsMap = new HashMap<>(16);
        Iterator dataIterator = datas.iterator();

        DynamicObject data;
        while(dataIterator.hasNext()) {
            data = (DynamicObject)dataIterator.next();
            // Orgs are only collected inside the loop. The single-org rule is checked after it, so
            // voucher sequences and bill ids are gathered first.
            orgPks.add(data.getLong("org"));
            // 已生成凭证的提示
            boolean isVoucher = data.getBoolean("isvoucher");
            if (isVoucher) {
                settleSeqList.add(data.getString("settleseq"));
            }

            // 取最大的业务日期
            maxDate = this.getMaxBizDate(data, billIdsMap, maxDate);
        }

        // Mixed orgs are rejected before any book-date query runs.
        if (orgPks.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一组织下的数据执行。", "SettleRecordList_2", "fi-ar-formplugin", new Object[0]));
            return;
        }

        // 取最大的记账日期与业务日期进行对比
        maxDate = this.getMaxBookDate(billIdsMap, maxDate);
        if (EmptyUtils.isNotEmpty(settleSeqList)) {
            // Any voucher-bearing record blocks the dialog. The message gives the row count and
            // the failing count, then one line per distinct settle sequence.
            this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s张单据，有%2$s张不符合条件。", "SettleRecordList_3", "fi-ar-formplugin", new Object[0]), datas.size(), settleSeqList.size()), String.join("", settleSeqList.stream().distinct().map((seq) -> String.format(ResManager.loadKDString("结算序号%s：已生成凭证的结算记录不允许修改结算日期。\n", "SettleRecordList_4", "fi-ar-formplugin", new Object[0]), seq)).collect(Collectors.toList())), MessageTypes.Default);
        } else {
            // Exactly one org remains here. A fresh InitHelper is built rather than taken from
            // initMap.
            InitHelper init = new InitHelper((Long)orgPks.iterator().next(), "ar_init");
            Date currentDate = init.getCurrentDate();
            // With no current date, the closed-period check is skipped and the dialog opens.
            if (!ObjectUtils.isEmpty(currentDate)) {
                Set<Long> billPks = new HashSet<>();
                Iterator settleIterator = datas.iterator();

                while(settleIterator.hasNext()) {
                    data = (DynamicObject)settleIterator.next();
                    Date settleDate = data.getDate("settledate");
                    // Records whose settle date is past the current date by a positive day
                    // difference count as closed-period. billPks is a set of record ids, so
                    // repeated entry rows count once.
                    if (DateUtils.getDiffDays(settleDate, currentDate) > 0) {
                        billPks.add(data.getLong("id"));
                    }
                }

                // The dialog is refused only when every selected record is closed-period. If only
                // some are, it still opens.
                if (billPks.size() == pks.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选结算记录日期已经关账，无法修改。", "SettleRecordList_5", "fi-ar-formplugin", new Object[0]));
                    return;
                }
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_modifysettledate");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "updateSettleDate"));
            showParameter.getCustomParams().put("org", orgPks.iterator().next());
            showParameter.getCustomParams().put("initentity","ar_init");
            // The maximum business or book date is passed to the dialog as epoch milliseconds.
            showParameter.getCustomParams().put("maxDate", maxDate.getTime());
            this.getView().showForm(showParameter);
        }

    }

    /** 
     * 取结算记录中所有单据业务日期最大的那个 
     * **/
    public Date getMaxBizDate(DynamicObject data, Map<String, Set<Long>> billIdsMap, Date maxDate) {
        String billEntity = data.getString("billentity");
        Date mainBizDate = data.getDate("mainbizdate");
        String entryBillEntity = data.getString("entry.e_billentity");
        Date entryBizDate = data.getDate("entry.billdate");
        // Takes the later of the main and entry business dates, then the later of that and the
        // running maximum. For example, main 3 Mar, entry 5 Mar and running 4 Mar give 5 Mar. On
        // equal dates the entry date is taken, which has the same value.
        if (mainBizDate.after(entryBizDate)) {
            // 取较大的业务日期
            maxDate = maxDate.after(mainBizDate) ? maxDate : mainBizDate;
        } else {
            // 取较大的业务日期
            maxDate = maxDate.after(entryBizDate) ? maxDate : entryBizDate;
        }

        // The main and entry bill ids are also filed under their entity keys, so getMaxBookDate
        // can look up book dates per entity.
        this.getBIllIdsMap(billEntity, data, billIdsMap, "mainbillid");
        this.getBIllIdsMap(entryBillEntity, data, billIdsMap, "entry.billid");
        return maxDate;
    }

    /**
     * 取财务应收单、财务应付单中最大的记账日期
     * **/
    public Date getMaxBookDate(Map<String, Set<Long>> billIdsMap, Date maxDate) {
        DynamicObjectCollection finArBills;
        Date bookDate;
        if (billIdsMap.get("ar_finarbill") != null) {
            // Only the ar_finarbill and ap_finapbill keys are queried, and ids under any other
            // entity are ignored. Sorting by bookdate descending with a limit of 1 makes the first
            // row the latest book date.
            finArBills = QueryServiceHelper.query("ar_finarbill", "id,bookdate", new QFilter[] {new QFilter("id", "in", (billIdsMap).get("ar_finarbill"))}, "bookdate desc", 1);
            if (finArBills.size() > 0) {
                bookDate = ((DynamicObject) finArBills.get(0)).getDate("bookdate");
                // A bill with no book date leaves the maximum unchanged.
                if (bookDate != null) {
                    maxDate = maxDate.after(bookDate) ? maxDate : bookDate;
                }
            }
        }

        if (billIdsMap.get("ap_finapbill") != null) {
            finArBills = QueryServiceHelper.query("ap_finapbill", "id,bookdate", new QFilter[] {new QFilter("id", "in", (billIdsMap).get("ap_finapbill"))}, "bookdate desc", 1);
            if (finArBills.size() > 0) {
                bookDate = ((DynamicObject) finArBills.get(0)).getDate("bookdate");
                if (bookDate != null) {
                    maxDate = maxDate.after(bookDate) ? maxDate : bookDate;
                }
            }
        }

        return maxDate;
    }

    private Map<String, Set<Long>> getBIllIdsMap(String billEntity, DynamicObject data, Map<String, Set<Long>> billIdsMap, String billId) {
        // Adds the id from the given field to the set for billEntity, creating the set the first
        // time. A null entity becomes a HashMap key like any other value. The same map is updated
        // and returned.
        Set<Long> billIds = (Set)billIdsMap.get(billEntity);
        if (billIds != null) {
            billIds.add(data.getLong(billId));
        } else {
            billIds = new HashSet(16);
            ((Set)billIds).add(data.getLong(billId));
            billIdsMap.put(billEntity, billIds);
        }

        return billIdsMap;
    }

    /**
     * 点击单据编号超链接打开对应单据
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // The clicked list row's record is loaded with its entries, so both header and entry links
        // can be resolved.
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "ar_settlerecord",
                "id,mainbilltype,mainbillid,billentity,entry.id,entry.billtype,entry.billid,entry.e_billentity");

        if ("billno".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling, so only the source bill opens, in
            // view mode in a new main tab.
            args.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            param.setPkId(rowData.get("mainbillid"));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String billEntity = rowData.getString("billentity");
            // When the stored entity is empty, the form id is derived from the bill type. It can
            // still be null for unmapped types.
            if (ObjectUtils.isEmpty(billEntity)) {
                String mainBillType = rowData.getString("mainbilltype");
                // 单据实体为空时根据单据类型取表单
                billEntity = getFormIdByType(mainBillType);
            }
            param.setFormId(billEntity);
            this.getView().showForm(param);
        } else if ("billnum".equals(fieldName)) {
            args.setCancel(true);
            BillList list = (BillList) this.getControl("billlistap");
            long rowId = 0L;
            ListSelectedRowCollection selectedRows = list.getSelectedRows();

            // Matches the clicked row index to a selected row. A row with a real rowKey matches by
            // key and moves the counter to that key; a row with key -1 takes the next index after
            // the counter. For example, keys 2, -1, -1 give indexes 2, 3, 4, so a click on index 4
            // takes the third row's entry id.
            int indexOffset = -1;
            for(ListSelectedRow row : selectedRows) {
                int rowKey = row.getRowKey();
                if (rowKey == -1) {
                    if (rowIndex == ++indexOffset) {
                        rowId = ((Long) row.getEntryPrimaryKeyValue());
                        break;
                    }
                } else {
                    if (rowIndex == rowKey) {
                        rowId =  ((Long) row.getEntryPrimaryKeyValue());
                        break;
                    }
                    indexOffset = rowKey;
                }
            }

            // Finds the entry whose id equals the one resolved above. If none matches, rowId stays
            // 0 and nothing opens.
            DynamicObjectCollection entryColl = rowData.getDynamicObjectCollection("entry");
            DynamicObject entry = null;
            for(DynamicObject entryObj : entryColl) {
                long entryId = (Long) entryObj.getPkValue();
                if (rowId == entryId) {
                    entry = entryObj;
                    break;
                }
            }
            if (entry != null) {
                String billEntity = entry.getString("e_billentity");
                if (ObjectUtils.isEmpty(billEntity)) {
                    // 单据实体为空时根据单据类型取表单
                    billEntity = getFormIdByType(entry.getString("billtype"));
                }

                BillShowParameter param = new BillShowParameter();
                param.setPkId(entry.get("billid"));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId(billEntity);
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Object org = listShowParameter.getCustomParam("org");
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        if (org != null) {
            // An org parameter pins the list to that org. It is parsed with toString, so both
            // String and numeric values work.
            e.setMainOrgQFilter(new QFilter("org", "=", Long.valueOf(org.toString())));
            List<QFilter> qFilters = e.getQFilters();
            String settleSeqJson = (String)listShowParameter.getCustomParam("settleseq");
            // A settleseq JSON list restricts the list to those sequences and to records created
            // by the current user.
            if (!StringUtils.isEmpty(settleSeqJson)) {
                List<Long> settleSeqs = SerializationUtils.fromJsonStringToList(settleSeqJson, Long.class);
                qFilters.add(new QFilter("settleseq", "in", settleSeqs));
                long userId = RequestContext.get().getCurrUserId();
                qFilters.add(new QFilter("creator", "=", userId));
            } else {
                // Without settleseq, the org parameter is removed and the stored show parameter is
                // updated, so the org is forced only on this first filter pass.
                listShowParameter.getCustomParams().remove("org");
                this.getView().cacheFormShowParameter();
            }
        }

        List<String> settleRelations;
        // A normal opening, without checkKey, limits the list to the 13 settle relations added
        // below.
        if (EmptyUtils.isEmpty(checkKey)) {
            settleRelations = new ArrayList();
            settleRelations.add(SettleRelationEnum.RECSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.ARSELF.getValue());
            settleRelations.add(SettleRelationEnum.RECSELF.getValue());
            settleRelations.add(SettleRelationEnum.ARTRANSFER.getValue());
            settleRelations.add(SettleRelationEnum.ARAPSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.ARWRITEOFF.getValue());
            settleRelations.add(SettleRelationEnum.BADDEBTLOSS.getValue());
            settleRelations.add(SettleRelationEnum.BADDEBTRECOVERY.getValue());
            settleRelations.add(SettleRelationEnum.RECPAYSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.RECCLEARINGSETTLE.getValue());
            settleRelations.add(SettleRelationEnum.ARPREMSETTLE.getValue());
            e.getQFilters().add(new QFilter("settlerelation", "in", settleRelations));
        } else {
            // After a successful unsettle in check mode, the first id filter is widened with the
            // records linked from the selected settle records through BOTP, so the new red-offset
            // records appear with them.
            if (this.getView().getPageCache().get("iswriteoff") != null) {
                Iterator qFilterList = e.getQFilters().iterator();

                while(qFilterList.hasNext()) {
                    QFilter qFilter = (QFilter)qFilterList.next();
                    String property = qFilter.getProperty();
                    if ("id".equals(property)) {
                        Set<Long> ids = (Set)qFilter.getValue();
                        Map<Long, List<Long>> tarBillIdMap = BOTPHelper.loadDirtTarBillIds("ar_settlerecord", (Long[])ids.toArray(new Long[0]), "ar_settlerecord");
                        Set<Long> tarBillIds = (Set)tarBillIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        ids.addAll(tarBillIds);
                        break;
                    }
                }

                // The flag is then removed, so the widening happens only on the refresh right
                // after the unsettle.
                this.getView().cacheFormShowParameter();
                this.getView().getPageCache().remove("iswriteoff");
            }

        }
    }

    /**
     * Maps a settle bill type to a form id: SALESREC and OTHERREC go to cas_recbill; RECEIVED to
     * ar_receivedbill; LIQUIDATION to ar_liquidation; STANDARD, EXPENSE, OTHERAR and ARBORROW to
     * ar_finarbill; PURCHASE, FEE, OTHERAP, PURFEEAP and APBORROW to ap_finapbill; head, entry and
     * planEntry to ar_baddebtlossbill. Any other value, including null, returns null.
     */
    private String getFormIdByType(String billType) {
        String formId = null;
        if (!SettleBillTypeEnum.SALESREC.getValue().equals(billType) && !SettleBillTypeEnum.OTHERREC.getValue().equals(billType)) {
            if (SettleBillTypeEnum.RECEIVED.getValue().equals(billType)) {
                formId = "ar_receivedbill";
            } else if (SettleBillTypeEnum.LIQUIDATION.getValue().equals(billType)) {
                formId = "ar_liquidation";
            } else if (!SettleBillTypeEnum.STANDARD.getValue().equals(billType) && !SettleBillTypeEnum.EXPENSE.getValue().equals(billType) && !SettleBillTypeEnum.OTHERAR.getValue().equals(billType)) {
                if (!SettleBillTypeEnum.PURCHASE.getValue().equals(billType) && !SettleBillTypeEnum.FEE.getValue().equals(billType) && !SettleBillTypeEnum.OTHERAP.getValue().equals(billType) && !SettleBillTypeEnum.PURFEEAP.getValue().equals(billType)) {
                    if (SettleBillTypeEnum.APBORROW.getValue().equals(billType)) {
                        formId = "ap_finapbill";
                    } else if (SettleBillTypeEnum.ARBORROW.getValue().equals(billType)) {
                        formId = "ar_finarbill";
                    } else if ("head".equals(billType) || "entry".equals(billType) || "planEntry".equals(billType)) {
                        formId = "ar_baddebtlossbill";
                    }
                } else {
                    formId = "ap_finapbill";
                }
            } else {
                formId = "ar_finarbill";
            }
        } else {
            formId = "cas_recbill";
        }

        return formId;
    }
}
