/*
 * Maintains the "preentry" grid of a receivable-side bill, whose rows link to receipt bills of
 * type cas_recbill or ar_receivedbill. Clicking a row's bill-number cell builds a query filter
 * from the header org, counterparty, currency and amount sign, then opens a selection list. The
 * closed callback writes the picks back, reloads each row's details in two batched queries, and
 * spreads the remaining header amount as default settle amounts. The ispreentry flag, set on load,
 * decides throughout whether rows are keyed by bill id or by bill entry id. Header or row-type
 * edits clear linked rows, and settle-amount input is sign-checked before it posts.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 预收分录插件
 */
public class FinArBillPreEntryPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Registers the y_billno click so that click() can open the selection list, and registers the
     * grid hyperlink so that hyperLinkClick() can open the linked bill.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"y_billno"});

        EntryGrid preEntry = getView().getControl("preentry");
        preEntry.addHyperClickListener(this);
    }

    /**
     * After a bill loads, fixes the keying mode and then fills the read-only columns of every
     * linked row.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        DynamicObjectCollection preEntry = getModel().getEntryEntity("preentry");
        if (!ObjectUtils.isEmpty(preEntry)) {
            // Only the first row decides the mode for the whole grid: a non-zero y_billentryid
            // there switches ispreentry on, so every row is then matched by entry id instead of
            // bill id.
            long billEntryId = ((DynamicObject) preEntry.get(0)).getLong("y_billentryid");
            // 首行含预收分录内码时，按分录内码处理预收分录
            if (billEntryId != 0) {
                getModel().setValue("ispreentry", Boolean.TRUE);
            }
        }

        // Filling the columns goes through setValue, which marks the model as changed. That is why
        // the data-changed flag is cleared right after this call.
        loadPreEntryInfo();

        // 在根据分录情况赋值后重置单据为未变化
        this.getModel().setDataChanged(false);
    }

    /**
     * Only the first change record is read, so the old value and row index come from changeSet[0]
     * even if several rows changed at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取触发的字段key
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // 触发修改字段的旧值
        Object oldValue = changeData[0].getOldValue();
        // 触发修改字段的行号
        int currentIndex = changeData[0].getRowIndex();
        IDataModel model = this.getModel();

        // 根据字段key（币别、客户、单据类型）清除对应预收分录信息
        if ("currency".equals(key)) {
            // The selection filters match on currency, so any currency change drops every linked
            // row rather than leaving rows in another currency.
            getModel().deleteEntryData("preentry");
        } else if ("asstact".equals(key)) {
            // A null old value means the counterparty is being entered for the first time, so
            // existing rows are kept. Only a real switch between counterparties clears the grid.
            if (oldValue != null) {
                getModel().deleteEntryData("preentry");
            }
        } else if ("y_billtype".equals(key)) {
            // Changing one row's bill type invalidates only that row, because its stored id
            // belongs to the other bill entity.
            clearCurrentPreEntryRow(currentIndex, model);
        }

    }

    /**
     * 清除当前预收分录信息
     * 
     * @param currentIndex 当前行索引
     * @param model 模型对象
     */
    private void clearCurrentPreEntryRow(int currentIndex, IDataModel model) {
        // y_billtype itself is not reset, so the row keeps the newly chosen type while its link
        // and display columns are emptied.
        model.setValue("y_billid", null, currentIndex);
        model.setValue("y_billno", null, currentIndex);
        model.setValue("y_currency", null, currentIndex);
        model.setValue("y_exchangerate", null, currentIndex);
        model.setValue("y_asstact", null, currentIndex);
        model.setValue("y_asstacttype", null, currentIndex);
        model.setValue("y_amount", null, currentIndex);
        model.setValue("y_actamt", null, currentIndex);
        model.setValue("y_date", null, currentIndex);
        model.setValue("y_description", null, currentIndex);
        model.setValue("y_billentryid", null, currentIndex);
    }

    /**
     * 点击单据号字段 打开收款单选择列表
     * 
     * @see kd.bos.form.FormEvents#click(java.util.EventObject)
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased so that the comparison with "y_billno" ignores case.
        String key = c.getKey().toLowerCase();
        IDataModel model = this.getModel();
        // 单击的单据号字段
        if ("y_billno".equals(key)) {
            // 分录行索引
            int rowIndex = model.getEntryCurrentRowIndex("preentry");
            // The bill type must be chosen first, because it decides which entity and which filter
            // the selection list uses.
            String billType = (String) model.getValue("y_billtype", rowIndex);
            if (StringUtils.isEmpty(billType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择预收信息的单据类型。", "FinArBillPreEntryPlugin_0",
                    "fi-ar-formplugin", new Object[0]));
                return;
            }
            // 预收分录行数
            int entryRowCount = model.getEntryRowCount("preentry");
            // 是否按分录内码处理
            boolean isMergeRows = (Boolean) this.getModel().getValue("ispreentry");
            // 已选id列表
            List<Long> selectedPks = new ArrayList<>(entryRowCount);

            // The grid column and the query field are paired. In entry mode, a row holding
            // y_billentryid 42 excludes entry.id 42, so other entries of the same bill stay
            // selectable. In bill mode, the whole bill id is excluded.
            String idField = "y_billid";
            String sqlField = "id";
            if (isMergeRows) {
                idField = "y_billentryid";
                sqlField = "entry.id";
            }
            // Only rows of the same bill type are collected, since ids from the other entity mean
            // nothing in this query.
            for (int i = 0; i < entryRowCount; i++) {
                // 只收集同类型单据的已选行
                if (billType.equals(model.getValue("y_billtype", i))) {
                    Long billId = (Long) model.getValue(idField, i);
                    // A zero id marks a row with no linked bill yet, so it adds nothing to the
                    // exclusion list.
                    if (billId != 0L) {
                        selectedPks.add(billId);
                    }
                }
            }
            QFilter filter = null;
            // cas_recbill gets its own filter; every other type value falls through to the
            // ar_receivedbill filter.
            if ("cas_recbill".equals(billType)) {
                filter = getRecBillQueryFilter();
            } else {
                filter = getReceivedBillQueryFilter();
            }
            // 排除已选单据
            if (filter != null && !ObjectUtils.isEmpty(selectedPks)) {
                filter.and(sqlField, "not in", selectedPks);
            }
            // A null filter means a prerequisite message was already shown, so no list is opened.
            if (filter != null) {
                // An extension hook may add further conditions before the list opens. The last
                // argument passes the inverse of ispreentry.
                QFilter extFilter = BizExtendHelper.getFilterbeforeShowRecOrPayBillF7(this.getView(), billType);
                if (extFilter != null) {
                    filter.and(extFilter);
                }
                // 打开单据选择列表
                ArApRecOrPayBillHelper.showRecOrPayBillF7(billType, this.getView(), this.getPluginName(), filter, !isMergeRows);
            }

        }
    }

    /**
     * Builds the cas_recbill candidate filter from entry-level fields: settle org, payer type,
     * payer, receiving type flags, unsettled-amount sign, status and currency. It shows a message
     * and returns null when the counterparty is empty or the header unsettled amount is zero.
     */
    private QFilter getRecBillQueryFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 往来单位类型
        String asstActType = this.getModel().getValue("asstacttype").toString();
        DynamicObject asstAct = (DynamicObject) this.getModel().getValue("asstact");
        // 判断客户是否为空
        if (asstAct == null) {
            ItemClassEdit asstactControl = getControl("asstact");
            this.getView().showMessage(ResManager.loadKDString("请先录入%s。", "FinArBillPreEntryPlugin_1", "fi-ar-formplugin",
                new Object[] {asstactControl.getDisplayName()}));
            return null;
        }

        // 往来单位主数据ID
        Long asstactMasterId = asstAct.getLong("masterid");
        // 往来单位ID集合
        List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstActType, asstactMasterId);
        // The sign of the header unsettled amount selects the candidate direction. For example, a
        // header amount of -500 admits only entries whose unsettled amount is below zero, and 300
        // admits only those above zero.
        BigDecimal unSettleAmount = (BigDecimal) this.getModel().getValue("unsettleamount");
        // 根据币别过滤
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 筛选条件
        QFilter filter = new QFilter("entry.e_settleorg", "=", org.getLong("id")); // 结算组织
        filter.and(new QFilter("payertype", "=", asstActType));// 付款人类型
        filter.and(new QFilter("payer", "in", asstactIds));// 付款人
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
        filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101")); // 收款类型（业务类型）
        // 未结算金额可为负，按其方向过滤
        if (unSettleAmount.compareTo(BigDecimal.ZERO) > 0) {
            filter.and(new QFilter("entry.e_unsettledamt", ">", BigDecimal.ZERO));
        } else if (unSettleAmount.compareTo(BigDecimal.ZERO) < 0) {
            filter.and(new QFilter("entry.e_unsettledamt", "<", BigDecimal.ZERO));
        } else {
            // A zero header amount has no direction, so the click ends here with a message and no
            // list.
            this.getView().showMessage(ResManager.loadKDString("未结算金额不能为空。", "FinArBillPreEntryPlugin_2",
                "fi-ar-formplugin", new Object[0]));
            return null;
        }
        filter.and(new QFilter("billstatus", "=", "D")); // 单据状态

        filter.and(new QFilter("currency", "=", currency.getLong("id")));// 币别

        return filter;

    }

    /**
     * Builds the ar_receivedbill candidate filter from header-level org, counterparty, currency
     * and receipt type. The sign of recamount is compared against the receipt's recamount. Entries
     * of either sign qualify as long as their unsettled amount is not zero, and the status code
     * differs from the cas_recbill filter.
     */
    private QFilter getReceivedBillQueryFilter() {
        // 获取模型
        IDataModel model = this.getModel();
        // 组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 往来单位
        String asstactType = (String) model.getValue("asstacttype");
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");

        if (asstact == null) {
            ItemClassEdit asstactControl = getControl("asstact");
            this.getView().showMessage(ResManager.loadKDString("请先录入%s。", "FinArBillPreEntryPlugin_1", "fi-ar-formplugin",
                new Object[] {asstactControl.getDisplayName()}));
            return null;
        }
        Long asstactMasterId = asstact.getLong("masterid");
        List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstactType, asstactMasterId);
        // 币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

        // 单据金额作为金额筛选条件
        BigDecimal priceTaxTotal = (BigDecimal) model.getValue("recamount");

        // 筛选条件
        QFilter filter = new QFilter("org", "=", org.getLong("id")); // 结算组织
        filter.and("asstacttype", "=", asstactType);// 付款人类型
        filter.and("asstact", "in", asstactIds);// 付款人
        filter.and("currency", "=", currency.getLong("id"));// 币别
        filter.and("rectype.ispartreceivable", "=", Boolean.TRUE);
        filter.and("rectype.biztype", "=", "101"); // 收款类型（业务类型）
        filter.and("entry.e_unsettledamt", "<>", BigDecimal.ZERO);
        // Here the direction comes from the header recamount rather than unsettleamount. Example:
        // recamount 1,000 admits only receipts with recamount above zero.
        if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
            filter.and("recamount", ">", BigDecimal.ZERO);// 收款金额
        } else if (priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) {
            filter.and("recamount", "<", BigDecimal.ZERO);// 收款金额
        } else {
            this.getView().showMessage(ResManager.loadKDString("未结算金额不能为空。", "FinArBillPreEntryPlugin_2",
                "fi-ar-formplugin", new Object[0]));
            return null;
        }
        filter.and("billstatus", "=", "C"); // 单据状态

        return filter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the selection list opened in click() returns this action id; other callbacks pass
        // through untouched.
        if ("recOrPayBill".equals(actionId)) {
            // The helper writes the returned picks into preentry. The reload then fills the
            // display columns, including y_unsettleamt, which the distribution below needs.
            ArApRecOrPayBillHelper.closeRecOrPayBillF7(this.getModel(), "preentry", returnData);
            loadPreEntryInfo();

            BigDecimal priceTaxTotal = (BigDecimal) this.getModel().getValue("recamount");
            // 为未填结算金额的预收分录行赋默认结算金额
            BigDecimal premiumAmt = (BigDecimal) this.getModel().getValue("premiumamt");

            // The pool starts as recamount minus premiumamt. Amounts already entered in
            // y_settleamt are then subtracted row by row before any empty row is filled.
            priceTaxTotal = priceTaxTotal.subtract(premiumAmt);

            int count = this.getModel().getEntryRowCount("preentry");
            for (int i = 0; i < count; i++) {
                BigDecimal settleAmt = (BigDecimal) this.getModel().getValue("y_settleamt", i);
                priceTaxTotal = priceTaxTotal.subtract(settleAmt);
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // 如果当前行未结算金额的绝对值大于可结算的剩余金额，则结算金额=剩余可结算金额
                    BigDecimal unsettleAmt = (BigDecimal) this.getModel().getValue("y_unsettleamt", i);
                    // An empty row takes its full unsettled amount when the pool covers it by
                    // absolute value; otherwise it takes what is left. Example: recamount 1,000,
                    // premiumamt 100, row0 settle 300 leaves 600. Row1 (unsettled 800) then gets
                    // 600, leaving 0, and row2 (unsettled 200) gets 0.
                    BigDecimal max = priceTaxTotal.abs().compareTo(unsettleAmt.abs()) >= 0 ? unsettleAmt : priceTaxTotal;
                    this.getModel().setValue("y_settleamt", max, i);
                    priceTaxTotal = priceTaxTotal.subtract(max);
                }

            }
        }

    }

    /**
     * Splits the grid's ids by bill type, maps each id to its row, and queries each entity once.
     * If two rows hold the same id, the later row overwrites the map entry, so only that row is
     * filled.
     */
    private void loadPreEntryInfo() {
        IDataModel model = this.getModel();
        // 组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        long orgId = org.getLong("id");
        int entryRowCount = model.getEntryRowCount("preentry");
        // cas_recbill 单据内码
        Set<Long> recBillIds = new HashSet<>(entryRowCount);
        // ar_receivedbill 单据内码
        Set<Long> receivedBillIds = new HashSet<>(entryRowCount);
        // 内码与分录索引的映射
        Map<Long, Integer> indexMap = new HashMap<>(entryRowCount);
        // 获取分录字段
        boolean isMergeRows = (Boolean) this.getModel().getValue("ispreentry");
        String billIdType = isMergeRows ? "y_billentryid" : "y_billid";

        // Rows without a linked bill still contribute id 0, so the early return below is reached
        // only when the grid has no rows at all.
        for (int i = 0; i < entryRowCount; i++) {
            String billIdStr = model.getValue(billIdType, i).toString();
            Long billId = Long.valueOf(billIdStr);
            String billType = (String) model.getValue("y_billtype", i);
            // 类型为cas_recbill则放入recBillIds集合 否则放入receivedBillIds集合
            if ("cas_recbill".equals(billType)) {
                recBillIds.add(billId);
            } else {
                receivedBillIds.add(billId);
            }
            indexMap.put(billId, i);
        }
        // 若预收分录两个单据id集合都为空 则直接退出 避免多余查询
        if (recBillIds.isEmpty() && receivedBillIds.isEmpty()) {
            return;
        }
        // 一次性把两类单据查询出来
        QFilter recBillIdFilter;
        QFilter receivedBillIdFilter;
        // In entry mode the entry id alone pins one row per link. In bill mode, cas_recbill is
        // further limited to entries settled by this org with the partial-receivable type, and
        // each bill can return one row per matching entry.
        if (isMergeRows) {
            recBillIdFilter = new QFilter("entry.id", "in", recBillIds);
            receivedBillIdFilter = new QFilter("entry.id", "in", receivedBillIds);
        } else {
            recBillIdFilter = new QFilter("id", "in", recBillIds);
            receivedBillIdFilter = new QFilter("id", "in", receivedBillIds);
            // 结算组织
            recBillIdFilter.and(new QFilter("entry.e_settleorg", "=", orgId));
            recBillIdFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
            recBillIdFilter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101")); // 收款类型（业务类型）
        }
        // Both queries sort by id, so the result rows of one bill are adjacent; setPreEntryInfo
        // relies on that to merge them.
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", String.join(",", getRecBillSelector()),
            new QFilter[] {recBillIdFilter}, "id");
        DynamicObjectCollection receivedBills = QueryServiceHelper.query("ar_receivedbill",
            String.join(",", getReceivedBillSelector()), new QFilter[] {receivedBillIdFilter}, "id");

        // 设置分录信息
        setPreEntryInfo(recBills, model, "cas_recbill", indexMap);
        setPreEntryInfo(receivedBills, model, "ar_receivedbill", indexMap);
    }

    /**
     * 获取cas_recbill所要查询的字段
     * 
     * @return 查询字段列表
     */
    private List<String> getRecBillSelector() {
        // Aliases rename source fields to the names setPreEntryInfo reads ("asstacttype",
        // "description", "y_amount", "y_actamt", "y_unsettleamt"), so both entities can be handled
        // by one routine.
        List<String> selector = new ArrayList<>(13);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("currency");
        selector.add("exchangerate");
        selector.add("payertype asstacttype");
        selector.add("payername");
        selector.add("entry.id");
        selector.add("entry.e_settleorg");
        selector.add("entry.e_receivableamt y_amount");
        selector.add("entry.e_actamt y_actamt");
        selector.add("bizdate");
        selector.add("txt_description description");
        selector.add("entry.e_unsettledamt y_unsettleamt");
        selector.add("entry.e_receivingtype");
        return selector;
    }

    /**
     * 获取ar_receivedbill所要查询的字段
     * 
     * @return 查询字段列表
     */
    private List<String> getReceivedBillSelector() {
        // ar_receivedbill has no separate actual amount, so e_amount feeds both y_amount and
        // y_actamt.
        List<String> selector = new ArrayList<>(11);
        selector.add("id");
        selector.add("billno");
        selector.add("currency");
        selector.add("exchangerate");
        selector.add("asstacttype");
        selector.add("payername");
        selector.add("org");
        selector.add("entry.id");
        selector.add("entry.e_amount y_amount");
        selector.add("entry.e_amount y_actamt");
        selector.add("bizdate");
        selector.add("description");
        selector.add("entry.e_unsettledamt y_unsettleamt");

        return selector;
    }

    /**
     * Copies query results into the grid rows found through indexMap. In bill mode, it first folds
     * each bill's entry rows into one.
     */
    private void setPreEntryInfo(DynamicObjectCollection bills, IDataModel model, String billType,
        Map<Long, Integer> indexMap) {
        // 若结果集合为空 则直接返回
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        // 判断是否显示合并的分录
        boolean isMergeRows = (Boolean) this.getModel().getValue("ispreentry");
        if (!isMergeRows) {
            // 若显示为未合并的行，则合并相同单据ID的行
            DynamicObject tempObj = null;
            // Walking backwards lets bills.remove(i) drop a merged row without shifting the
            // indexes still to be visited. Example: bill 7 with entries unsettled 100 and 50 ends
            // as one object with 150.
            for (int i = bills.size() - 1; i >= 0; i--) {
                DynamicObject obj = bills.get(i);
                if (tempObj != null && tempObj.getLong("id") == obj.getLong("id")) {
                    tempObj.set("y_amount",
                        tempObj.getBigDecimal("y_amount").add(obj.getBigDecimal("y_amount")));
                    tempObj.set("y_actamt",
                        tempObj.getBigDecimal("y_actamt").add(obj.getBigDecimal("y_actamt")));
                    tempObj.set("y_unsettleamt",
                        tempObj.getBigDecimal("y_unsettleamt").add(obj.getBigDecimal("y_unsettleamt")));
                    bills.remove(i);
                } else {
                    tempObj = obj;
                }
            }
        }
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            // 预收分录内码
            long entryId = bill.getLong("entry.id");
            // 单据编号
            String billNo = bill.getString("billno");
            // 币别
            long currencyId = bill.getLong("currency");
            // 汇率
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            // 付款人类型
            String payerType = bill.getString("asstacttype");
            // 付款人名称
            String payerName = bill.getString("payername");
            // 单据日期
            Date bizDate = bill.getDate("bizdate");
            // 备注
            String description = bill.getString("description");
            // 核销金额
            BigDecimal payableAmt = bill.getBigDecimal("y_amount");
            // 实际可核销金额
            BigDecimal actAmt = bill.getBigDecimal("y_actamt");

            BigDecimal unsettleAmt = bill.getBigDecimal("y_unsettleamt");

            // 获取当前行索引
            int currentIndex = isMergeRows ? indexMap.get(entryId) : indexMap.get(id);

            // 根据单据号赋值
            model.setValue("y_billno", billNo, currentIndex);
            model.setValue("y_currency", currencyId, currentIndex);
            model.setValue("y_exchangerate", exchangeRate, currentIndex);
            model.setValue("y_asstacttype", payerType, currentIndex);
            model.setValue("y_asstact", payerName, currentIndex);
            model.setValue("y_amount", payableAmt, currentIndex);
            model.setValue("y_actamt", actAmt, currentIndex);
            model.setValue("y_unsettleamt", unsettleAmt, currentIndex);
            model.setValue("y_date", bizDate, currentIndex);
            model.setValue("y_description", description, currentIndex);

        }
    }

    /**
     * A copied bill starts with a single empty pre-receipt row instead of the source bill's links.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 删除预收分录
        getModel().deleteEntryData("preentry");
        // 新增一行
        getModel().appendEntryRow("preentry", 0, 1);
    }

    /**
     * 校验结算金额是否正确
     * 
     * @see kd.bos.form.FormEvents#beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent)
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Checks only the y_settleamt cell of grid rows; header fields report row index -1 and are
        // ignored.
        super.beforeFieldPostBack(e);
        // 字段控件
        Control source = (Control) e.getSource();
        // 控件key
        String key = source.getKey();
        // 值可空 得用Object
        Object value = e.getValue();
        // 分录行号
        int i = e.getRowIndex();
        // 头部字段不处理
        if (i == -1) {
            return;
        }
        IDataModel model = this.getModel();

        if ("y_settleamt".equals(key)) {
            // A null value means the cell was cleared, so there is nothing to check.
            if (value == null) {
                return;
            }
            verifySettleAmt(model, e, i, new BigDecimal(value.toString()));
        }

    }

    /**
     * 结算金额校验
     * 
     * @param model 业务模型
     * @param e 事件
     * @param i 分录行号
     * @param value 填的结算金额
     */
    private void verifySettleAmt(IDataModel model, BeforeFieldPostBackEvent e, int i, BigDecimal value) {
        // 实际可核销余额
        BigDecimal amount = (BigDecimal) model.getValue("y_actamt", i);
        // 若本次核销金额与实际可核销余额金额方向相反，不允许核销
        if (amount.multiply(value).compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("输入的本次结算金额方向不能改变。", "FinArBillPreEntryPlugin_3",
                "fi-ar-formplugin", new Object[0]));
            // Cancelling stops the typed value from posting. The code below then replaces it with
            // the source bill's remaining unsettled total.
            e.setCancel(true);
            long billId = (long) model.getValue("y_billid", i);
            boolean isMergeRows = (Boolean) model.getValue("ispreentry");
            long billEntryId = isMergeRows ? (long) model.getValue("y_billentryid", i) : 0L;
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (ObjectUtils.isEmpty(org)) {
                // Without an org the post stays cancelled, but no replacement value is computed.
                return;
            }
            long orgId = org.getLong("id");
            String billType = (String) model.getValue("y_billtype", i);
            BigDecimal unSettleAmtSum = BigDecimal.ZERO;
            // Only cas_recbill needs the settle org, because only its entries are filtered by org
            // below.
            String selectors = "cas_recbill".equals(billType)
                ? "entry.e_unsettledamt,entry.e_settleorg"
                : "entry.e_unsettledamt";
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billType, selectors,
                new QFilter[] {new QFilter("id", "=", billId)});
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            // Sums e_unsettledamt over the loaded bill's entries. In entry mode only the linked
            // entry counts, and for cas_recbill only entries settled by the current org count.
            for (DynamicObject row : entry) {
                // 按分录内码处理时只取当前分录
                if (isMergeRows && billEntryId != row.getLong("id")) {
                    continue;
                }
                // cas_recbill 只累计本组织结算的分录
                if ("cas_recbill".equals(billType) && orgId != row.getLong("e_settleorg.id")) {
                    continue;
                }
                unSettleAmtSum = unSettleAmtSum.add((BigDecimal) row.getBigDecimal("e_unsettledamt"));
            }
            model.setValue("y_settleamt", unSettleAmtSum, i);
            // The value is pushed to the client explicitly, since the cancelled post would
            // otherwise leave the typed value on screen.
            this.getView().updateView("y_settleamt", i);
        }
    }

    /**
     * Opens the linked bill read-only in a modal window after confirming it still exists. If it is
     * gone, only a tip is shown.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Long billId = (Long) this.getModel().getValue("y_billid", rowIndex);
        String billType = (String) this.getModel().getValue("y_billtype", rowIndex);

        if (EmptyUtils.isNotEmpty(billId)) {
            boolean isExists = QueryServiceHelper.exists(billType, billId);
            if (!isExists) {
                this.getView().showTipNotification(ResManager.loadKDString("对应预收款单已不存在。", "FinArBillPreEntryPlugin_4",
                    "fi-ar-formplugin", new Object[0]));
                return;
            }
            BillShowParameter formshowParameter = new BillShowParameter();
            formshowParameter.setFormId(billType);
            formshowParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
            formshowParameter.setPkId(billId);
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(formshowParameter);
        }

    }

}
