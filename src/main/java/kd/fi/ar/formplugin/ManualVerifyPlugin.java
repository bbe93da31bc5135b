/*
 * Backs a manual verification form where a user matches selected rows of a main-side bill grid
 * against an auxiliary-side grid, per material. On creation it defaults org, currency, date range
 * and relation-dependent entity names, and it limits the F7 pickers. Row clicks rebuild the result
 * card entry "entryentity" with per-material base-quantity totals for each side. Quantity edits
 * are validated and then update base quantity, amount and the matching result row. The verify
 * toolbar item validates through beforeVerify, runs a relation-specific service inside a
 * transaction and caches the produced record pks for viewing. Page cache keys "mainbill",
 * "asstbill", "node" and "verifyRecordPks" carry state between these methods, so
 * setEntityByRelation must have run before a verify reads the entity names.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.mservice.verify.VerifyServiceFactory;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.IManualVerifyService;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.vo.ManualVerifyParam;

/**
 * 手工核销插件
 */

public class ManualVerifyPlugin extends AbstractFormPlugin {

    /**
     * Wires the toolbar item clicks, the picker filters for org, customer and material, and
     * row-click handling for both bill grids; each picker filter is installed only when its
     * control has no QFilter of its own.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        // 核算组织过滤
        final OrgEdit orgCtrl = this.getControl("org");
        // Limits the org picker to the ids from getOrgIdList through an "in" filter; setQFilters
        // replaces the list's filter list rather than adding to it.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (orgCtrl.getQFilter() == null) {
                final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<Long> orgIds = getOrgIdList();
                QFilter qFilter = new QFilter("id", "in", orgIds);
                List<QFilter> filters = new LinkedList<>();
                filters.add(qFilter);
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        });

        // 客户过滤
        final MulBasedataEdit customerCtrl = this.getControl("customer");
        // Customer picker shows only rows with status "C" and enable "1", plus the base-data
        // sharing filter for the chosen org; with no org chosen, only the two status filters
        // apply.
        customerCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter q = customerCtrl.getQFilter();
            if (q == null) {
                final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> filters = new LinkedList<>();
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", "1"));
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(), org.getLong("id"));
                    filters.add(baseDataFilter);
                }
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        });

        // 物料过滤
        final MulBasedataEdit materialCtrl = this.getControl("material");
        // Material picker gets the same status and enable filters as customers, but no org-based
        // filter.
        materialCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter q = materialCtrl.getQFilter();
            if (q == null) {
                final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> filters = new LinkedList<>();
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", "1"));
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        });

        // 主方单据
        final EntryGrid mainGrid = this.getControl("mainbill");
        // The order matters: the main click handler first recomputes every main-side total in the
        // result entry, and only then does processResultCardEntry drop rows whose totals are both
        // zero and move balanced rows to the end.
        mainGrid.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                // 处理主方页签单据点击
                processMainBillClick(evt);
                // 处理核销结果明细点击数据
                processResultCardEntry();
            }
        });
        // 辅助单据
        final EntryGrid payGrid = this.getControl("asstbill");
        // Mirror of the main grid listener, recomputing the auxiliary-side totals before the
        // result entry is tidied.
        payGrid.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                // 处理辅助页签单据点击
                processAsstBillClick(evt);
                // 处理核销结果明细点击数据
                processResultCardEntry();
            }
        });

    }

    /**
     * Prepares a new form: hides the work area, expands the query panel, and defaults org,
     * currency, relation-dependent entities and the date range.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始隐藏功能区
        this.getView().setVisible(false, "toolbarpanel", "contentpanel", "bar_viewcurrent");

        final Container queryPanel = this.getControl("querypanel");
        queryPanel.setCollapse(false);

        // 业务组织过滤
        List<Long> orgIds = this.getOrgIdList();
        long orgId;
        // With no authorized org, org and currency stay empty; the relation and dates are still
        // set below.
        if (orgIds.size() > 0) {
            // 赋值组织为当前登录默认组织
            orgId = RequestContext.get().getOrgId();
            // Falls back to the first authorized org when the login org is not authorized; for
            // example, login org 100 with authorized [200, 300] gives 200.
            if (!orgIds.contains(orgId)) {
                orgId = orgIds.get(0);
            }
            this.getModel().setValue("org", orgId);
            this.getPageCache().put("orgId", String.valueOf(orgId));
            // 赋值币别
            DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init",
                    "standardcurrency",
                    new QFilter[] { new QFilter("org", "=", orgId) });
            // The currency default is the pk of "standardcurrency" on the "ar_init" record loaded
            // for the chosen org.
            this.getModel().setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
        }

        // 赋值核销关系
        setEntityByRelation();

        // 初始赋值过账日期
        this.getModel().setValue("startdate", DateUtils.getMinMonthDate(new Date()));
        // Both dates are derived by DateUtils from the current time, as the month's lower and
        // upper bound.
        this.getModel().setValue("enddate", DateUtils.getMaxMonthDate(new Date()));
    }

    /**
     * Dispatches three toolbar keys; any other item key falls through the switch and does nothing
     * here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        // The verify flow: platform check, form validation, collection of the selected rows, then
        // the service call in a transaction, a re-query and a count notification.
        case "bar_verify":
            // 业务组织
            DynamicObject filterOrg = (DynamicObject) this.getModel().getValue("org");
            // 已启用核销平台时不允许手工核销
            if (!CommonVerifyServiceHelper.filterManualVerifyEntity(filterOrg.getLong("id"))) {
                // When the helper returns false for the org id, an error is shown and nothing is
                // verified.
                this.getView().showErrorNotification(ResManager.loadKDString("\u5df2\u542f\u7528\u6838\u9500\u5e73\u53f0\uff0c\u8bf7\u524d\u5f80\u6838\u9500\u5e73\u53f0\u8fdb\u884c\u6838\u9500\u3002",
                        "ManualVerifyPlugin_18", "fi-ar-formplugin"));
                return;
            }
            // 核销前事件
            if (beforeVerify()) {
                // beforeVerify returning true means it has already shown its message, so the click
                // simply ends.
                return;
            }
            final EntryGrid mainGrid = this.getControl("mainbill");
            int[] mainSelectRows = mainGrid.getSelectRows();
            final EntryGrid asstGrid = this.getControl("asstbill");
            int[] asstSelectRows = asstGrid.getSelectRows();
            // Selected grid indexes become entity rows in the same order; with partial
            // verification these arrays may be empty, since beforeVerify checks selection counts
            // only when allverify is on.
            DynamicObject[] mainRows = new DynamicObject[mainSelectRows.length];
            for (int i = 0; i < mainSelectRows.length; i++) {
                DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
                mainRows[i] = mainRow;
            }
            DynamicObject[] asstRows = new DynamicObject[asstSelectRows.length];
            for (int i = 0; i < asstSelectRows.length; i++) {
                DynamicObject asstRow = this.getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
                asstRows[i] = asstRow;
            }
            // 开启事务,核销过程中发生异常，需要回滚
            try (TXHandle tx = TX.required("manualverify")) {
                try {
                    // 业务组织
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    ManualVerifyParam param = new ManualVerifyParam();
                    param.setOrgId(org.getLong("id"));
                    String nodeId = this.getPageCache().get("node");
                    // The "node" cache value is parsed as the supplier id; a null or non-numeric
                    // value throws inside the try, so it is rolled back like any other failure.
                    param.setSupplierId(Long.parseLong(nodeId));
                    // 核销关系
                    param.setVerifyRelation(this.getModel().getValue("verifyrelation").toString());
                    // 完全核销
                    param.setAllVerify((Boolean) this.getModel().getValue("allverify"));
                    // 调用核销服务
                    IManualVerifyService service = VerifyServiceFactory
                            .getManualService(param.getVerifyRelation());

                    // Lock control gets the entity names cached by setEntityByRelation together
                    // with the selected rows, before the service touches them.
                    CommonVerifyServiceHelper.addManualVerifyLockCtrl(this.getPageCache().get("mainbill"),
                            mainRows,
                            this.getPageCache().get("asstbill"),
                            asstRows);
                    service.manualVerify(mainRows, asstRows, param);

                    // 做缓存，核销后查看使用
                    if (!ObjectUtils.isEmpty(param.getRecordPks())) {
                        this.getPageCache().put("verifyRecordPks", JsonUtils.coll2String(param.getRecordPks()));
                    } else {
                        this.getPageCache().put("verifyRecordPks", "");
                    }
                } catch (Throwable verifyFailure) {
                    this.getPageCache().put("verifyRecordPks", "");
                    tx.markRollback();
                    throw verifyFailure;
                }
            }
            // 自动查询
            Button btn = this.getControl("btnquery");
            // Clicking the query button refreshes the grids after verification; the view-current
            // button is shown only from here on.
            btn.click();
            this.getView().setVisible(true, "bar_viewcurrent");
            // The cached pks are parsed back to count the records; a null parse result counts as
            // zero in the notification.
            @SuppressWarnings("unchecked")
            List<Object> verifyRecordPks = (List<Object>) JsonUtils
                    .jsonToObj(this.getPageCache().get("verifyRecordPks"), List.class);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("\u672c\u6b21\u6838\u9500\u5b8c\u6210\uff0c\u5171\u751f\u6210%s\u6761\u6838\u9500\u8bb0\u5f55\u3002", "ManualVerifyPlugin_0", "fi-ar-formplugin",
                            verifyRecordPks == null ? 0 : verifyRecordPks.size()));
            break;
        case "bar_viewcurrent":
            // 查看本次核销记录
            viewCurrent();
            break;
        case "bar_viewhistory":
            // 查看历史核销记录
            viewHistory();
            break;
        }
    }

    /**
     * 查看本次核销记录
     */
    private void viewCurrent() {
        // Opens the "ar_verifyrecord" list in a new main tab in "current" mode, passing the org pk
        // and filtering to the pks cached by the last verify.
        ListShowParameter parameter = new ListShowParameter();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        parameter.setCustomParam("org", String.valueOf(org.getPkValue()));
        parameter.setCustomParam("openMode", "current");// 查看当前核销记录
        parameter.setBillFormId("ar_verifyrecord");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 读取缓存的本次核销记录
        @SuppressWarnings("unchecked")
        List<Object> verifyRecordPks = (List<Object>) JsonUtils
                .jsonToObj(this.getPageCache().get("verifyRecordPks"), List.class);
        // Adds an id "in" filter over the parsed pk list to the list's existing filter list.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", verifyRecordPks));
        this.getView().showForm(parameter);
    }

