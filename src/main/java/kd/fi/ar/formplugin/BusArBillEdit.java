/*
 * Drives the edit form of the receivable business bill (ar_busbill), from listener setup through
 * field changes, amount totals and write-off. registerListener attaches the F7 lookup filters and
 * the click and grid listeners. The create, copy, load and bind events set book dates,
 * organisation initial settings, the default settlement type and toolbar visibility by bill
 * status. Each field change goes through propertyChanged, which recalculates one row or all rows
 * and moves the header totals. Write-off picks a date and runs the batchwoff operation, or first
 * opens a date form whose close callback comes back to closedCallBack. Shared state includes init,
 * isCopyEntryRow, customersMap and several page-cache keys read across events.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.fin.BusArEditInBulkService;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.formplugin.base.ArBaseBillPlugin;
import kd.fi.ar.formplugin.formservice.bus.BusArBillFormHelper;
import kd.fi.ar.formplugin.formservice.bus.BusArBillImportHelper;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.eas.helper.MoveEasCommonHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * A bill edit plugin that also listens to entry grid binding; registerListener adds this instance
 * to the "entry" grid so that entryGridBindData runs when rows are bound.
 */
public class BusArBillEdit
        extends ArBaseBillPlugin
        implements EntryGridBindDataListener {

    /**
     * Initial settings of the current org for "ar_init". createNewModel and afterCopyData build
     * it, and afterBindData builds it lazily. Its start date decides whether a new bill can be
     * created and sets the earliest business date. Its current date is used when a bill is copied.
     */
    private InitHelper init;

    /**
     * True only from the copyentryrow check in beforeDoOperation until afterAddRow finishes. While
     * it is set, calculateRow treats the row's old amounts as zero, so the header totals gain the
     * whole copied row instead of a difference.
     */
    private boolean isCopyEntryRow = false;

    /**
     * Filled when a customer-type asstact is chosen and reused by afterAddRow for new rows.
     * afterAddRow reloads it only when it is null or empty. Its keys are "invoiceCustomerId" and
     * "deliverCustomerId".
     */
    private Map<String, Object> customersMap; //带出的开票客户、交货客户集合

    /**
     * propertyChanged asks this service whether the current billstatus allows changes and reacts
     * to no field when it does not.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();
    /**
     * Created on first use by getImportHelper, bound to this model and page cache, and shared by
     * the three import events.
     */
    private BusArBillImportHelper importHelper;

    /**
     * Runs once per form instance, so each F7 listener added here stays active for every later
     * lookup on this form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //物料过滤 : 根据单据类型过滤
        this.materialFilter();
        // 设置物料版本基础资料的过滤条件
        this.materialVersionFilter();
        // 设置计价单位过滤条件
        this.measureUnitFilter();
        // 设置单据头税率过滤条件
        this.taxratefilter();
        //设置计价配伍码
        this.configuredCodeFilter();
        //注册按钮点击事件
        this.addClickListeners("e_corebillno", "sameinfo_view", "sameinfo_ignore");
        // Clicks on items of the advcontoolbarap toolbar are handled in itemClick.
        this.addItemClickListeners("advcontoolbarap");
        //设置往来户过滤
        this.asstactFilter();

        filterPayproperty();

        // The grid control may be absent from the layout, so the bind listener is attached only
        // when it exists.
        EntryGrid entryGrid = this.getControl("entry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * 设置物料F7 过滤 : 根据单据类型过滤
     */
    private void materialFilter() {
        // The org is read once, at registration. When LineTypeHelper reports true for that org, no
        // material filter is attached at all. The same happens when the org is empty, because
        // lineType stays false.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        boolean lineType = false;
        if (!ObjectUtils.isEmpty(org)) {
            lineType = LineTypeHelper.getParam(org.getLong("id"), true);
        }
        if (lineType) {
            return;
        }
        BasedataEdit materialF7 = this.getControl("e_material");
        materialF7.addBeforeF7SelectListener(
                evt -> {
                    QFilter filter;
                    DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
                    if (!ObjectUtils.isEmpty(billtype)) {
                        // Bill type number "ar_busbill_sersal_BT_S" limits materials to
                        // materialtype "9", and any other bill type limits them to types "1" to
                        // "6". When no bill type is chosen, no filter is added.
                        if ("ar_busbill_sersal_BT_S".equals(billtype.getString("number"))){
                            filter = new QFilter("materialtype", "=", "9");
                        } else {
                            filter = new QFilter("materialtype", "in", new String[]{"1","2","3","4","5","6"});
                        }
                        // The filter is appended to the lookup's existing QFilters list, so other
                        // filters already on the list are kept.
                        ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                        parameter.getQFilters().add(filter);
                    }
                }
        );
    }

    /**
     * 设置物料版本基础资料的过滤条件
     */
    private void materialVersionFilter() {
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(
                (BeforeF7SelectEvent beforeF7SelectEvent) -> {
                    // The material version lookup is narrowed to the material of the current entry
                    // row. With no material on that row, the lookup opens unfiltered.
                    int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
                    DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
                    if (!ObjectUtils.isEmpty(material)) {
                        long materialId = material.getLong("id");
                        QFilter filter = new QFilter("material", "=", materialId);
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                        listFilterParameter.setFilter(filter);
                    }
                }
        );
    }

    private void measureUnitFilter() {
        // The helper is given the material field and entry keys, so it can filter measuring units
        // by each row's material.
        BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
        FormServiceHelper.addMeasureUnitFilter(getModel(), "e_material", "entry", measureUnitEdit);
    }

    /**
     * 设置“税率”字段过滤
     */
    private void taxratefilter() {
        // The business date is read once, when listeners are registered, and passed to the helper
        // together with the tax rate control.
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    /**
     * 设置分录中的计价配伍码字段，根据选择的物料进行过滤
     */
    private void configuredCodeFilter() {
        BasedataEdit billTypeF7 = this.getControl("configuredcode");
        billTypeF7.addBeforeF7SelectListener(
                (BeforeF7SelectEvent beforeF7SelectEvent) -> {
                    // Same pattern as the material version filter, but it matches on "material.id"
                    // and sets the filter on the list's filter parameter only when the current row
                    // has a material.
                    int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
                    DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    if (EmptyUtils.isNotEmpty(material)) {
                        long materialId = material.getLong("id");
                        QFilter filter = new QFilter("material.id", "=", materialId);
                        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                        listFilterParameter.setFilter(filter);
                    }
                }
        );
    }

    private void asstactFilter() {
        ItemClassEdit asstactF7 = this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(
                (BeforeF7SelectEvent beforeF7SelectEvent) -> {
                    // Only a "bd_customer" asstact type narrows the lookup, to records whose
                    // bizfunction contains "2". Other types open unfiltered.
                    String asstactType = this.getModel().getValue("asstacttype").toString();
                    if ("bd_customer".equals(asstactType)) {
                        QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(filter);
                    }
                }
        );
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The control key is lowercased before the switch, so the case labels must stay lowercase.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "e_corebillno":
                this.coreBillShowF7();
                break;
            case "sameinfo_view":
                // The custom control service "SZJK-PRE-0071" is called on the full data entity. It
                // returns bill numbers grouped by a Long key, and only the first group in the
                // map's value order is shown.
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0071", new HashMap<>(2), this.getModel().getDataEntity(true));
                if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
                    List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ar_busbill");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                    parameter.getListFilterParameter().setFilter(qFilter);
                    // The list opens in a new main tab filtered to those bill numbers, with the
                    // checkKey custom parameter set to true. The warning panel is then hidden.
                    parameter.setCustomParam("checkKey", Boolean.TRUE);
                    this.getView().showForm(parameter);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                    break;
                }
                // 无重复单据时按忽略处理
            case "sameinfo_ignore":
                this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                break;
            default:
                break;
        }
    }

    private void coreBillShowF7() {
        // The core bill type of the current row decides which selection form is opened. Its result
        // returns through closedCallBack under the "coreBill" action id.
        int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
        String coreBillType = (String) this.getModel().getValue("e_corebilltype", currentRow);
        ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getPluginName());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        // The action id tells which child form closed. Each branch casts returnData to the shape
        // that form returns, so the ids and the return types must match.
        switch (id) {
            //核心单据选择界面关闭后事件处理
            case "coreBill":
                // The selected core bill data is written into the entry rows, and then the grid is
                // refreshed to show them.
                ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
                this.getView().updateView("entry");
                break;
            case "editinbulk":
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                if (ObjectUtils.isEmpty(returnMap)) {
                    return;
                }
                // The bulk edit form returns the edited rows plus a map from source keys to row
                // indexes. BusArEditInBulkService copies the rows back into this bill. A
                // page-cache flag then records that a bulk edit was applied.
                DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
                Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");
                BusArEditInBulkService editInBulkService = new BusArEditInBulkService(this.getView(), this.getPluginName());
                editInBulkService.returnParent(returnEntrys, srcEntryRowMap);
                this.getPageCache().put("iseditinbulk", "true");
                this.getView().updateView();
                break;
            case "ap_totaldiscount":
                Map<String, Object> discountMap = (Map<String, Object>) returnData;
                if (EmptyUtils.isNotEmpty(discountMap)) {
                    setEntryDiscountAmt(discountMap);
                }
                break;
            case "woff":
                if (returnData == null) {
                    return;
                }
                // The date form opened by showWoffConfirm returns the bill ids and a bizdate
                // string. These go straight to invokeWoff.
                Map<String, Object> woffMap = (Map<String, Object>) returnData;
                List<Object> busIds = (List<Object>) woffMap.get("ids");
                String bizDate = (String) woffMap.get("bizdate");
                invokeWoff(busIds, bizDate);
                break;
            default:
                break;
        }
    }

    /**
     * Distributes a whole-bill discount. Non-present rows first get a zero discount amount and
     * mode "TOTAL" inside beginInit/endInit, so those writes do not trigger propertyChanged.
     * calculateRow then removes each old discount from the header totals. Next DiscountAmtHelper
     * spreads the total from discountMap over the rows, and every row is calculated again. The
     * oldValue passed to calculateRow matters only for the e_amount and e_recamount keys, so the
     * current discount amount passed here has no effect on the totals.
     */
    private void setEntryDiscountAmt(Map<String, Object> discountMap) {
        IDataModel m = this.getModel();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // 计算
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                if (!((DynamicObject) entrys.get(i)).getBoolean("e_ispresent")) {
                    m.beginInit();
                    m.setValue("e_discountamount", BigDecimal.ZERO, i);
                    m.setValue("e_discountmode", "TOTAL", i);
                    m.endInit();
                    calculateRow(this.getModel(), i, "e_discountamount", this.getModel().getValue("e_discountamount", i), false);
                }
            }
        }
        DiscountAmtHelper discountService = new DiscountAmtHelper();
        discountService.setEntryDiscountAmt(BillModelFactory.getModel("ar_busbill"), m, discountMap);
        // The entry collection is read again after the helper runs, and every row is recalculated,
        // including present rows.
        entrys = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entrys.size(); i++) {
            calculateRow(this.getModel(), i, "e_discountamount", this.getModel().getValue("e_discountamount", i), false);
        }
        // Only the amount panel and the grid are refreshed, and then the discount rate precision
        // is reapplied.
        this.getView().updateView("fs_amtinfo");
        this.getView().updateView("entry");
        PrecisionHelper.setDiscountRatePrecision(getView());
    }

    /**
     * Lazy creation keeps one import helper, and the state it holds, for all the import events of
     * this form.
     */
    private BusArBillImportHelper getImportHelper() {
        if (importHelper == null){
            importHelper = new BusArBillImportHelper(this.getModel(), this.getPageCache());
        }
        return importHelper;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        getImportHelper().afterImportData(e);
    }

    /**
     * Overrides the inherited hook with an empty body, so no per-row amount calculation happens
     * through this method for this bill.
     */
    protected void calculatorEntryAmt(IDataModel m, boolean includeTax, BigDecimal rate, int precision, int localprecision, int index) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();

        // The book date is set, together with its allowed range, before any other defaults are
        // applied.
        BookDateHelper.setBookDateAndRange(getView(), true);

        // A caller can pass "isPeriod" as a custom parameter, and it is copied to the isperiod
        // field.
        if (parameter.getCustomParam("isPeriod") != null) {
            this.getModel().setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        //设置结算类型
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        // A default settlement type id of 0 means none was found, so the field is left as it is.
        if (settleTypeId != 0) {
            this.getModel().setValue("settlementtype", settleTypeId);
        }
        // When the page cache marks the form as opened through the web API with the text "true",
        // the org defaults, the initial fill and the toolbar set-up are all skipped.
        if (!"true".equals(this.getPageCache().get("isWebApi"))) {
            this.createNewModel();
        }
    }

    /**
     * Prepares a manually created bill. It picks the org, loads its initial settings, then either
     * fills the defaults or hides the operation buttons when the org has no start date.
     */
    private void createNewModel() {
        IBillModel model = (IBillModel) getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            // With no org yet, an authorised org for "ar" / "ar_busbill" is looked up with the
            // given id string and written to the bill.
            org = OrgHelper.getAuthorizedBankOrg("ar", "ar_busbill", "47150e89000000ac");
            if (!ObjectUtils.isEmpty(org)) {
                this.getModel().setValue("org", org.getLong("id"));
            }
        }
        // When no org can be found, the user is told and nothing else is set up, so init stays
        // null until afterBindData or afterCopyData creates it.
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "BusArBillEdit_8", "fi-ar-formplugin"));
            return;
        }
        long orgId = (Long) org.getPkValue();
        init = new InitHelper(orgId, "ar_init");
        // isInitSetting both tests the start date and shows the error when it is missing. The else
        // branch therefore needs no message of its own.
        if (isInitSetting(org)) {
            // createByInit fills fields from the initial settings first. The checks below only
            // fill recorg and duedate if they are still empty afterwards.
            BusArBillFormHelper.createByInit(this.getModel(), this.getPageCache(), init);
            if (ObjectUtils.isEmpty(getModel().getValue("recorg"))) {
                // recorg defaults to the settlement org only when that org has fisbankroll set.
                if (org.getBoolean("fisbankroll")) {
                    model.setValue("recorg", orgId);
                }
            }
            if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
                this.getModel().setValue("duedate", new Date());
            }
            this.fillToolBar();
            model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        } else {
            // An org without an initial start date cannot use the bill, so the save, submit,
            // audit, print, voucher and tracking buttons are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                    "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "tbltrack"});
        }
    }

    /**
     * Returns false, and shows a notice naming the org in the current locale, when the org's
     * initial settings have no start date.
     */
    private boolean isInitSetting(DynamicObject org) {
        if (ObjectUtils.isEmpty(init.getStartDate())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请维护%s组织的初始化设置。", "BusArBillEdit_0", "fi-ar-formplugin", org.getLocaleString("name").getLocaleValue()));
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The book date range is set again on every bind, because the range is not stored with the
        // data.
        BookDateHelper.setBookDateRange(getView(), true);

        // Bills marked isperiod skip the rest: no earliest business date, toolbar change, caption
        // change or precision update.
        if ((boolean) this.getModel().getValue("isperiod")) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // init may still be null here, for example when a saved bill is opened, so it is built
        // from the bill's org. An empty org leaves the form unchanged.
        if (init == null) {
            if (ObjectUtils.isEmpty(org)) {
                return;
            }
            init = new InitHelper(org.getLong("id"), "ar_init");
        }
        Date startDate = init.getStartDate();
        if (startDate == null) {
            return;
        }
        DateEdit bizdate = this.getControl("bizdate");
        // The business date cannot be set earlier than the org's initial start date.
        bizdate.setMinDate(startDate);
        this.fillToolBar();
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());
        setAsstactCaption();
        PrecisionHelper.setDiscountRatePrecision(getView());
    }

    /**
     * Sets the asstact caption to the customer caption for "bd_customer" and to the generic
     * caption for other types. This happens only while the field still shows the default generic
     * caption, so a caption changed in the form design is left untouched.
     */
    private void setAsstactCaption() {
        String asstactType = (String) this.getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算客户", "BusArBillEdit_12", "fi-ar-formplugin");
        String asstactCaption = ResManager.loadKDString("往来户", "BusArBillEdit_13", "fi-ar-formplugin");
        ItemClassEdit asstact = this.getControl("asstact");
        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        if (!asstactCaption.equals(asstName)) {
            return;
        }
        if ("bd_customer".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {

        // Called each time grid rows are bound, so the enable state below is applied again after
        // every refresh.
        List<RowDataEntity> entities = e.getRows();
        controlEnableForMTO(entities);

    }

    private void controlEnableForMTO(List<RowDataEntity> entries) {

        // A non-empty sourcebilltype disables configuredcode and tracknumber for grid positions 0
        // to size-1 of the bound rows. A bill with no source type leaves both fields as they are.
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        if (StringUtils.isNotEmpty(sourceBillType)) {
            for (int i = 0; i < entries.size(); i++) {
                getView().setEnable(Boolean.FALSE, i, new String[]{"configuredcode"});
                getView().setEnable(Boolean.FALSE, i, new String[]{"tracknumber"});
            }
        }
    }

    /**
     * Enables configuredcode only when the material's configproperties is "2". Enables tracknumber
     * only when the trace-way list for the material's master id, looked up for the current org,
     * contains "GZ001". Every other case disables the field for that row.
     */
    public void changeMtoEnable(DynamicObject material, int row) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String configproperty = material.getString("configproperties");
        Long masterid = material.getLong("masterid");
        Set<Long> masterids = new HashSet<>(1);
        masterids.add(masterid);
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);
        if ("2".equals(configproperty)) {
            getView().setEnable(Boolean.TRUE, row, new String[]{"configuredcode"});
        } else {
            getView().setEnable(Boolean.FALSE, row, new String[]{"configuredcode"});
        }
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")){
            getView().setEnable(Boolean.TRUE, row, new String[]{"tracknumber"});
        } else {
            getView().setEnable(Boolean.FALSE, row, new String[]{"tracknumber"});
        }
    }

    /**
     * 根据单据状态和是否期初调整工具栏
     */
    private void fillToolBar() {
        // Every managed button is hidden first and bar_track is then shown again, so each status
        // branch below only has to turn on what it needs. A status other than the three handled
        // leaves only bar_track visible among these buttons.
        this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_unsubmit", "bar_del",
                "bar_audit", "bar_unaudit", "bar_generatevoucher", "bar_track", "bar_submitandnew",
                "bar_woff", "bar_push");
        this.getView().setVisible(Boolean.TRUE, "bar_track");
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            // A saved bill with isselfwoff keeps save and submit hidden and also hides new and
            // submit-and-new.
            if ((boolean) this.getModel().getValue("isselfwoff")) {
                this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_submitandnew");
            } else {
                this.getView().setEnable(Boolean.TRUE, "bar_submit");
                this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_del", "bar_submitandnew");
            }
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            // For submitted bills the isperiod branch also shows unaudit, new and submit-and-new.
            // Both branches disable submit, enable audit and hide the tax calculation button.
            if (!(boolean) this.getModel().getValue("isperiod")) {
                this.getView().setEnable(Boolean.FALSE, "bar_submit");
                this.getView().setEnable(Boolean.TRUE, "bar_audit");
                this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit");
            } else {
                this.getView().setEnable(Boolean.FALSE, "bar_submit");
                this.getView().setEnable(Boolean.TRUE, "bar_audit");
                this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unaudit", "bar_unsubmit", "bar_audit", "bar_new", "bar_submitandnew");
            }
            this.getView().setVisible(Boolean.FALSE, "calculatetaxcbtn");
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, "bar_woff", "bar_push", "bar_audit", "bar_unaudit", "bar_generatevoucher");
            // For audited bills that are not isperiod, audit is disabled and unaudit enabled.
            // isperiod bills leave both as they were.
            if (!(boolean) this.getModel().getValue("isperiod")) {
                this.getView().setEnable(Boolean.FALSE, "bar_audit");
                this.getView().setEnable(Boolean.TRUE, "bar_unaudit");
            }
            this.getView().setVisible(Boolean.FALSE, "calculatetaxcbtn");
        }
        // An isadjust bill never shows unaudit, whatever its status.
        if ((boolean) this.getModel().getValue("isadjust")) {
            this.getView().setVisible(Boolean.FALSE, "bar_unaudit");
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is used, so every branch assumes a single-value
        // change. index is that change's row, which is meaningful for entry fields.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int index = changeData[0].getRowIndex();
        IDataModel m = this.getModel();
        String billStatus = (String) this.getModel().getValue("billstatus");
        // When the status service does not allow changes, no field reacts, including the
        // null-restoring branches below.
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }
        switch (key) {
            case "billtype":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(getView(), "billtype", oldValue);
                    return;
                }
                break;
            case "bizdate":
                if (newValue == null) {
                    // A cleared business date is put back. Otherwise the book date and its range
                    // follow the new date, and the due date is moved up if it is now earlier.
                    FormServiceHelper.recoverOldValue(getView(), "bizdate", oldValue);
                    return;
                }
                BookDateHelper.setBookDateAndRange(getView(), true);
                bizDateChanged();
                break;

            case "currency":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(getView(), "currency", oldValue);
                    return;
                }

                // The first time a currency is set there is no old precision to compare with, so
                // nothing is recalculated.
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }

                int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
                int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
                // Rows are recalculated only when the amount precision changes, for example from 2
                // to 0 decimals, because the calculators round to the new precision.
                if (oldPrecision != newPrecision) {
                    calculateAllRow(m);
                }

                PrecisionHelper.setDiscountRatePrecision(getView());
                break;
            case "exratedate":
            case "exratetable":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(getView(), key, oldValue);
                    return;
                }
                // Exchange-rate date and table changes are only guarded here: an empty new value
                // is put back, and nothing is recalculated in this branch.
                if (oldValue == null) {
                    return;
                }

                break;
            case "e_material":
                // Fields that depend on the old material are cleared before materialChanged fills
                // the new material's defaults into the same row.
                m.setValue("e_materialversion", null, index);
                m.setValue("configuredcode", null, index);
                m.setValue("tracknumber", null, index);
                m.setValue("e_productline", null, index);
                materialChanged(newValue, index);
                break;
            case "asstact":
                // The payment condition is reset from the new asstact before the empty check, so
                // clearing the asstact also clears paycond.
                this.setReceivingcond(newValue);
                String asstactType = (String) m.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) m.getValue("asstact");
                if (ObjectUtils.isEmpty(asstact)) {
                    clearAssLinkcustomer();
                    return;
                }
                if ("bd_customer".equals(asstactType)) {
                    // For a customer asstact, the helper returns the invoice and deliver
                    // customers. These are cached in customersMap and written to every existing
                    // row, and afterAddRow reuses them for new rows.
                    customersMap = FinArBillHelper.setCustomersToViewCash(getModel(), getPageCache());
                    if (customersMap != null && customersMap.size() > 0) {
                        // 填入分录
                        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
                        if (entrys != null && entrys.size() > 0) {
                            for (int i = 0; i < entrys.size(); i++) {
                                this.getModel().setValue("e_invoicecustomerid", customersMap.get("invoiceCustomerId"), i);
                                this.getModel().setValue("e_delivercustomerid", customersMap.get("deliverCustomerId"), i);
                            }
                        }
                    }
                }
                //按往来户带出结算方式
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                if (asstactSettleTypeId == 0) {
                    return;
                }
                m.setValue("settlementtype", asstactSettleTypeId);
                break;
            case "e_measureunit":
                // The base quantity is converted first, and then the quantity is rounded to the
                // new unit's precision.
                calculateBaseQty(index);
                calculateQty(index);
                break;
            case "e_quantity":
                DynamicObject payproperty = (DynamicObject)m.getValue("payproperty");
                // When payproperty is amount-based, the quantity must be 1 or -1. For example, 2
                // is put back to its old value with a tip, while -1 is accepted.
                if (payproperty != null && payproperty.getBoolean("isbasedonamt") && ((BigDecimal) newValue).abs().compareTo(BigDecimal.ONE)!=0){
                    FormServiceHelper.recoverOldValue(getView(), "e_quantity", oldValue, index);
                    getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1。","BusArBillEdit_6","fi-ar-formplugin"));
                    break;
                }
                // A zero quantity is put back silently.
                if (((BigDecimal)newValue).compareTo(BigDecimal.ZERO) == 0) {
                    FormServiceHelper.recoverOldValue(getView(), "e_quantity", oldValue, index);
                    break;
                }
                DiscountAmtHelper discountService = new DiscountAmtHelper();
                //更新单行折扣率
                discountService.setRowDiscountRate(index,getModel(),key, BillModelFactory.getModel("ar_busbill"));
                PrecisionHelper.setDiscountRatePrecision(getView());//更新折扣率精度
                // The remaining uninvoiced, unwritten-off, unconfirmed and unrelated quantities
                // all restart at the new quantity.
                m.setValue("e_uninvoicedqty", newValue, index);
                m.setValue("e_unwoffqty", newValue, index);
                m.setValue("e_unconfirmqty", newValue, index);
                m.setValue("e_unrelateinvqty", newValue, index);
                calculateBaseQty(index);
            // With no break after e_quantity, a valid quantity change falls through into this
            // group. The discount rate is updated once more, and the row and header totals are
            // recalculated.
            case "e_recamount":
            case "e_amount":
            case "e_discountrate":
            case "e_taxrate":
                DiscountAmtHelper discountService_1 = new DiscountAmtHelper();
                discountService_1.setRowDiscountRate(index,getModel(),key, BillModelFactory.getModel("ar_busbill"));//更新单行折扣率
                calculateRow(m, index, key, oldValue, false);
                break;
            case "e_unitprice":
            case "e_taxunitprice":
                // On a present row, a zero price sets the discount mode to "NULL". A non-zero
                // price sets mode "PERCENT" with rate 100.
                boolean isPresent = (Boolean) this.getModel().getValue("e_ispresent", index);
                if (isPresent) {
                    BigDecimal price = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        m.setValue("e_discountmode", "NULL", index);
                    } else {
                        m.setValue("e_discountmode", "PERCENT", index);
                        m.setValue("e_discountrate", new BigDecimal(100), index);
                    }
                }
                calculateRow(m, index, key, oldValue, false);
                break;
            case "e_discountamount":
                // A discount amount change only updates the row's discount rate and its precision.
                // No calculateRow is run in this branch.
                DiscountAmtHelper discountService_2 = new DiscountAmtHelper();
                discountService_2.setRowDiscountRate(index,getModel(),key, BillModelFactory.getModel("ar_busbill"));//更新单行折扣率
                PrecisionHelper.setDiscountRatePrecision(getView());//更新折扣率精度
                break;
            case "e_discountmode":
                // Changing the mode resets the rate to 0, and "TOTAL" also resets the amount,
                // before the row is calculated again.
                m.setValue("e_discountrate", BigDecimal.ZERO, index);
                if("TOTAL".equals(newValue)) m.setValue("e_discountamount", BigDecimal.ZERO, index);
                calculateRow(m, index, key, oldValue, false);
                break;
            case "e_ispresent":
                boolean isPriceTotal = (Boolean)this.getModel().getValue("ispricetotal");
                boolean curIsPresent = (Boolean)newValue;
                BigDecimal rice = (BigDecimal)m.getValue("e_unitprice", index);
                BigDecimal priceTax = (BigDecimal)m.getValue("e_taxunitprice", index);
                // With ispricetotal, the discount fields are set inside beginInit/endInit so they
                // raise no change events. calculateRow then runs with isPresent true, which
                // selects buildCalculatorByPresent. The row view is refreshed by hand because the
                // init block suppressed it.
                if (isPriceTotal) {
                    this.getModel().beginInit();
                    if (BigDecimal.ZERO.compareTo(rice) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0 || !curIsPresent) {
                        m.setValue("e_discountmode", "NULL", index);
                        m.setValue("e_discountrate", BigDecimal.ZERO, index);
                        m.setValue("e_discountamount", BigDecimal.ZERO, index);
                    } else {
                        m.setValue("e_discountmode", "PERCENT", index);
                        m.setValue("e_discountrate", new BigDecimal(100), index);
                    }
                    this.getModel().endInit();
                    this.calculateRow(m, index, key, oldValue, true);
                    this.getView().updateView("entry", index);
                    break;
                }
                // Without ispricetotal, the fields are set normally, so each setValue can run its
                // own propertyChanged branch. The mode is set first because the e_discountmode
                // branch resets the rate to 0, and the rate of 100 is written after it.
                if (BigDecimal.ZERO.compareTo(rice) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0 || !curIsPresent) {
                    m.setValue("e_discountmode", "NULL", index);
                    break;
                }
                 m.setValue("e_discountmode", "PERCENT", index);
                m.setValue("e_discountrate", new BigDecimal(100), index);

                break;

            case "exchangerate":
                // An empty rate only shows an error. Any other rate recalculates every row and
                // rebuilds the header totals.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "BusArBillEdit_2", "fi-ar-formplugin"));
                    return;
                }
                this.calculateAllRow(m);
                break;
            case "payproperty":
                FormServiceHelper.paypropertyChanged(m, "entry", "e_quantity");
                break;
            case "e_corebilltype":
                m.setValue("e_corebillno", null, index);
                m.setValue("e_corebillentryseq", null, index);
                break;
            case "biztype":
                // The switch is not applied at once: the old biztype id is cached as OLDBIZTYPEID,
                // with 0 when there was none, and a confirm box with callback id "biztype" decides
                // in confirmCallBack. For a supplier that isVmi rejects, the message also warns
                // that the asstact will be cleared.
                if (!Objects.equals(newValue,oldValue)) {
                    DynamicObject oldBizType = (DynamicObject) oldValue;
                    String type = (String) m.getValue("asstacttype");
                    String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？", "BusArBillEdit_9", "fi-ar-formplugin");
                    if ("bd_supplier".equals(type)) {
                        DynamicObject supplier = (DynamicObject) m.getValue("asstact");
                        if (!isVmi((DynamicObject)newValue, supplier)){
                            message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？", "BusArBillEdit_11", "fi-ar-formplugin");
                        }
                    }
                    this.getPageCache().put("OLDBIZTYPEID", String.valueOf(oldValue == null ? 0L : oldBizType.getPkValue()));
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                }
                break;
            case "duedate":
                // The plan due date may not be later than the due date. An emptied due date falls
                // back to the business date, which runs this branch again with a value.
                setPlanDuedateRange();
                if (newValue == null) {
                    this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
                }
                break;
            case "asstacttype":
                // Changing the asstact type updates the caption and clears the paying customer and
                // the per-row invoice and deliver customers.
                this.setAsstactCaption();
                clearAssLinkcustomer();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the customer links that came from the previous asstact on the header and on every
     * entry row.
     */
    private void clearAssLinkcustomer() {
        this.getModel().setValue("paymentcustomerid", null);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("e_invoicecustomerid", null, i);
                this.getModel().setValue("e_delivercustomerid", null, i);
            }
        }
    }

    private void setPlanDuedateRange() {
        // The plan due date's maximum is set only when a due date exists; otherwise the previous
        // limit stays.
        DateEdit plandutedate = (DateEdit) this.getView().getControl("planduedate");
        Date maxDate = (Date) this.getModel().getValue("duedate");
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }
    }

    /**
     * Returns true when either argument is empty, or when the supplier has enablevmi, or when the
     * business type domain is not "6". It returns false only for domain "6" with a supplier that
     * does not have enablevmi set; in that case the asstact must be cleared on a biztype switch.
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact){
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)){
            return true;
        }
        String domain = bizType.getString("domain");
        // enablevmi is read from the cached supplier record with the asstact's id.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier","enablevmi",new QFilter[]{new QFilter("id","=",asstact.getLong("id"))});
        boolean enableVmi = supplier.getBoolean("enablevmi");
        if(enableVmi || !"6".equals(domain)){
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes applies the switch by clearing an incompatible supplier asstact, then the entries,
        // then rebuilding the totals. Cancel puts the cached old biztype back. Any other result
        // leaves the new value in place.
        if ("biztype".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String type = (String) this.getModel().getValue("asstacttype");
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    boolean isVmi = isVmi(bizType,supplier);
                    if (!isVmi) {
                        this.getModel().setValue("asstact", null);
                    }
                }
                //如果选择是，清除明细行
                clearEntry();
                calculateAllRow(this.getModel());
            } else {
                //如果选择否，业务类型回退到之前的
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                    String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
                    if (StringUtils.isNotEmpty(biztypeId)) {
                        // The old biztype is restored inside beginInit/endInit so that
                        // propertyChanged does not run and ask for confirmation again. The field
                        // view is then refreshed by hand.
                        this.getModel().beginInit();
                        this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                        this.getModel().endInit();
                        this.getView().updateView("biztype");
                    }
                }
            }
            // OLDBIZTYPEID is removed after any result, so a later switch never reads a stale id.
            this.getPageCache().remove("OLDBIZTYPEID");
        }
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        // After a Yes on an "opcheck" confirm, ignoreCheck is set before the operation named in
        // the custom value is re-invoked. beforeDoOperation then skips the check once, and the run
        // is written to the operation log.
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ar_busbill",billNo, operateKey,"billnos：" + billNo + "execute non-standard operations：" + operateKey,true);
        }
    }

    private void clearEntry() {
        // The sub-entries are removed before the entries, and one empty entry row is added so the
        // grid is not left empty.
        this.getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("entry");
        this.getModel().createNewEntryRow("entry");
    }


    /**
     * Moves the due date up to the business date when it is earlier. For example, a due date on
     * day 5 and a business date on day 10 of the same month make the due date day 10. A missing
     * date on either side changes nothing.
     */
    private void bizDateChanged() {
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        Date dueDate = (Date) this.getModel().getValue("duedate");
        if (dueDate != null && bizDate != null) {
            if (dueDate.compareTo(bizDate) < 0) {
                this.getModel().setValue("duedate", bizDate);
            }
        }
    }


    @Deprecated
    private BigDecimal calculateExchangeRate() {
        // Looks up the rate from the exchange-rate table between the bill currency and the base
        // currency on the rate date, and writes it to exchangerate. It returns null without any
        // lookup when the currency, base currency or table is missing.
        DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) this.getModel().getValue("exratetable");
        Date exrateDate = (Date) this.getModel().getValue("exratedate");

        if (destCurrency != null && srcCurrency != null && exrateTable != null) {
            BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(exrateTable.getLong("id"), srcCurrency.getLong("id"), destCurrency.getLong("id"), exrateDate);
            this.getModel().setValue("exchangerate", exchangeRate);

            if (exchangeRate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "BusArBillEdit_2", "fi-ar-formplugin"));
            }
            return exchangeRate;
        }
        return null;
    }

    /**
     * 根据选择的物料带出基本单位，规格型号，计价单位
     */
    private void materialChanged(Object newValue, int index) {
        // Fills defaults from the new material. Both the measuring unit and the base unit become
        // the material's base unit, so the coefficient is 1 and the base quantity equals the
        // quantity.
        DynamicObject material = (DynamicObject) newValue;
        if (!ObjectUtils.isEmpty(material)) {
            this.getModel().setValue("e_spectype", material.getString("modelnum"), index);
            this.getModel().setValue("e_measureunit", material.getLong("baseunit.id"), index);
            this.getModel().setValue("e_baseunit", material.getLong("baseunit.id"), index);
            this.getModel().setValue("e_baseunitqty", this.getModel().getValue("e_quantity", index), index);
            this.getModel().setValue("e_unitcoefficient", BigDecimal.ONE, index);
            //获取物料上的产品线
            DynamicObject productline = material.getDynamicObject("productline");
            // The product line and tax rate are copied only when the material has them. Otherwise
            // they stay as cleared or set before.
            if (productline != null) {
                this.getModel().setValue("e_productline", productline.getPkValue(), index);
            }
            //根据物料带出税率
            if (material.getDynamicObject("taxrate") != null) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                this.getModel().setValue("taxrateid", taxrateId, index);
            }
        } else {
            // An empty material only clears the spec type here; the caller already cleared the
            // version, configured code, track number and product line.
            this.getModel().setValue("e_spectype", null, index);
        }
    }

    /**
     * Converts the row quantity to the base unit. It needs both a measuring unit and a material,
     * and takes the base unit from the material when the row has none. For example, a rate of 12
     * and a quantity of 3 give a coefficient of 12 and a base quantity of 36.
     */
    private void calculateBaseQty(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
        if (material == null) {
            return;
        }
        DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
        if (baseUnit == null) {
            baseUnit = material.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        if (baseUnit == null) {
            return;
        }
        long baseUnitID = (Long) baseUnit.getPkValue();
        long measureUnitID = (Long) measureUnit.getPkValue();
        long materialID = (Long) material.getPkValue();


        BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        // When no conversion rate is found, the coefficient and base quantity keep their old
        // values.
        if (convertRate != null) {
            model.setValue("e_unitcoefficient", convertRate, rowIndex);
            if (quantity != null) {
                model.setValue("e_baseunitqty", (convertRate.multiply(quantity)), rowIndex);
            }
        }
    }

    private void calculateQty(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        if (quantity != null) {
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. With a unit precision of 2, a quantity
            // of 1.235 becomes 1.24. The write goes back to e_quantity itself.
            model.setValue("e_quantity", quantity.setScale(measureUnit.getInt("precision"), 4), rowIndex);
        }
    }

    /**
     * 重新计算所有分录行金额，并汇总到表头。
     */
    private void calculateAllRow(IDataModel m) {

        // Rebuilds every row from a fresh calculator and then overwrites the header totals with
        // the sums. Unlike calculateRow, it does not rely on the header's previous values, and an
        // empty entry gives all zeros.
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocal = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

        int entryRowCount = m.getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {

            PriceLocalCalculator calculator = this.buildCalculator(m, i);
            setRowValue(m, calculator, i);

            tax = tax.add(calculator.getTax());
            taxLocal = taxLocal.add(calculator.getTaxlocal());
            amount = amount.add(calculator.getAmount());
            localAmt = localAmt.add(calculator.getAmountlocal());

            priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
            priceTaxTotalLocal = priceTaxTotalLocal.add(calculator.getPricetaxtotallocal());
        }
        // e_amount 合计到表头的amount,
        // e_localamount 合计到 表头的localamt
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxLocal);
        m.setValue("amount", amount);
        m.setValue("localamt", localAmt);

        // The remaining uninvoiced, unwritten-off and unrelated header amounts, and recamount, all
        // restart at the price-tax total. The remaining no-tax amounts and tax restart at the
        // amount and tax sums.
        m.setValue("uninvoicedamt", priceTaxTotal);
        m.setValue("unwoffamt", priceTaxTotal);
        m.setValue("reclocalamt", priceTaxTotalLocal);
        m.setValue("uninvoicedlocamt", priceTaxTotalLocal);
        m.setValue("unwofflocamt", priceTaxTotalLocal);
        m.setValue("unwoffnotaxamt", amount);
        m.setValue("unwoffnotaxlocamt", localAmt);
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxLocal);

        m.setValue("unrelateinvamt", priceTaxTotal);
        m.setValue("unrelateinvlocamt", priceTaxTotalLocal);
        m.setValue("recamount", priceTaxTotal);

    }


    /**
     * Recalculates one row and moves the header totals by the row's difference: new header equals
     * old header minus old row plus new row. For example, a header amount of 300 with a row going
     * from 100 to 150 becomes 350. The old row values are read before setRowValue overwrites them.
     */
    private void calculateRow(IDataModel m, int index, String changeKey, Object oldValue, boolean isPresent) {
        // 分录行变化前金额
        BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_localamt", index);
        BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_recamount", index);
        BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_reclocalamt", index);

        // When the changed field is e_amount or e_recamount itself, the model already holds the
        // new value, so the caller's oldValue is used as that field's old amount.
        if ("e_amount".equals(changeKey)) {
            oldEntryAmount = (BigDecimal) oldValue;
        }
        if ("e_recamount".equals(changeKey)) {
            oldEntryPriceTaxTotal = (BigDecimal) oldValue;
        }

        // isPresent selects the calculator built for present rows. Any other call uses the normal
        // row calculator.
        PriceLocalCalculator calculator = null;
        if (!isPresent){
            calculator = this.buildCalculator(m, index);
        }else{
            calculator = this.buildCalculatorByPresent(m, index,isPresent);
        }

        setRowValue(m, calculator, index);

        //按分录行变化前后的差额更新表头的 amount
        BigDecimal tax = ((BigDecimal) m.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax());
        BigDecimal taxlocamt = ((BigDecimal) m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(calculator.getTaxlocal());
        BigDecimal amount = ((BigDecimal) m.getValue("amount")).subtract(oldEntryAmount).add(calculator.getAmount());
        BigDecimal localamt = ((BigDecimal) m.getValue("localamt")).subtract(oldEntryAmountLocal).add(calculator.getAmountlocal());
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("amount", amount);
        m.setValue("localamt", localamt);

        //按分录行变化前后的差额更新表头的价税合计
        BigDecimal priceTaxTotal = ((BigDecimal) m.getValue("recamount")).subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
        m.setValue("uninvoicedamt", priceTaxTotal);
        m.setValue("unwoffamt", priceTaxTotal);

        BigDecimal priceTaxTotalLocal = ((BigDecimal) m.getValue("reclocalamt")).subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPricetaxtotallocal());
        m.setValue("reclocalamt", priceTaxTotalLocal);
        m.setValue("uninvoicedlocamt", priceTaxTotalLocal);
        m.setValue("unwofflocamt", priceTaxTotalLocal);
        m.setValue("recamount", priceTaxTotal);

        m.setValue("unwoffnotaxamt", amount);
        m.setValue("unwoffnotaxlocamt", localamt);
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxlocamt);

        m.setValue("unrelateinvamt", priceTaxTotal);
        m.setValue("unrelateinvlocamt", priceTaxTotalLocal);

    }

    /**
     * 设置行数据
     */
    @Override
    protected void setRowValue(IDataModel m, PriceLocalCalculator calculator, int index) {
        // After the inherited row fields are set, the local tax and every remaining amount on the
        // row, such as uninvoiced, unwritten-off and unrelated, are reset to the calculator's new
        // totals.
        super.setRowValue(m, calculator, index);
        m.setValue("e_taxlocalamt", calculator.getTaxlocal(), index);
        m.setValue("e_uninvoicedlocamt", calculator.getPricetaxtotallocal(), index);
        m.setValue("e_unwoffamt", calculator.getPricetaxtotal(), index);
        m.setValue("e_unwofflocamt", calculator.getPricetaxtotallocal(), index);
        m.setValue("e_unrelateinvamt", calculator.getPricetaxtotal(), index);
        m.setValue("e_unrelateinvlocamt", calculator.getPricetaxtotallocal(), index);

        m.setValue("e_unwofftax", calculator.getTax(), index);
        m.setValue("e_unwofftaxlocal", calculator.getTaxlocal(), index);
        m.setValue("e_unwoffnotaxamt", calculator.getAmount(), index);
        m.setValue("e_unwoffnotaxlocamt", calculator.getAmountlocal(), index);

        m.setValue("e_uninvnotaxamt", calculator.getAmount(), index);
        m.setValue("e_uninvnotaxlocalamt", calculator.getAmountlocal(), index);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IBillModel model = (IBillModel) this.getModel();

        // A copied bill needs its own book date and range, because the source bill's values may
        // not fit the current period.
        BookDateHelper.setBookDateAndRange(getView(), true);

        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // init is rebuilt from the copied org, and the base currency is set to that org's standard
        // currency.
        if (org != null) {
            init = new InitHelper(org.getLong("id"), "ar_init");
            getModel().setValue("basecurrency", init.getStandardCurrency().getPkValue());
        }

        //回写未开票、未核销等汇总字段
        BigDecimal recAmount = (BigDecimal) model.getValue("recamount");
        BigDecimal recLocalAmount = (BigDecimal) model.getValue("reclocalamt");

        // A copy starts with nothing invoiced, written off or related, so each remaining header
        // amount equals the full receivable amount.
        model.setValue("uninvoicedamt", recAmount);
        model.setValue("uninvoicedlocamt", recLocalAmount);
        model.setValue("unwoffamt", recAmount);
        model.setValue("unwofflocamt", recLocalAmount);
        model.setValue("unrelateinvamt", recAmount);
        model.setValue("unrelateinvlocamt", recLocalAmount);

        // Each row's remaining quantities and amounts are reset the same way, and its unconfirmed
        // amount restarts at the row amount.
        int entryCount = this.getModel().getEntryRowCount("entry");
        for (int row = 0; row < entryCount; row++) {
            BigDecimal quantity = (BigDecimal) this.getModel().getValue("e_quantity", row);
            this.getModel().setValue("e_uninvoicedqty", quantity, row);
            this.getModel().setValue("e_unwoffqty", quantity, row);
            this.getModel().setValue("e_unconfirmqty", quantity, row);
            this.getModel().setValue("e_unrelateinvqty", quantity, row);
            BigDecimal recamount = (BigDecimal) this.getModel().getValue("e_recamount", row);
            BigDecimal reclocalamt = (BigDecimal) this.getModel().getValue("e_reclocalamt", row);
            this.getModel().setValue("e_uninvoicedamt", recamount, row);
            this.getModel().setValue("e_uninvoicedlocamt", reclocalamt, row);
            this.getModel().setValue("e_unwoffamt", recamount, row);
            this.getModel().setValue("e_unwofflocamt", reclocalamt, row);
            this.getModel().setValue("e_unrelateinvamt", recamount, row);
            this.getModel().setValue("e_unrelateinvlocamt", reclocalamt, row);

            BigDecimal amount = (BigDecimal)model.getValue("e_amount", row);
            model.setValue("e_unconfirmamt", amount, row);
        }

        // 当前期间日期晚于业务日期时，业务日期修改为当前期间日期
        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date bizDate = (Date)this.getModel().getValue("bizdate");
        this.getModel().setValue("bizdate",currentDate.after(bizDate)?currentDate:bizDate);
        this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Every operation except refresh hides the duplicate-bill panel; save and submit may show
        // it again below.
        if (!"refresh".equals(operateKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
        }
        switch (operateKey) {
            case "deleteentry":
                // After a row is deleted, the header is rebuilt by summing the remaining rows.
                calculateHeadAmt();
                break;
            case "submit":
                // A successful submit triggers a refresh. There is no break, so submit also runs
                // the duplicate-bill check of save and the toolbar update of unsubmit and audit.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    getView().invokeOperation("refresh");
                }
            case "save":
                // The same control service used at load time checks the saved data for duplicate
                // bills and may show the warning panel. Execution then falls through to the
                // toolbar update.
                Map<String, List<String>> sameBillInfo = (Map)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0071", new HashMap<>(2), this.getModel().getDataEntity(true));
                sameBillWarn(sameBillInfo);
            case "unsubmit":
            case "audit":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (!ObjectUtils.isEmpty(org)) {
                    // Whether write-off is offered depends on the org's "ar_004" parameter: any
                    // value other than 0 shows bar_woff.
                    int woffStatus = SystemParameterHelper.getParameterInteger((Long) org.getPkValue(), "ar_004");
                    this.getView().setVisible(woffStatus != 0, new String[]{"bar_woff"});
                }
                fillToolBar();
                break;
            case "unaudit":
                fillToolBar();
                getView().invokeOperation("refresh");
                break;
            case "woff":
                // A successful "woff" is followed by "pushwoff" with isselfwoff set to "true" and
                // woffmode set to "part".
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isselfwoff", "true");
                    option.setVariableValue("woffmode", "part");
                    getView().invokeOperation("pushwoff", option);
                }
                break;
            case "batchwoff":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
        //按钮可见性
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());
    }

    /**
     * 业务反写
     * 根据组织期初状态、单据日期、当前期间和当前日期确定反写日期
     */
    private void woffBusBIlls() {
        // Picks the write-off date from three values: the book date, today, and the org's current
        // period date from "ar_closeaccount". The chosen date is sent to invokeWoff as a
        // one-element JSON list holding id, bizdate and bookdate. When no single date fits, the
        // date form is opened instead.
        Date bookDate = (Date) this.getModel().getValue("bookdate"); //单据日期
        Long billId = (Long) this.getModel().getValue("id");
        List<Object> billIds = new ArrayList<>(2);
        billIds.add(billId);
        //当前期间
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = org.getLong("id");
        DynamicObject closeAccount = BusinessDataServiceHelper.loadSingleFromCache("ar_closeaccount", "currentdate", new QFilter[]{new QFilter("org", "=", orgId)});
        Map<Long, Date> orgIdToCurDateMap = new HashMap<>(2);
        orgIdToCurDateMap.put(orgId, closeAccount.getDate("currentdate"));
        Date orgCurDate = closeAccount.getDate("currentdate");
        Date currentDate = new Date();
        List<Map<String, Object>> woffBillBizDates = new ArrayList<>(2);
        Map<String, Object> dateMap = new HashMap<>(2);
        DynamicObject apInit = BusinessDataServiceHelper.loadSingleFromCache("ar_init", "isfinishinit", new QFilter[]{new QFilter("org", "=", orgId)});
        boolean isfinishinit = apInit.getBoolean("isfinishinit");
        // Before the initial stage is finished, the date is the later of the book date and today.
        if (!isfinishinit) { //期初未结束
            if (bookDate.before(currentDate)) { //单据日期早于当前日期，取当前日期
                dateMap.put("id", billId);
                dateMap.put("bizdate", currentDate);
                dateMap.put("bookdate", currentDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);
            } else {
                dateMap.put("id", billId);
                dateMap.put("bizdate", bookDate);
                dateMap.put("bookdate", bookDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);
            }
        } else {  //期初结束
            // After the initial stage, the three branches below test which of the three dates is
            // latest. Ties count as latest, so one branch always matches.
            if (!bookDate.before(currentDate) && !bookDate.before(orgCurDate)) { //单据日期不早于当前日期和当前期间，取单据日期
                dateMap.put("id", billId);
                dateMap.put("bizdate", bookDate);
                dateMap.put("bookdate", bookDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);
            } else if (!orgCurDate.before(bookDate) && !orgCurDate.before(currentDate)) {//当前期间不早于单据日期及当前日期，直接选取当前期间
                dateMap.put("id", billId);
                dateMap.put("bizdate", orgCurDate);
                dateMap.put("bookdate", orgCurDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);
            } else if (!currentDate.before(orgCurDate) && !currentDate.before(bookDate)) {//当前日期不早于当前期间和单据日期
                // Today is latest and the book date is not after the period. If today is in the
                // period's month, today is used; otherwise the user chooses in the form opened for
                // "needselect1".
                if (!orgCurDate.before(bookDate)) {  //单据日期不晚于当前期间
                    if (DateUtils.isSameMonth(currentDate, orgCurDate)) { //当前日期同期间，直接选取当前日期
                        dateMap.put("id", billId);
                        dateMap.put("bizdate", currentDate);
                        dateMap.put("bookdate", currentDate);
                        woffBillBizDates.add(dateMap);
                        String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                        invokeWoff(billIds, bizDate);
                    } else {//提示用户选择
                        Map<Long, Date> needSelect = new HashMap<>(2);
                        needSelect.put(billId, bookDate);
                        Map<Long, Date> billOrgDate = new HashMap<>(2);
                        billOrgDate.put(billId, orgCurDate);
                        showWoffConfirm("needselect1", needSelect, billIds, billOrgDate, orgIdToCurDateMap);
                    }
                } else {  //单据日期大于当前会计期间   不能选单据日期
                    // The book date is after the period, so it cannot be used directly. Today is
                    // used when it shares a month with the period or with the book date; otherwise
                    // the user chooses through "needselect2".
                    if (DateUtils.isSameMonth(currentDate, orgCurDate)) { //当前日期同期间，直接选取当前日期
                        dateMap.put("id", billId);
                        dateMap.put("bizdate", currentDate);
                        dateMap.put("bookdate", currentDate);
                        woffBillBizDates.add(dateMap);
                        String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                        invokeWoff(billIds, bizDate);
                    } else if (DateUtils.isSameMonth(currentDate, bookDate)) {
                        dateMap.put("id", billId);
                        dateMap.put("bizdate", currentDate);
                        dateMap.put("bookdate", currentDate);
                        woffBillBizDates.add(dateMap);
                        String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                        invokeWoff(billIds, bizDate);
                    } else {//提示用户选择
                        Map<Long, Date> needSelect = new HashMap<>(2);
                        needSelect.put(billId, bookDate);
                        Map<Long, Date> billOrgDate = new HashMap<>(2);
                        billOrgDate.put(billId, orgCurDate);
                        showWoffConfirm("needselect2", needSelect, billIds, billOrgDate, orgIdToCurDateMap);
                    }
                }
            }
        }
    }


    /**
     * Opens the "ap_offset_date" form as a modal window. The book dates go under "needSettle1" or
     * "needSettle2" depending on the type. The form also receives the ids, the period dates and
     * the operation "batchwoff". Its close callback "woff" sends the chosen date back to
     * invokeWoff through closedCallBack.
     */
    private void showWoffConfirm(String type, Map<Long, Date> bookDate, List<Object> ids, Map<Long, Date> billOrgDate, Map<Long, Date> orgIdToCurDateMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);       // 模态窗口弹出
        if ("needselect1".equals(type)) {
            parameter.setCustomParam("needSettle1", bookDate);
        } else {
            parameter.setCustomParam("needSettle2", bookDate);
        }
        parameter.setCustomParam("billorgdate", billOrgDate);
        parameter.setCustomParam("ids", ids);
        parameter.setFormId("ap_offset_date");
        parameter.setCustomParam("operation", "batchwoff");
        parameter.setCustomParam("orgcurdate", orgIdToCurDateMap);
        parameter.setCustomParam("entityflag", "ar");
        parameter.setCloseCallBack(new CloseCallBack(this, "woff"));
        getView().showForm(parameter);
    }

    /**
     * 业务反写，调反写接口
     */
    private void invokeWoff(List<Object> busIds, String bizDate){
        // The bill ids are serialised to JSON, and the bizdate string is passed through as given.
        // When batchwoff succeeds, afterDoOperation refreshes the form.
        String ids = SerializationUtils.toJsonString(busIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("entity", "ar_busbill");
        option.setVariableValue("ids", ids);
        option.setVariableValue("bizdate", bizDate);
        getView().invokeOperation("batchwoff", option);
    }

    /**
     * Rebuilds the header from the rows as they are now. Unlike calculateAllRow, the remaining
     * header amounts are summed from each row's own remaining fields, so rows that are already
     * partly invoiced or written off keep their remaining values.
     */
    private void calculateHeadAmt() {

        IDataModel m = this.getModel();
        int count = m.getEntryRowCount("entry");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
        //以下为反写额
        BigDecimal uninvoicedlocamt = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal unwoffamt = BigDecimal.ZERO;
        BigDecimal unwofflocamt = BigDecimal.ZERO;
        BigDecimal unrelateinvamt = BigDecimal.ZERO;
        BigDecimal unrelateinvlocamt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            amount = amount.add((BigDecimal) m.getValue("e_amount", i));
            localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));
            tax = tax.add((BigDecimal) m.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));
            pricetaxtotal = pricetaxtotal.add((BigDecimal) m.getValue("e_recamount", i));
            pricetaxtotallocal = pricetaxtotallocal.add((BigDecimal) m.getValue("e_reclocalamt", i));
            uninvoicedlocamt = uninvoicedlocamt.add((BigDecimal) m.getValue("e_uninvoicedlocamt", i));
            uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
            unwoffamt = unwoffamt.add((BigDecimal) m.getValue("e_unwoffamt", i));
            unwofflocamt = unwofflocamt.add((BigDecimal) m.getValue("e_unwofflocamt", i));
            unrelateinvamt = unrelateinvamt.add((BigDecimal) m.getValue("e_unrelateinvamt", i));
            unrelateinvlocamt = unrelateinvlocamt.add((BigDecimal) m.getValue("e_unrelateinvlocamt", i));
        }
        m.setValue("amount", amount);
        m.setValue("localamt", localamt);
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("recamount", pricetaxtotal);
        m.setValue("reclocalamt", pricetaxtotallocal);
        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("uninvoicedlocamt", uninvoicedlocamt);
        m.setValue("unwoffamt", unwoffamt);
        m.setValue("unwofflocamt", unwofflocamt);

        // The remaining no-tax amounts and tax are taken from the plain amount and tax sums, not
        // from per-row remaining fields.
        m.setValue("unwoffnotaxamt", amount);
        m.setValue("unwoffnotaxlocamt", localamt);
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxlocamt);
        m.setValue("unrelateinvamt", unrelateinvamt);
        m.setValue("unrelateinvlocamt", unrelateinvlocamt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getPluginName());
        // Item keys are lowercased with a fixed locale, so the match does not depend on the user's
        // locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "editsettingsinbulk":
                editInBulkService.showEditSettingsInBulk();
                break;
            case "editinbulk":
                // Bulk editing opens only when isincludetax is set; otherwise the click does
                // nothing.
                boolean includeTax = (Boolean) this.getModel().getValue("isincludetax");
                if (includeTax) {
                    editInBulkService.showEditInBulk();
                }
                break;
            case "bar_save4woff":
                // Saves with isselfwoff set to "true" on the operation option.
                OperateOption option = OperateOption.create();
                option.setVariableValue("isselfwoff","true");
                getView().invokeOperation("save",option);
                break;
            case "totaldiscount":
                DiscountAmtHelper totalService = new DiscountAmtHelper();
                // Opens the whole-bill discount form for "ar_busbill". closedCallBack handles a
                // returned "ap_totaldiscount" map.
                totalService.discountShowForm(this.getView(), this, BillModelFactory.getModel("ar_busbill"));
                break;
            case "barbatchwoff":
                List<Object> idList = new ArrayList<>(2);
                idList.add(this.getModel().getDataEntity().getPkValue());
                // The helper returns an empty string when write-off is allowed for this bill. Any
                // other text is shown as a tip, and write-off stops.
                String message = MoveEasCommonHelper.fromEasNotAllowedWrittenOff("ar_busbill", idList);
                if (!"".equals(message)) {
                    getView().showTipNotification(message);
                    return;
                }
                woffBusBIlls();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = ((Control) e.getSource());
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        // Checks the discount rate before the typed value reaches the model. An empty value is not
        // checked.
        switch (key) {
            case "e_discountrate":
                if (ObjectUtils.isEmpty(value)) {
                    return;
                }
                BigDecimal discountRate = new BigDecimal(value.toString());
                verifyDiscountRate(discountRate,rowIndex,e);
                break;
            default:
                break;
        }
    }

    /**
     * Rejects a negative rate in every mode. In "PERCENT" mode it also rejects exactly 100 when
     * ispricetotal is set, and any value above 100. For example, 120 is rejected, and 100 is
     * accepted when ispricetotal is off. Each rejection cancels the postback and redraws the field
     * with the model's value.
     */
    private void verifyDiscountRate(BigDecimal discountRate, int rowIndex,BeforeFieldPostBackEvent e) {
        if (discountRate.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("请录入大于等于0的数字。", "BusArBillEdit_3", "fi-ar-formplugin"));
            e.setCancel(true);
            this.getView().updateView("e_discountrate",rowIndex);
            return;
        }
        if(DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("e_discountmode",rowIndex))){
            if(discountRate.compareTo(new BigDecimal(100)) == 0 && (boolean)this.getModel().getValue("ispricetotal")){
                this.getView().showMessage(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改。","BusArBillEdit_10","fi-ap-formplugin"));
                e.setCancel(true);
                this.getView().updateView("e_discountrate",rowIndex);
                return;
            }
            if (discountRate.compareTo(new BigDecimal(100)) > 0) {
                this.getView().showMessage(ResManager.loadKDString("输入的数字不能超过100。", "BusArBillEdit_4", "fi-ar-formplugin"));
                e.setCancel(true);
                this.getView().updateView("e_discountrate",rowIndex);
                return;
            }
        }
    }

    /**
     * 选择往来户时，按客户的收款条件设置账期，
     * 如果客户不存在收款条件或收款条件不可用，则清空账期字段
     */
    private void setReceivingcond(Object newValue) {
        // The payment condition always comes from a "bd_customer" record with the asstact's id,
        // whatever the asstact type. paycond is cleared when no customer matches, when the
        // condition id is 0, or when that condition is missing or not enabled.
        if (newValue == null) {
            this.getModel().setValue("paycond", null);
        } else {
            DynamicObject asstact = (DynamicObject) newValue;
            DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_customer", "receivingcondid", new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
            if (asstactFieldValue == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            long paycondId = asstactFieldValue.getLong("receivingcondid");
            if (paycondId == 0) {
                this.getModel().setValue("paycond", null);
                return;
            }
            //判断收款条件是否存在且可用
            boolean exists = QueryServiceHelper.exists("bd_reccondition", new QFilter[]{new QFilter("id", "=", paycondId), new QFilter("enable", "=", Boolean.TRUE)});
            if (exists) {
                this.getModel().setValue("paycond", paycondId);
            } else {
                this.getModel().setValue("paycond", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The ignoreCheck flag set in confirmCallBack is used up here, so one re-invoked operation
        // skips the "SZJK-PRE-0057" check and the next one runs it again.
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            //操作校验
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        // Copying a row needs exactly one selected row; the checks then read the grid's current
        // row.
        if (Objects.equals("copyentryrow", key)) {
            EntryGrid entryGrid = this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一行分录复制。", "BusArBillEdit_7", "fi-ar-formplugin"));
                args.setCancel(true);
                return;
            }
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            boolean isPriceTotal = (Boolean) this.getModel().getValue("ispricetotal");
            String discountType = (String)this.getModel().getValue("e_discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal)this.getModel().getValue("e_discountrate", entryCurrentRowIndex);
            boolean isPresent = (Boolean)this.getModel().getValue("e_ispresent", entryCurrentRowIndex);
            // A row with ispricetotal, mode "PERCENT" and rate 100 that is not present cannot be
            // copied. The helper would be unable to derive a tax-included price for it.
            if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0 && !isPresent) {
                this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                args.setCancel(true);
                return;
            }
            // From here until afterAddRow, calculateRow treats the new row's old amounts as zero.
            this.isCopyEntryRow = true;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // Each copied row is recalculated with an empty change key, so the copied amounts are
        // added to the header in full. Its remaining quantities then restart at its quantity.
        if (this.isCopyEntryRow && "entry".equals(entryProp.getName())) {
            for (RowDataEntity rowEntity : e.getRowDataEntities()) {
                int index = rowEntity.getRowIndex();
                calculateRow(this.getModel(), index, "", BigDecimal.ZERO, false);
                BigDecimal qty = (BigDecimal) this.getModel().getValue("e_quantity", index);
                this.getModel().setValue("e_uninvoicedqty", qty, index);
                this.getModel().setValue("e_unwoffqty", qty, index);
                this.getModel().setValue("e_unconfirmqty", qty, index);
                this.getModel().setValue("e_unrelateinvqty", qty, index);
            }
        }
        if ("entry".equals(entryProp.getName())) {
            for (RowDataEntity rowEntity : e.getRowDataEntities()) {
                int index = rowEntity.getRowIndex();
                if (!isCopyEntryRow) {
                    //新增分录行获取开票客户和交货客户
                    if (customersMap == null || customersMap.size() == 0) {
                        customersMap = FinArBillHelper.setCustomersToViewCash(this.getModel());
                    }
                    Object invoiceCustomerId = customersMap.get("invoiceCustomerId");
                    Object deliverCustomerId = customersMap.get("deliverCustomerId");
                    // 设置开票客户
                    if (EmptyUtils.isNotEmpty(invoiceCustomerId) && !"0".equals(invoiceCustomerId)) {
                        this.getModel().setValue("e_invoicecustomerid", invoiceCustomerId, index);
                    }
                    // 设置交货客户
                    if (EmptyUtils.isNotEmpty(deliverCustomerId) && !"0".equals(deliverCustomerId)) {
                        this.getModel().setValue("e_delivercustomerid", deliverCustomerId, index);
                    }

                }

            }
            // 复制分录完成后恢复常规计算
            this.isCopyEntryRow = false;
        }
    }

    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(
                evt -> {
                    // Outside status "A", the lookup offers only payment properties with the same
                    // isbasedonamt as the current one. Status "A" allows any.
                    String billStatus = (String) getModel().getValue("billstatus");
                    //非暂存状态时按当前是否金额基准过滤
                    if(!"A".equals(billStatus)){
                        DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
                        Boolean isbasedonamt = payproperty.getBoolean("isbasedonamt");
                        ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                        lfp.getQFilters().add(new QFilter("isbasedonamt", "=", isbasedonamt));
                    }
                }
        );
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The duplicate-bill panel starts hidden, and only bills in status "A" or "B" are checked
        // again on load.
        this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
        Object billStatus = this.getModel().getValue("billstatus");
        if ("B".equals(billStatus) || "A".equals(billStatus)){
            Map<String,List<String>> sameBillInfo = (Map)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0071", new HashMap<>(2), this.getModel().getDataEntity(true));
            sameBillWarn(sameBillInfo);
        }
    }

    /**
     * Shows nothing when the service found no duplicates. Otherwise it shows the panel and a label
     * built from the first group of bill numbers and the localised bill name.
     */
    private void sameBillWarn(Map<String,List<String>> sameBillInfo) {
        if (sameBillInfo == null || sameBillInfo.isEmpty()){
            return;
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"sameinfoflex"});
        }

        List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
        Label label = this.getView().getControl("sameinfo_labelap");
        String message = ResManager.loadKDString("重复单据风险提醒：", "FinArBillEdit_45", "fi-ar-formplugin");
        String billName = ResManager.loadKDString("暂估应收", "BusArBillEdit_14", "fi-ar-formplugin");
        label.setText(message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), billName)));
    }
}