    /**
     * 查看历史核销记录
     */
    private void viewHistory() {
        // Opens the same record list in "history" mode with no id filter; the org parameter is
        // passed only when an org is chosen.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ar_verifyrecord");
        parameter.setCustomParam("openMode", "history");// 查看历史核销记录
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            parameter.setCustomParam("org", String.valueOf(org.getPkValue()));
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 核销前事件
     * 
     * @return 是否有误 true:有误，action终止，false:无误，进行后续action
     */
    private boolean beforeVerify() {
        // Validates before verifying; every failing branch shows its own message and returns true.
        boolean flag = false;
        DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("entryentity");
        // An empty result entry means nothing has been selected, and the other checks are skipped.
        if (cardEntrys.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u8fdb\u884c\u6838\u9500\u3002",
                    "ManualVerifyPlugin_1", "fi-ar-formplugin"));
            return true;
        }
        // The allverify value is unboxed to a primitive boolean here.
        boolean allVerify = (boolean) this.getModel().getValue("allverify");
        // Full verification needs exactly one selected main row, one selected auxiliary row and a
        // single result row, that is, one material key.
        if (allVerify) {
            final EntryGrid mainGrid = this.getControl("mainbill");
            int[] mainSelectRows = mainGrid.getSelectRows();
            final EntryGrid asstGrid = this.getControl("asstbill");
            int[] asstSelectRows = asstGrid.getSelectRows();
            if (mainSelectRows.length == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e3b\u65b9\u9700\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "ManualVerifyPlugin_12", "fi-ar-formplugin"));
                return true;
            }
            if (asstSelectRows.length == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u8f85\u65b9\u9700\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                                "ManualVerifyPlugin_13",
                                "fi-ar-formplugin"));
                return true;
            }
            if (mainSelectRows.length > 1 || asstSelectRows.length > 1) {
                // 完全核销时主、辅方必须各选一行
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u5b8c\u5168\u6838\u9500\u65f6\u4e3b\u65b9\u548c\u8f85\u65b9\u8bf7\u9009\u62e9\u5355\u6761\u6267\u884c\u3002",
                                "ManualVerifyPlugin_14",
                                "fi-ar-formplugin"));
                return true;
            }
            // 明细行数
            if (cardEntrys.size() > 1) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u5b8c\u5168\u6838\u9500\u65f6\u8bf7\u9009\u62e9\u5355\u4e00\u7269\u6599\u6267\u884c\u3002",
                                "ManualVerifyPlugin_15",
                                "fi-ar-formplugin"));
                return true;
            }
        } else {
            // 未选择完全核销
            StringBuilder detaiMsg = new StringBuilder();
            List<Integer> indexs = new LinkedList<>();
            BigDecimal sumQty = BigDecimal.ZERO;
            BigDecimal asstSumQty;
            BigDecimal mainSumQty;
            for (int i = 0; i < cardEntrys.size(); i++) {
                DynamicObject cardEntry = cardEntrys.get(i);
                asstSumQty = cardEntry.getBigDecimal("result_asstsumqty");
                mainSumQty = cardEntry.getBigDecimal("result_mainsumqty");
                // sumQty adds only the signed main totals; for example, rows with main 5 / asst 5
                // and main -5 / asst -5 pass the per-row check, but their sum is 0, so the "valid
                // data" error below fires.
                sumQty = sumQty.add(mainSumQty);
                // 比较双方数量
                if (asstSumQty.abs().compareTo(mainSumQty.abs()) != 0) {
                    // 选择的双方物料数量不一致,需重新选择
                    detaiMsg.append(ResManager.loadKDString("\u7269\u6599\u201c%s\u201d\u6240\u9009\u4e3b\u65b9\u8f85\u65b9\u672c\u6b21\u6838\u9500\u57fa\u672c\u6570\u91cf\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                            "ManualVerifyPlugin_3",
                            "fi-ar-formplugin",
                            cardEntry.getString("result_materialname")));
                    // 标记报错物料所在行
                    indexs.add(i);
                    flag = true;
                }
            }

            // Mismatched rows are selected in the card entry, and the summary message lists one
            // detail line per mismatched material.
            if (flag) {
                final CardEntry cardEntry = this.getControl("entryentity");
                int[] indexArr = indexs.stream().mapToInt(Integer::valueOf).toArray();
                cardEntry.selectRows(indexArr, 0);
                this.getView().showMessage(
                        ResManager.loadKDString("\u4e3b\u65b9\u4e0e\u8f85\u65b9\u76f8\u540c\u7269\u6599\u7684\u201c\u672c\u6b21\u6838\u9500\u57fa\u672c\u6570\u91cf\u201d\u5408\u8ba1\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u6838\u9500\u3002\uff08\u76f8\u540c\u7269\u6599\uff1a\u201c\u7269\u6599\u7248\u672c\u201d\u3001\u201c\u8f85\u52a9\u5c5e\u6027\u201d\u3001\u201c\u914d\u7f6e\u53f7\u201d\u3001\u201c\u8ddf\u8e2a\u53f7\u201d\u90fd\u4e00\u81f4\u7684\u7269\u6599\u3002\uff09", "ManualVerifyPlugin_4",
                                "fi-ar-formplugin"),
                        detaiMsg.toString(), MessageTypes.Default);
            } else {
                if (sumQty.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u91cd\u65b0\u9009\u62e9\u6709\u6548\u6570\u636e\u3002",
                            "ManualVerifyPlugin_16", "fi-ar-formplugin"));
                    flag = true;
                }
            }
        }

        // flag stays false only when every check in the chosen branch has passed.
        return flag;
    }

    /**
     * Handles field edits; only the first change in the change set is read, giving its new value,
     * old value and row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        Object oldValue = changeData[0].getOldValue();
        // 核销关系
        String verifyRealtion = (String) this.getModel().getValue("verifyrelation");
        switch (name) {
        case "org":
            // 组织
            clearData();
            break;

        case "verifyrelation":
            // 核销关系
            clearData();
            // Changing relation also clears data and then recomputes the entity names and tab
            // texts that the next query and verify use.
            setEntityByRelation();
            break;
        // An edited main quantity is checked for sign and size, then base quantity, amount and the
        // matching result total are recomputed; a rejected value is put back to its old value.
        case "main_curverifyqty":
            // 输入本次核销数量
            BigDecimal curVerifyQty = (BigDecimal) newValue;
            final EntryGrid entryGrid = this.getControl("mainbill");
            DynamicObject focusRow = this.getModel().getEntryRowEntity("mainbill", rowIndex);

            // Under ARSALRETURN the entered quantity must be negative; under every other relation
            // it must be positive, and zero is always rejected.
            if (VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRealtion)) {
                // 销售退货应小于0
                if (curVerifyQty.compareTo(BigDecimal.ZERO) >= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8f93\u5165\u7684\u672c\u6b21\u6838\u9500\u6570\u91cf\u9700\u5c0f\u4e8e0\u3002",
                            "ManualVerifyPlugin_5", "fi-ar-formplugin"));
                    this.getModel().setValue("main_curverifyqty", oldValue, rowIndex);
                    return;
                }
            } else {
                // 大于0
                if (curVerifyQty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8f93\u5165\u7684\u201c\u672c\u6b21\u6838\u9500\u6570\u91cf\u201d\u9700\u5927\u4e8e0\u3002",
                            "ManualVerifyPlugin_6", "fi-ar-formplugin"));
                    this.getModel().setValue("main_curverifyqty", oldValue, rowIndex);
                    return;
                }
            }

            BigDecimal unVerifyQty = focusRow.getBigDecimal("main_unverifyqty");
            // 本次核销数量不得大于未核销数量
            if (curVerifyQty.abs().compareTo(unVerifyQty.abs()) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8f93\u5165\u7684\u672c\u6b21\u6838\u9500\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7\u672a\u6838\u9500\u6570\u91cf\u3002",
                        "ManualVerifyPlugin_7", "fi-ar-formplugin"));
                this.getModel().setValue("main_curverifyqty", oldValue, rowIndex);
                return;
            }
            // 本次核销数量*换算率
            BigDecimal convertRate = focusRow.getBigDecimal("main_convertrate");
            // Base quantity equals entered quantity times the row's conversion rate; for example,
            // 4 × 12 gives 48.
            BigDecimal curVerifyBaseQty = curVerifyQty.multiply(convertRate);
            this.getModel().setValue("main_curverifybaseqty", curVerifyBaseQty, rowIndex);

            // 本次核销数量*未核销原币单价
            BigDecimal unitPrice = focusRow.getBigDecimal("main_unitprice");
            // The amount is unit price times entered quantity, with no rounding applied here.
            this.getModel().setValue("main_curverifyamt", unitPrice.multiply(curVerifyQty), rowIndex);

            // 回写核销结果明细的主方
            final DynamicObjectCollection cardEntryColl = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < cardEntryColl.size(); i++) {
                DynamicObject entry = cardEntryColl.get(i);
                // Finds the result row with the edited row's material key and recomputes its main
                // total from all currently selected main rows with that key; it stops at the first
                // match.
                if (entry.getString("result_materialpk").equals(this.getMaterialPK("main", focusRow))) {
                    this.getModel().setValue("result_mainsumqty",
                            sumSelectedBaseQty("main", entry.getString("result_materialpk")), i);
                    return;
                }
            }
            return;
        // An edited auxiliary quantity follows the same pattern as the main side, with a different
        // sign rule and an exact-amount shortcut.
        case "asst_curverifyqty":
            // 输入本次核销数量
            BigDecimal asstCurVerifyQty = (BigDecimal) newValue;
            final EntryGrid asstGrid = this.getControl("asstbill");
            DynamicObject asstFocusRow = this.getModel().getEntryRowEntity("asstbill", rowIndex);

            BigDecimal asstUnVerifyQty = asstFocusRow.getBigDecimal("asst_unverifyqty");

            // 销售退货及自冲类核销关系下，本次核销数量需小于0；其余均不得大于未核销数量
            if ((VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRealtion)
                    || VerifyRelationEnum.ARFINSELF.getValue().equals(verifyRealtion)
                    || VerifyRelationEnum.SALSELF.getValue().equals(verifyRealtion))
                    && asstCurVerifyQty.compareTo(BigDecimal.ZERO) >= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8f93\u5165\u7684\u672c\u6b21\u6838\u9500\u6570\u91cf\u9700\u5c0f\u4e8e0\u3002",
                        "ManualVerifyPlugin_5", "fi-ar-formplugin"));
                this.getModel().setValue("asst_curverifyqty", oldValue, rowIndex);
                return;
            } else {
                // 本次核销数量不得大于未核销数量
                if (asstCurVerifyQty.abs().compareTo(asstUnVerifyQty.abs()) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8f93\u5165\u7684\u672c\u6b21\u6838\u9500\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7\u672a\u6838\u9500\u6570\u91cf\u3002",
                            "ManualVerifyPlugin_7", "fi-ar-formplugin"));
                    this.getModel().setValue("asst_curverifyqty", oldValue, rowIndex);
                    return;
                }
            }

            // 本次核销数量*换算率
            BigDecimal asstConvertRate = asstFocusRow.getBigDecimal("asst_convertrate");
            BigDecimal asstCurVerifyBaseQty = asstCurVerifyQty.multiply(asstConvertRate);
            // The value stored is the same product as asstCurVerifyBaseQty above.
            this.getModel().setValue("asst_curverifybaseqty", asstCurVerifyQty.multiply(asstConvertRate), rowIndex);

            // 本次核销数量*未核销原币单价
            BigDecimal asstUnitPrice = asstFocusRow.getBigDecimal("asst_unitprice");
            // When the full unverified quantity is taken, the stored unverified amount is copied
            // instead of being multiplied; for example, 3 units at unit price 3.3333 would give
            // 9.9999, while the copy keeps the stored 10.00.
            if (asstCurVerifyQty.compareTo(asstUnVerifyQty) == 0) {
                // 本次核销数量等于未核销数量，直接带出未核销原币金额，不用乘数量（避免舍位导致无法核销）
                this.getModel().setValue("asst_curverifyamt", this.getModel().getValue("asst_unverifyamt"), rowIndex);
            } else {
                this.getModel().setValue("asst_curverifyamt", asstUnitPrice.multiply(asstCurVerifyQty), rowIndex);
            }
            // Moves the grid's cell focus to the recomputed base quantity cell of the edited row.
            asstGrid.clickCell("asst_curverifybaseqty", rowIndex);
            // 回写核销结果明细的辅方
            final DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < cardEntrys.size(); i++) {
                DynamicObject entry = cardEntrys.get(i);
                // Writes back the auxiliary total for the matching material key from the selected
                // auxiliary rows; if no row matches, control reaches the default label, which only
                // breaks.
                if (entry.getString("result_materialpk").equals(this.getMaterialPK("asst", asstFocusRow))) {
                    this.getModel().setValue("result_asstsumqty",
                            sumSelectedBaseQty("asst", entry.getString("result_materialpk")), i);
                    return;
                }
            }
        default:
            break;
        }

    }

    /**
     * Empties both bill grids and the tree; the result card entry is not touched here.
     */
    private void clearData() {
        this.getModel().deleteEntryData("mainbill");
        this.getModel().deleteEntryData("asstbill");
        TreeView treeView = this.getControl("treeviewap");
        treeView.deleteAllNodes();
    }

    /**
     * 处理主方页签单据点击
     */
    private void processMainBillClick(RowClickEvent evt) {
        // Zeroes every main total, then adds the base quantity of each selected main row to the
        // result row with its material key, creating a row when the key is new.
        final EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int[] selectRowIndexs = entryGrid.getSelectRows();
        // 清空结果明细
        int size = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < size; i++) {
            this.getModel().setValue("result_mainsumqty", 0, i);
        }
        if (selectRowIndexs.length > 0) {
            for (int i = 0; i < selectRowIndexs.length; i++) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRowIndexs[i]);
                String materialPK = getMaterialPK("main", row);
                DynamicObject material = row.getDynamicObject("main_material");
                // The row's base quantity is passed through UnitConvertHelper with rate one
                // against the row's base unit before it is summed.
                BigDecimal curVerifyBaseQty = UnitConvertHelper
                        .getBaseunitqty(row.getBigDecimal("main_curverifybaseqty"),
                                BigDecimal.ONE,
                                row.getDynamicObject("main_baseunit"));

                // The key set is rebuilt for each selected row, so a key added earlier in this
                // loop is found; two selected rows with the same key give one result row with both
                // quantities added.
                Set<String> materialPks = getExistSet();
                if (materialPks.contains(materialPK)) {
                    int size0 = this.getModel().getEntryRowCount("entryentity");

                    for (int j = 0; j < size0; j++) {
                        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", j);
                        if (materialPK.equals(entry.getString("result_materialpk"))) {
                            // 累加主方数量
                            this.getModel().setValue("result_mainsumqty",
                                    entry.getBigDecimal("result_mainsumqty").add(curVerifyBaseQty), j);
                            break;
                        }
                    }
                } else {
                    // 新增核销结果
                    int index = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("result_materialname", material.getString("name"), index);
                    this.getModel().setValue("result_materialpk", materialPK, index);
                    this.getModel().setValue("result_mainsumqty", curVerifyBaseQty, index);
                    this.getModel().setValue("result_asstsumqty", 0, index);
                    this.getModel().setValue("result_baseunit", row.getDynamicObject("main_baseunit").getPkValue(),
                            index);

                }
            }
        }
    }

    /**
     * 处理辅方页签单据点击
     */
    private void processAsstBillClick(RowClickEvent evt) {
        // Mirror of the main click handler for the auxiliary side: zero all auxiliary totals, then
        // add the selected rows per material key.
        final EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int[] selectRowIndexs = entryGrid.getSelectRows();
        // 清空结果明细
        int size = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < size; i++) {
            this.getModel().setValue("result_asstsumqty", 0, i);
        }
        if (selectRowIndexs.length > 0) {
            for (int i = 0; i < selectRowIndexs.length; i++) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRowIndexs[i]);
                String materialPK = getMaterialPK("asst", row);
                DynamicObject material = row.getDynamicObject("asst_material");
                BigDecimal curVerifyBaseQty = UnitConvertHelper
                        .getBaseunitqty(row.getBigDecimal("asst_curverifybaseqty"),
                                BigDecimal.ONE,
                                row.getDynamicObject("asst_baseunit"));

                Set<String> materialPks = getExistSet();

                if (materialPks.contains(materialPK)) {
                    int size0 = this.getModel().getEntryRowCount("entryentity");
                    for (int j = 0; j < size0; j++) {
                        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", j);
                        if (materialPK.equals(entry.getString("result_materialpk"))) {
                            // 累加辅方数量
                            this.getModel().setValue("result_asstsumqty",
                                    entry.getBigDecimal("result_asstsumqty").add(curVerifyBaseQty), j);
                            break;
                        }
                    }
                } else {
                    // 新增核销结果
                    int index = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("result_materialname", material.getString("name"), index);
                    this.getModel().setValue("result_materialpk", materialPK, index);
                    this.getModel().setValue("result_asstsumqty", curVerifyBaseQty, index);
                    this.getModel().setValue("result_mainsumqty", 0, index);
                    this.getModel().setValue("result_baseunit", row.getDynamicObject("asst_baseunit").getPkValue(),
                            index);
                }
            }
        }
    }

    /**
     * 物料相同标志(物料、物料版本、辅助属性、配置号、跟踪号)
     */
    private String getMaterialPK(String prefix, DynamicObject row) {
        // Builds the same-material key by joining the ids of material, version, auxiliary
        // attribute, configuration code and tracking number with no separator; missing parts add
        // empty strings, so material "12" with attribute "5" only gives "125".
        DynamicObject material = row.getDynamicObject(prefix + "_material");
        String mVersionId = "";
        String assistantAttrId = "";
        // The material itself must be set on the row; only the other four parts are optional.
        String materialId = material.getString("id");
        String configuredId = "";
        String trackNumberId = "";
        DynamicObject mVersion = row.getDynamicObject(prefix + "_materialversion");
        if (!ObjectUtils.isEmpty(mVersion)) {
            mVersionId = mVersion.getString("id");
        }
        DynamicObject assistantAttr = row.getDynamicObject(prefix + "_assistantattr");
        if (!ObjectUtils.isEmpty(assistantAttr)) {
            assistantAttrId = assistantAttr.getString("id");
        }
        DynamicObject configuredCode = row.getDynamicObject(prefix + "_configuredcode");
        if (!ObjectUtils.isEmpty(configuredCode)) {
            configuredId = configuredCode.getString("id");
        }
        DynamicObject trackNumber = row.getDynamicObject(prefix + "_tracknumber");
        if (!ObjectUtils.isEmpty(trackNumber)) {
            trackNumberId = trackNumber.getString("id");
        }
        String materialPK = materialId + mVersionId + assistantAttrId + configuredId + trackNumberId;
        return materialPK;
    }

    /**
     * 汇总所选行中相同物料的本次核销基本数量
     */
    private BigDecimal sumSelectedBaseQty(String prefix, String materialPK) {
        // The grid key is the prefix plus "bill", so "main" reads "mainbill" and "asst" reads
        // "asstbill".
        final EntryGrid grid = this.getControl(prefix + "bill");
        BigDecimal sum = BigDecimal.ZERO;
        // Only the grid's currently selected rows are summed, each converted the same way as in
        // the click handlers.
        for (int index : grid.getSelectRows()) {
            DynamicObject row = this.getModel().getEntryRowEntity(prefix + "bill", index);
            if (materialPK.equals(getMaterialPK(prefix, row))) {
                sum = sum.add(UnitConvertHelper.getBaseunitqty(row.getBigDecimal(prefix + "_curverifybaseqty"),
                        BigDecimal.ONE, row.getDynamicObject(prefix + "_baseunit")));
            }
        }
        return sum;
    }

    /**
     * Collects the material keys already present in the result entry; duplicate keys collapse into
     * one entry.
     */
    private Set<String> getExistSet() {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        Set<String> materialPks = new HashSet<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", i);
            materialPks.add(entry.getString("result_materialpk"));
        }
        return materialPks;
    }

    /**
     * 删除双方数量均为0的结果明细，双方数量相等的移至末尾
     */
    private void processResultCardEntry() {
        // Walks the result rows from last to first, so deleting a row does not shift the indexes
        // still to be visited.
        final DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> equalEntryList = new LinkedList<>();
        BigDecimal asstSumQty;
        BigDecimal mainSumQty;
        for (int i = cardEntrys.size() - 1; i >= 0; i--) {
            DynamicObject cardEntry = cardEntrys.get(i);
            asstSumQty = cardEntry.getBigDecimal("result_asstsumqty");
            mainSumQty = cardEntry.getBigDecimal("result_mainsumqty");
            if (asstSumQty.compareTo(BigDecimal.ZERO) == 0 && mainSumQty.compareTo(BigDecimal.ZERO) == 0) {
                // 数量都是0的删除
                this.getModel().deleteEntryRow("entryentity", i);
            } else {
                // 比较双方数量
                if (asstSumQty.abs().compareTo(mainSumQty.abs()) == 0) {
                    // Balanced rows are kept aside and then deleted, to be re-added at the bottom;
                    // because of the backward walk, rows [A balanced, B, C balanced] end up as [B,
                    // C, A].
                    equalEntryList.add(cardEntry);
                    this.getModel().deleteEntryRow("entryentity", i);
                }
            }
        }

        if (equalEntryList.size() > 0) {
            for (DynamicObject equalEntry : equalEntryList) {
                // 双方数量正好抵消,置于最底层
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("result_materialname", equalEntry.get("result_materialname"), index);
                this.getModel().setValue("result_materialpk", equalEntry.get("result_materialpk"), index);
                this.getModel().setValue("result_asstsumqty", equalEntry.get("result_asstsumqty"), index);
                this.getModel().setValue("result_mainsumqty", equalEntry.get("result_mainsumqty"), index);
                this.getModel().setValue("result_baseunit",
                        equalEntry.getDynamicObject("result_baseunit").getPkValue(), index);
            }
        }

    }

    /**
     * 根据核销关系设置数据实体
     */
    protected void setEntityByRelation() {
        // Maps the relation to the bill entities cached under "mainbill" and "asstbill" and to the
        // tab captions; ARSALOUT and ARSALRETURN use the same entities and differ only in the main
        // tab caption.
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");
        Control mainPage = this.getControl("tabpageap_main");
        Control asstPage = this.getControl("tabpageap_asst");
        if (VerifyRelationEnum.ARSALOUT.getValue().equals(verifyRelation)) {
            // 应收销售出库
            this.getPageCache().put("mainbill", "im_saloutbill");// 销售出库
            this.getPageCache().put("asstbill", "ar_revcfmbill");// 收入
            ((TabPage) mainPage)
                    .setText(new LocaleString(ResManager.loadKDString("\u9500\u552e\u51fa\u5e93", "ManualVerifyPlugin_8", "fi-ar-formplugin")));
            ((TabPage) asstPage).setText(
                    new LocaleString(ResManager.loadKDString("\u6536\u5165", "ManualVerifyPlugin_11", "fi-ar-formplugin")));
        } else if (VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRelation)) {
            // 应收销货退货
            this.getPageCache().put("mainbill", "im_saloutbill");// 销售退货
            this.getPageCache().put("asstbill", "ar_revcfmbill");// 收入
            ((TabPage) mainPage)
                    .setText(new LocaleString(ResManager.loadKDString("\u9500\u552e\u9000\u8d27", "ManualVerifyPlugin_10", "fi-ar-formplugin")));
            ((TabPage) asstPage).setText(
                    new LocaleString(ResManager.loadKDString("\u6536\u5165", "ManualVerifyPlugin_11", "fi-ar-formplugin")));
        } else if (VerifyRelationEnum.SALSELF.getValue().equals(verifyRelation)) {
            // 销售自冲
            this.getPageCache().put("mainbill", "im_saloutbill");// 销售出库
            this.getPageCache().put("asstbill", "im_saloutbill");// 销售退货
            ((TabPage) mainPage)
                    .setText(new LocaleString(ResManager.loadKDString("\u9500\u552e\u51fa\u5e93", "ManualVerifyPlugin_8", "fi-ar-formplugin")));
            ((TabPage) asstPage)
                    .setText(new LocaleString(ResManager.loadKDString("\u9500\u552e\u9000\u8d27", "ManualVerifyPlugin_10", "fi-ar-formplugin")));
        } else {
            // 其他核销关系
            this.getPageCache().put("mainbill", "ar_revcfmbill");// 收入
            this.getPageCache().put("asstbill", "ar_revcfmbill");// 收入
            ((TabPage) mainPage).setText(
                    new LocaleString(ResManager.loadKDString("\u6536\u5165", "ManualVerifyPlugin_11", "fi-ar-formplugin")));
            ((TabPage) asstPage).setText(
                    new LocaleString(ResManager.loadKDString("\u6536\u5165", "ManualVerifyPlugin_11", "fi-ar-formplugin")));
        }
    }
    
    /**
     * 获取当前用户有指定权限的组织
     */
    private List<Long> getOrgIdList() {
        // Delegates the org lookup to OrgHelper for the "ar_manualverify" form, passing the given
        // permission string and true.
        return OrgHelper.getAuthorizedInitializedOrgIds("ar_manualverify", "47150e89000000ac", true);

    }

}
