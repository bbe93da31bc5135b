/*
 * Drives the edit page of a revenue-confirmation bill. At registration it attaches lookup filters
 * and grid listeners. On every field edit it recomputes the changed entry row: first the price,
 * tax and local-currency figures through a price calculator, then the row's confirmation quantity,
 * amount and tax under the header confirm way (rate, amount or quantity). It then moves the header
 * totals by that row's difference. Raw input is validated before it reaches the model. The
 * isCopyEntryRow flag, the cached customersMap, and the page-cache keys OLDBIZTYPEID, ignoreCheck
 * and isWebApi carry state between handlers.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.formplugin.formservice.revcfm.RevCfmBillImportHelper;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.helper.RevcfmWriteOffVerify;
import kd.fi.ar.helper.ViewverHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Bill form plugin that also listens to the entry grid: entryGridBindData handles rows being bound
 * and entryGridSetRowData handles values pasted in bulk. Field recalculation follows a fixed
 * order: buildCalculator, then setRowValue, then the header totals. Changing that order would mix
 * stale row values into the totals.
 */
public class RevCfmBillEdit extends AbstractBillPlugIn implements EntryGridBindDataListener, EntryGridSetRowDataListener {

    // 复制明细行标记：值为true时，表示正在复制明细行，在出发明细行新增行事件时获取该值
    private boolean isCopyEntryRow = false;
    /**
     * Initialization settings of the bill's organization, created in afterCreateNewData and
     * afterCopyData. It stays null when neither handler runs. afterBindData only stops early when
     * this object exists but has no init id.
     */
    private InitHelper init;
    /**
     * Built lazily by getImportHelper and reused across the three import events of one page.
     */
    private RevCfmBillImportHelper importHelper;
    /**
     * Customer ids taken from the account party under the keys invoiceCustomerId and
     * deliverCustomerId. It is filled when the account party changes to a customer, or lazily in
     * afterAddRow, and then copied into entry rows.
     */
    private Map<String, Object> customersMap;
    /**
     * Consulted at the start of propertyChanged, so edits made while the bill status does not
     * allow changes skip all recalculation.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();
    private QuotationHelper quotationHelper;

    /**
     * Creates the import helper on first use with the current model and page cache, so all import
     * callbacks share one instance.
     */
    private RevCfmBillImportHelper getImportHelper(){
        if(importHelper == null){
            importHelper = new RevCfmBillImportHelper(this.getModel(), this.getPageCache());
        }
        return importHelper;
    }

    /**
     * Runs while the view is being built, so each filter reads the model as it is at that moment.
     * The click listener on e_corebillno routes clicks to click(), which opens the core-bill
     * lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("e_corebillno");
        materialFilter();
        filterMeasureUnit();
        filterMaterialVersion();
        configuredCodeFilter();
        asstactFilter();
        taxratefilter();
        // MTO构型物料钩子
        final EntryGrid entryGrid = this.getView().getControl("entry");
        // The grid may be absent from the form, in which case the MTO bind and bulk-copy hooks are
        // simply not attached.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
            entryGrid.addSetRowDataListener(this);
        }
    }

    /**
     * Adds a lookup hook that restricts the account-party list only when the account type is
     * bd_customer. setFilter replaces the list's filter rather than adding to it.
     */
    private void asstactFilter(){
        ItemClassEdit asstactF7 = this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = getModel().getValue("asstacttype").toString();
            if ("bd_customer".equals(asstactType)) {
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
        FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
    }

    /**
     * 物料过滤
     */
    private void materialFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org) && LineTypeHelper.getParam(org.getLong("id"), true)) {
            return;
        }
        final BasedataEdit materialF7 = this.getControl("e_material");
        materialF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
            if (ObjectUtils.isEmpty(billType)) {
                return;
            }
            QFilter filter = null;
            // The filter is chosen by bill type number: the standard type limits material types to
            // the helper's list, and the service type limits them to "9". Any other bill type
            // leaves the lookup unfiltered.
            if ("ar_revcfmbill_standard_BT_S".equals(billType.getString("number"))) {
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            } else if ("ar_revcfmbill_service_BT_S".equals(billType.getString("number"))) {
                filter = new QFilter("materialtype", "=", "9");
            }
            if (filter != null) {
                // The filter is added to the existing QFilter list, so filters already set on the
                // lookup are kept.
                ListFilterParameter showParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                showParameter.getQFilters().add(filter);
            }
        });

    }

    /**
     * 配置编码过滤
     */
    private void configuredCodeFilter() {
        final BasedataEdit billTypeF7 = (BasedataEdit) this.getControl("configuredcode");
        billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) getModel().getValue("e_material", currentRow);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (EmptyUtils.isNotEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material.id", "=", materialId);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * Delegates material-version filtering to the shared helper, passing the "ar" application
     * code.
     */
    private void filterMaterialVersion() {
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        BaseDataHelper.filterMaterialVersion(this.getModel(),materialVersionF7,"ar");
    }

    /**
     * Each import callback calls super first and then hands the same event to the shared import
     * helper.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e){
        super.initImportData(e);
        getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        super.beforeImportData(e);
        getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e){
        super.afterImportData(e);
        getImportHelper().afterImportData(e);
    }

    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Runs each time data is bound to the view, for both new and loaded bills.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化设置缺失时不处理
        if(!ObjectUtils.isEmpty(init) && ObjectUtils.isEmpty(init.getInitId())){
            return;
        }
        setMinBizdate();
        BillView source = (BillView) e.getSource();
        fillToolBar();
        setAsstactCaption();
        DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
        String billsrctype = (String) this.getModel().getValue("billsrctype");

        // For bills whose source type is VERIFY the confirm-way combo is left with its configured
        // items; for other bills the items are rebuilt from the payment property.
        if (!BillSrcTypeEnum.VERIFY.getValue().equals(billsrctype)){
            setConfirmwayComboItem(payproperty);
        }

        // Re-locks confirmation amount cells of gift rows when the confirm way is AMOUNT.
        this.setConfirmAmtEnable();

        // 设置折扣率精度类型
        PrecisionHelper.setDiscountRatePrecision(this.getView());
        // 设置账簿日期区间
        BookDateHelper.setBookDateRange(this.getView(), true);
    }

    /**
     * Runs before rows disappear, so the rows being deleted can still be read and subtracted from
     * the header totals. Other entry tables are ignored.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entry")) {
            deleteEntry(e.getRowIndexs());
        }
    }


    /**
     * Subtracts the deleted rows' sums from each header total instead of re-adding the remaining
     * rows. It then derives the header confirmation rate. For example, with header amount 1000 and
     * confirmation amount 600, deleting a row with amount 400 and confirmation 100 leaves 600 and
     * 500. The rate becomes 500*100/600 = 83.33, at two decimals with rounding mode 4, which is
     * HALF_UP.
     */
    private void deleteEntry(int[] rowIndexs) {
        IBillModel model = (IBillModel) this.getModel();

        BigDecimal deletePriceTaxTotalSum = BigDecimal.ZERO;
        BigDecimal deleteAmountSum = BigDecimal.ZERO;
        BigDecimal deleteTaxSum = BigDecimal.ZERO;

        BigDecimal deletePriceTaxTotalBaseSum = BigDecimal.ZERO;
        BigDecimal deleteAmoutBaseSum = BigDecimal.ZERO;
        BigDecimal deleteTaxBaseSum = BigDecimal.ZERO;

        BigDecimal deleteCfmAmountSum = BigDecimal.ZERO;
        BigDecimal deleteCfmAmountBaseSum = BigDecimal.ZERO;

        for (int rowIndex : rowIndexs) {
            deletePriceTaxTotalSum = deletePriceTaxTotalSum.add((BigDecimal) model.getValue("e_pricetaxtotal", rowIndex));
            deleteAmountSum = deleteAmountSum.add((BigDecimal) model.getValue("e_amount", rowIndex));
            deleteTaxSum = deleteTaxSum.add((BigDecimal) model.getValue("e_tax", rowIndex));
            deletePriceTaxTotalBaseSum = deletePriceTaxTotalBaseSum.add((BigDecimal) model.getValue("e_pricetaxtotalbase", rowIndex));
            deleteAmoutBaseSum = deleteAmoutBaseSum.add((BigDecimal) model.getValue("e_localamt", rowIndex));
            deleteTaxBaseSum = deleteTaxBaseSum.add((BigDecimal) model.getValue("e_taxlocalamt", rowIndex));

            deleteCfmAmountSum = deleteCfmAmountSum.add((BigDecimal) model.getValue("e_confirmamt", rowIndex));
            deleteCfmAmountBaseSum = deleteCfmAmountBaseSum.add((BigDecimal) model.getValue("e_confirmlocamt", rowIndex));
        }

        BigDecimal priceTaxTotal = ((BigDecimal) model.getValue("pricetaxtotal")).subtract(deletePriceTaxTotalSum);
        BigDecimal amount = ((BigDecimal) model.getValue("amount")).subtract(deleteAmountSum);
        BigDecimal tax = ((BigDecimal) model.getValue("tax")).subtract(deleteTaxSum);

        BigDecimal priceTaxTotalBase = ((BigDecimal) model.getValue("pricetaxtotalbase")).subtract(deletePriceTaxTotalBaseSum);
        BigDecimal amountBase = ((BigDecimal) model.getValue("localamt")).subtract(deleteAmoutBaseSum);
        BigDecimal taxBase = ((BigDecimal) model.getValue("taxlocamt")).subtract(deleteTaxBaseSum);

        BigDecimal cfmAmount = ((BigDecimal) model.getValue("confirmamt")).subtract(deleteCfmAmountSum);
        BigDecimal cfmAmountBase = ((BigDecimal) model.getValue("confirmlocamt")).subtract(deleteCfmAmountBaseSum);

        model.setValue("pricetaxtotal", priceTaxTotal);
        model.setValue("amount", amount);
        model.setValue("tax", tax);
        model.setValue("pricetaxtotalbase", priceTaxTotalBase);
        model.setValue("localamt", amountBase);
        model.setValue("taxlocamt", taxBase);
        model.setValue("confirmamt", cfmAmount);
        model.setValue("confirmlocamt", cfmAmountBase);
        // The header unverified amount is kept equal to the header confirmation amount.
        model.setValue("unverifyamt", cfmAmount);

        BigDecimal confirmRate;

        // A zero remaining amount would make the division fail, so the rate falls back to 100.
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            confirmRate = cfmAmount.multiply(BigDecimal.valueOf(100)).divide(amount, 2, 4);
        } else {
            confirmRate = BigDecimal.valueOf(100);
        }

        //如果删除了所有行,此时是应该设置收入确认比例为0的而不是100
        int count = getModel().getEntryRowCount("entry");
        // The row count is read before the deletion takes effect, so equality means every row is
        // being removed.
        if (count == rowIndexs.length) {
            confirmRate = BigDecimal.valueOf(0);
        }

        // Writing inside beginInit/endInit keeps propertyChanged from reacting to confirmrate and
        // recalculating all rows. updateView then pushes the value to the client.
        model.beginInit();
        model.setValue("confirmrate", confirmRate);
        model.endInit();
        this.getView().updateView("confirmrate");
    }


    // 根据往来类型设置往来户标题
    private void setAsstactCaption() {
        // Both captions are loaded as localized strings, so the check below compares against the
        // default label in the current language.
        String asstactType = (String) this.getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算客户", "RevCfmBillEdit_17", "fi-ar-formplugin", new Object[0]);
        String asstactCaption = ResManager.loadKDString("往来户", "RevCfmBillEdit_18", "fi-ar-formplugin", new Object[0]);
        ItemClassEdit asstact = this.getControl("asstact");
        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        //这里做一个判断，控件往来户被修改就不触发这个方法
        if (!asstactCaption.equals(asstName)) {
            return;
        }
        // Customer-type account parties get the settlement-customer caption; every other type gets
        // the default caption back.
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

    // MTO钩子 Start ************************************
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Rows bound to the grid are passed to the MTO lock logic, which only acts when the bill
        // has a source bill type.
        List<RowDataEntity> entities = e.getRows();
        controlEnableForMTO(entities);
    }

    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        /**
         * 数据批量复制精灵,只针对明细行收入确认字段生效
         */
        Map<String, List<Tuple<Integer, Object>>> copyDataMap = e.getValues();
        if (copyDataMap == null || copyDataMap.size() == 0) {
            return;
        }

        IBillModel model = (IBillModel) this.getModel();

        List<Tuple<Integer, Object>> confirmamtList = copyDataMap.get("e_confirmamt");
        String errMessage = ResManager.loadKDString("明细行的确认金额须与金额方向一致且不能超过金额。", "RevCfmBillEdit_19", "fi-ar-formplugin", new Object[0]);
        // get returns null when the field was not part of the paste; cfmFiedCheck treats a null
        // list as nothing to check.
        this.cfmFiedCheck(model, confirmamtList, "e_amount", errMessage);

        List<Tuple<Integer, Object>> confirmqtyList = copyDataMap.get("e_confirmqty");
        errMessage = ResManager.loadKDString("明细行的确认数量须与数量方向一致且不能超过数量。", "RevCfmBillEdit_12", "fi-ar-formplugin", new Object[0]);
        this.cfmFiedCheck(model, confirmqtyList, "e_quantity", errMessage);

        List<Tuple<Integer, Object>> cfmpricetaxList = copyDataMap.get("e_cfmpricetax");
        errMessage = ResManager.loadKDString("明细行的确认价税合计须与价税合计方向一致且不能超过价税合计。", "RevCfmBillEdit_20", "fi-ar-formplugin", new Object[0]);
        this.cfmFiedCheck(model, cfmpricetaxList, "e_pricetaxtotal", errMessage);
    }

    /**
     * 
     * @param model 单据模型
     * @param copyDataList 工具复制进来的数据列表
     * @param fieldName 与确认字段比较的字段名称
     * @param errMessage 错误提示信息
     */
    private void cfmFiedCheck(IBillModel model, List<Tuple<Integer, Object>> copyDataList, String fieldName, String errMessage) {
        boolean isErr = false;
        if (copyDataList != null && copyDataList.size() > 0) {
            Iterator<Tuple<Integer, Object>> iterator = copyDataList.iterator();
            while (iterator.hasNext()) {
                Tuple<Integer, Object> tuple = iterator.next();
                BigDecimal field = (BigDecimal) model.getValue(fieldName, tuple.item1);
                // The pasted value is parsed from its string form, so it can arrive as a number or
                // as numeric text.
                BigDecimal cfmField = new BigDecimal(tuple.item2.toString());
                //是否同方向，并且绝对值小于参考字段
                if (field.multiply(cfmField).compareTo(BigDecimal.ZERO) < 0 ||
                        field.abs().compareTo(cfmField.abs()) < 0) {
                    isErr = true;
                    iterator.remove();
                }
            }
        }
        if (isErr) {
            this.getView().showTipNotification(errMessage);
        }
    }

    /**
     * With a source bill type, configuredcode and tracknumber are locked for grid positions 0 up
     * to the number of bound rows. Bills without a source are left unchanged.
     */
    private void controlEnableForMTO(List<RowDataEntity> entries) {
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        // 没有来源单据时不控制
        if (StringUtils.isEmpty(sourceBillType)) {
            return;
        } else {
            for (int i = 0; i < entries.size(); i++) {
                // MTO钩子
                this.getView().setEnable(Boolean.FALSE, i, "configuredcode");
                // MTO钩子
                this.getView().setEnable(Boolean.FALSE, i, "tracknumber");
            }
        }
    }

    // 根据物料的配置属性和追溯方式控制配置编码、追踪号的锁定状态
    public void changeMtoEnable(DynamicObject material, int row) {
        String configproperties = material.getString("configproperties");
        DynamicObject org = (DynamicObject) getModel().getValue("org");

        Long masterid = material.getLong("masterid");

        // The helper takes a set of master ids, so a one-element set is built for this single
        // material.
        Set<Long> masterids = new HashSet<Long>(1);
        masterids.add(masterid);
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);

        // 配置编码
        if ("2".equals(configproperties)) {
            this.getView().setEnable(Boolean.TRUE, row, "configuredcode");
        } else {
            this.getView().setEnable(Boolean.FALSE, row, "configuredcode");
        }
        // 追踪号：物料配置了追溯方式
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(Boolean.TRUE, row, "tracknumber");
        } else {
            this.getView().setEnable(Boolean.FALSE, row, "tracknumber");
        }
    }

    // MTO钩子 End ************************************

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        BookDateHelper.setBookDateAndRange(getView(), true);
        // When the page cache marks the bill as coming through the web API, manual-entry defaults
        // are not applied: source type, org lookup, receiving and sales orgs, and the business
        // date.
        if (!"true".equals(this.getPageCache().get("isWebApi"))) {
            this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
            if (ObjectUtils.isEmpty(org)) {
                // Without an org on the model, the first authorized organization for the AR
                // revenue-confirmation bill and the given permission item is used.
                org = OrgHelper.getAuthorizedBankOrg("ar", "ar_revcfmbill", "47156aff000000ac");
                if (!ObjectUtils.isEmpty(org)) {
                    this.getModel().setValue("org", org.getLong("id"));
                }
            }
        }
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "RevCfmBillEdit_0", "fi-ar-formplugin", new Object[0]));
            this.getView().setVisible(false, "bar_save", "bar_submit");
            return;
        }
        // Stored in the field so afterBindData can tell that the init check has already failed.
        this.init = new InitHelper(org.getLong("id"), "ar_init");
        if (ObjectUtils.isEmpty(this.init.getInitId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请维护%s组织的初始化设置。", "RevCfmBillEdit_2", "fi-ar-formplugin", new Object[] { org.getLocaleString("name").getLocaleValue() }));
            this.getView().setVisible(false, "bar_save", "bar_submit", "bar_submitandnew", "getinventorycost");
            return;
        }
        if (!"true".equals(this.getPageCache().get("isWebApi"))) {
            setDefaultValue(getModel(), org);
            // The current period date falls back to the start date when it is not set.
            Date currentDate = ObjectUtils.isEmpty(this.init.getCurrentDate()) ? this.init.getStartDate() : this.init.getCurrentDate();
            // 单据日期取当前日期与已有单据日期中较晚者
            Date bizDate = (Date) this.getModel().getValue("bizdate");
            this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);
        }
        // Both settlement and base currency start as the org's standard currency.
        Object currencyPk = this.init.getStandardCurrency().getPkValue();
        this.getModel().setValue("currency", currencyPk);
        this.getModel().setValue("basecurrency", currencyPk);
        this.getModel().setValue("confirmrate", BigDecimal.valueOf(100));
        if (ObjectUtils.isEmpty(this.getModel().getValue("exratetable"))) {
            this.getModel().setValue("exratetable", this.init.getExrateTable());
        }
        // These writes target row 0, so the new bill's first entry row starts with a confirmation
        // rate of 100 and every confirmation, unverified and unreceived quantity at 1.
        this.getModel().setValue("e_confirmrate", BigDecimal.valueOf(100), 0);

        this.getModel().setValue("e_unverifyqty", BigDecimal.valueOf(1), 0);
        this.getModel().setValue("e_unverifybaseqty", BigDecimal.valueOf(1), 0);
        this.getModel().setValue("e_confirmqty", BigDecimal.valueOf(1), 0);
        this.getModel().setValue("e_confirmbaseqty", BigDecimal.valueOf(1), 0);
        this.getModel().setValue("e_unrecqty", BigDecimal.valueOf(1), 0);
        this.getModel().setValue("e_unrecbaseqty", BigDecimal.valueOf(1), 0);
    }

    /**
     * Fills the receiving org and sales org with the settlement org only when each is still empty
     * and the org carries the matching fisbankroll or fissale flag.
     */
    private void setDefaultValue(IDataModel model, DynamicObject org) {
        if (ObjectUtils.isEmpty(model.getValue("recorg")) && org.getBoolean("fisbankroll")) {
            model.setValue("recorg", org.getLong("id"));
        }
        if (ObjectUtils.isEmpty(model.getValue("salesorg")) && org.getBoolean("fissale")) {
            model.setValue("salesorg", org.getLong("id"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("viewver".equals(key) || "viewver_arrev".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(),false);
        } else if ("tblwriteoff".equals(key)) {
            DynamicObject revcBill = this.getModel().getDataEntity();
            Object pk = revcBill.getPkValue();
            CheckResult result = RevcfmWriteOffVerify.check(new Object[]{pk});
            if (!result.isIspass()) {
                this.getView().showErrorNotification(result.getMessage());
            } else {
                this.getView().invokeOperation("writeoff");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int iRow = changeData[0].getRowIndex();

        IDataModel m = this.getModel();

        String billStatus = (String) m.getValue("billstatus");
        // 编辑头 编辑单据体的状态控制
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }
        String confirmWay = (String) m.getValue("confirmway");
        switch (key) {
            // The bill type cannot be cleared: the old value is written back inside init so this
            // handler does not run again for the restore.
            case "billtype":
                if (newValue == null) {
                    m.beginInit();
                    m.setValue("billtype", oldValue);
                    m.endInit();
                    this.getView().updateView("billtype");
                    return;
                }
                break;
            case "currency":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                }
                // An empty old value means the currency is being set for the first time, so
                // nothing is recalculated.
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }
                int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
                int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
                // Rows are recalculated only when the amount precision differs, for example moving
                // from 2 to 0 decimals. Amount fields are not rebuilt here.
                if (oldPrecision != newPrecision) {
                    calculateAllRow(m, false);
                }

                // 设置折扣率精度类型
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "exratetable":
                // A non-null exchange-rate table continues into the exratedate case; its value is
                // also non-null there, so that case only reaches its break.
                if (newValue == null) {
                    m.beginInit();
                    m.setValue("exratetable", oldValue);
                    m.endInit();
                    this.getView().updateView("exratetable");
                    return;
                }
            case "exratedate":
                if (newValue == null) {
                    m.beginInit();
                    m.setValue("exratedate", oldValue);
                    m.endInit();
                    this.getView().updateView("exratedate");
                    return;
                }
                break;
            case "exchangerate":
                // An empty rate only raises an error. Local amounts are left as they were until a
                // rate is entered.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "RevCfmBillEdit_10", "fi-ar-formplugin", new Object[0]));
                    return;
                }
                BigDecimal amount = (BigDecimal) m.getValue("amount");
                // Local amounts are rebuilt from the foreign amounts only when the header amount
                // is nonzero.
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    calculateLocAmt();
                }
                break;
            case "e_taxrate":
                // The discount rate is recomputed from the new tax rate before the row is
                // recalculated, so the calculator sees the adjusted rate.
                DiscountAmtHelper discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(iRow, this.getModel(), key, BillModelFactory.getModel("ar_revcfmbill"));//重新计算折扣率
                calculateRow(m, iRow, key, oldValue, true);
                break;
            case "confirmrate":
                // Under the AMOUNT confirm way, row confirmation amounts drive the header rate, so
                // a typed header rate is not pushed back to the rows.
                if ("AMOUNT".equals(confirmWay)) {
                    return;
                }
                // Only confirmation figures are rebuilt for every row, using the new header rate;
                // prices and amounts are untouched.
                calculateAllRow(m, false);
                break;
            case "e_material":
                // 物料变化，配置编码、追踪号、 物料版本、 产品线清空
                m.setValue("configuredcode", null, iRow);
                m.setValue("tracknumber", null, iRow);
                m.setValue("e_materialversion", null, iRow);
                m.setValue("e_productline", null, iRow);
                entries_materialChanged((DynamicObject) newValue, iRow);
                break;
            case "e_measureunit":
                calculateBaseQty((DynamicObject) newValue, iRow);
                break;
            case "e_discountamount":
                // Only the row's discount rate and the rate precision are refreshed; amounts are
                // not recalculated in this case.
                DiscountAmtHelper discountService1 = new DiscountAmtHelper();
                discountService1.setRowDiscountRate(iRow, this.getModel(), key, BillModelFactory.getModel("ar_revcfmbill"));//重新计算折扣率
                // 设置折扣率精度类型
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "e_discountmode":
                // A change of discount mode always resets the rate. A fixed-total mode also clears
                // the discount amount before the row is recalculated.
                m.setValue("e_discountrate", BigDecimal.ZERO, iRow);
                if ("TOTAL".equals(newValue)) {
                    m.setValue("e_discountamount", BigDecimal.ZERO, iRow);
                }
                calculateRow(m, iRow, key, oldValue, true);
                break;
            case "e_discountrate":
                String discountmode = (String) m.getValue("e_discountmode", iRow);
                BigDecimal discountrate = (BigDecimal) m.getValue("e_discountrate", iRow);
                // A percentage discount above 100 is rejected and reset to zero. Valid rates
                // continue into the quantity case and then into the price case.
                if (DiscountModeEnum.PERCENT.getValue().equals(discountmode) && discountrate.compareTo(new BigDecimal(100)) > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请录入不超过100的数字。", "RevCfmBillEdit_3", "fi-ar-formplugin", new Object[0]));
                    m.setValue("e_discountrate", BigDecimal.ZERO, iRow);
                    return;
                }
            case "e_quantity":
                // Quantity changes recompute the discount rate and the base quantity, then
                // continue into the price case for the full row recalculation.
                DiscountAmtHelper discountService2 = new DiscountAmtHelper();
                discountService2.setRowDiscountRate(iRow, this.getModel(), key, BillModelFactory.getModel("ar_revcfmbill"));//重新计算折扣率
                calculateBaseQty((DynamicObject) m.getValue("e_measureunit", iRow), iRow);
            case "e_unitprice":
            case "e_taxunitprice":
                // 赠送行标记控制折扣方式、折扣率
                boolean isPresent = (Boolean) this.getModel().getValue("e_ispresent", iRow);
                if (isPresent) {
                    BigDecimal unitPrice = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(unitPrice) == 0) {
                        m.setValue("e_discountmode", "NULL", iRow);
                    } else {
                        m.setValue("e_discountmode", "PERCENT", iRow);
                        m.setValue("e_discountrate", new BigDecimal(100), iRow);
                    }
                }
                calculateRow(m, iRow, key, oldValue, true);
                break;
            case "e_confirmqty":
                // Confirmation edits rebuild only the confirmation figures and header totals
                // (false), leaving prices and amounts as entered.
                calculateRow(m, iRow, key, oldValue, false);
                break;
            case "e_confirmamt":
                calculateRow(m, iRow, key, oldValue, false);
                break;
            case "e_cfmpricetax":
                calculateRow(m, iRow, key, oldValue, false);
                break;
            case "e_pricetaxtotal":
            case "e_amount":
                // Total-field edits rebuild the whole row; with ispricetotal set, buildCalculator
                // derives the prices from these totals.
                calculateRow(m, iRow, key, oldValue, true);
                break;
            case "e_ispresent":
                // 是否赠送时，控制折扣方式、折扣率
                boolean curIsPresent = (Boolean) newValue;
                // In total-driven pricing the discount fields are set inside init and the row is
                // recalculated explicitly. The grid is then refreshed to show them. In
                // price-driven pricing the discount fields are set without init.
                boolean isPriceTotal = (Boolean) this.getModel().getValue("ispricetotal");
                BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", iRow);
                if (isPriceTotal) {
                    this.getModel().beginInit();
                    if (curIsPresent && BigDecimal.ZERO.compareTo(unitPrice) != 0) {
                        m.setValue("e_discountmode", "PERCENT", iRow);
                        m.setValue("e_discountrate", new BigDecimal(100), iRow);
                    } else {
                        m.setValue("e_discountmode", "NULL", iRow);
                        this.getModel().setValue("e_discountrate", BigDecimal.ZERO, iRow);
                        this.getModel().setValue("e_discountamount", BigDecimal.ZERO, iRow);
                    }
                    this.getModel().endInit();
                    //触发重新计算
                    calculateRow(m, iRow, key, oldValue, true);

                    // 刷新分录显示联动修改的折扣字段值
                    this.getView().updateView("entry");
                } else {
                    if (curIsPresent && BigDecimal.ZERO.compareTo(unitPrice) != 0) {
                        m.setValue("e_discountmode", "PERCENT", iRow);
                        m.setValue("e_discountrate", new BigDecimal(100), iRow);
                    } else {
                        m.setValue("e_discountmode", "NULL", iRow);
                    }
                }

                // Under the AMOUNT confirm way a gift row's confirmation amount and confirmation
                // price-tax cells are locked, and unlocked again when the gift flag is cleared.
                if (curIsPresent) {
                    if ("AMOUNT".equals(confirmWay)) {
                        this.getView().setEnable(false, iRow, "e_confirmamt");
                        this.getView().setEnable(false, iRow, "e_cfmpricetax");
                    }
                } else if ("AMOUNT".equals(confirmWay)) {
                    this.getView().setEnable(true, iRow, "e_confirmamt");
                    this.getView().setEnable(true, iRow, "e_cfmpricetax");
                }

                break;
            case "confirmway":
                // 根据收入确认方式改变锁定状态
                if ("AMOUNT".equals(confirmWay)) {
                    setConfirmAmtEnable();
                }
                break;
            case "e_corebilltype":
                // The related bill number and entry sequence belong to the previous core bill type
                // and are cleared.
                m.setValue("e_corebillno", null, iRow);// 清空关联单据号码
                m.setValue("e_corebillentryseq", null, iRow);
                break;
            case "biztype":// 业务类型
                // 业务类型改变提醒
                if (!Objects.equals(newValue, oldValue)) {
                    DynamicObject oldBizType = (DynamicObject) oldValue;

                    String type = (String) m.getValue("asstacttype");
                    String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？", "RevCfmBillEdit_7", "fi-ar-formplugin", new Object[0]);
                    // For a supplier that fails the VMI check the prompt also warns that the
                    // account party will be cleared, matching what confirmCallBack does.
                    if ("bd_supplier".equals(type)) {
                        DynamicObject supplier = (DynamicObject) m.getValue("asstact");
                        boolean isVmi = isVmi((DynamicObject) newValue, supplier);
                        if (!isVmi) {
                            message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？", "RevCfmBillEdit_11", "fi-ar-formplugin",
                                    new Object[0]);
                        }
                    }

                    // The previous business type id is kept in the page cache, or "0" when there
                    // was none, so a Cancel in confirmCallBack can restore it.
                    getPageCache().put("OLDBIZTYPEID", String.valueOf(oldValue == null ? 0 : oldBizType.getPkValue()));
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                }
                break;
            case "bizdate":
                if (newValue == null) {
                    // A cleared business date is restored. Otherwise the book date and its allowed
                    // range follow the new business date.
                    FormServiceHelper.recoverOldValue(this.getView(), "bizdate", oldValue);
                    return;
                }
                // 单据日期改变时重新设置日期区间
                BookDateHelper.setBookDateAndRange(this.getView(), true);
                break;
            case "payproperty":
                String billsrctype = (String) m.getValue("billsrctype");
                if (!BillSrcTypeEnum.VERIFY.getValue().equals(billsrctype)){

                    DynamicObject payproperty = (DynamicObject) newValue;
                    DynamicObject oldpayproperty = (DynamicObject) oldValue;

                    // The confirm way goes back to RATE when either payment property is empty or
                    // their isbasedonamt flags differ. Rate is the only way the rebuilt combo
                    // always offers.
                    if (ObjectUtils.isEmpty(payproperty) || ObjectUtils.isEmpty(oldpayproperty)) {
                        m.setValue("confirmway", "RATE");
                    } else if (payproperty.getBoolean("isbasedonamt") != oldpayproperty.getBoolean("isbasedonamt")) {
                        m.setValue("confirmway", "RATE");
                    }
                    FormServiceHelper.paypropertyChanged(m, "entry", "e_quantity");
                    setConfirmwayComboItem(payproperty);
                }
                break;
            case "asstact":
                String asstactType = (String) m.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) m.getValue("asstact");
                // Clearing the account party also clears the payment customer and every row's
                // invoice and delivery customers.
                if (ObjectUtils.isEmpty(asstact)) {
                    clearAssLinkcustomer();
                    return;
                }
                // 带到明细行中
                if ("bd_customer".equals(asstactType)) {
                    // The customer map is refreshed here, and its invoice and delivery customer
                    // ids are copied to every existing entry row.
                    customersMap = FinArBillHelper.setCustomersToViewCash(getModel(), getPageCache());

                    if (customersMap != null && customersMap.size() > 0) {
                        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
                        if (entrys != null && entrys.size() > 0) {
                            for (int i = 0; i < entrys.size(); i++) {
                                getModel().setValue("e_invoicecustomerid", customersMap.get("invoiceCustomerId"), i);
                                getModel().setValue("e_delivercustomerid", customersMap.get("deliverCustomerId"), i);
                            }
                        }
                    }
                }
                break;
            case "asstacttype":
                // Changing the account type updates the caption and clears customer links that
                // belonged to the previous party.
                setAsstactCaption();
                clearAssLinkcustomer();
                break;
            default:
                break;
        }
    }

    private void clearAssLinkcustomer() {
        getModel().setValue("paymentcustomerid", null);
        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                getModel().setValue("e_invoicecustomerid", null, i);
                getModel().setValue("e_delivercustomerid", null, i);
            }
        }
    }

    /*
     * 业务类型领域为"6"且供应商未启用VMI时返回false，其他返回true
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {
        boolean isMatch = true;
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
            return isMatch;
        } else {
            String domain = bizType.getString("domain");
            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
                        new QFilter[] { new QFilter("id", "=", asstact.getLong("id")) });
            boolean enableVmi = supplier.getBoolean("enablevmi");
            if (!enableVmi && "6".equals(domain)) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int i = e.getRowIndex();

        IDataModel m = this.getModel();
        if ("e_quantity".equals(key)) {
            String discountMode = (String) this.getModel().getValue("e_discountmode", i);
            // A fixed-total discount needs a nonzero quantity, because the discount amount is
            // spread over it.
            if ("TOTAL".equals(discountMode) && (value == null || BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0)) {
                this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为固定折扣额，数量不能为空。", "RevCfmBillEdit_9", "fi-ar-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView("e_quantity", i);
            }

            DynamicObject curPayproperty = (DynamicObject) m.getValue("payproperty");
            // For amount-basis payment properties the quantity must be exactly 1 or -1; for
            // example, 2 and 0.5 are rejected. Both quantity checks can fire for the same value.
            if (curPayproperty != null && curPayproperty.getBoolean("isbasedonamt") && (value == null || new BigDecimal(value.toString()).abs().compareTo(BigDecimal.ONE) != 0)) {
                Object oldValue = m.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1。", "RevCfmBillEdit_5", "fi-ar-formplugin", new Object[0]));
            }
        } else if ("e_discountmode".equals(key)) {
            BigDecimal quantity = (BigDecimal) this.getModel().getValue("e_quantity", i);
            // Choosing a fixed-total discount is refused while the row quantity is zero.
            if ("TOTAL".equals(value) && BigDecimal.ZERO.compareTo(quantity) == 0) {
                e.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写数量。", "RevCfmBillEdit_8", "fi-ar-formplugin", new Object[0]));
            }
        } else if ("confirmrate".equals(key)) {
            DynamicObject billtype = (DynamicObject) getModel().getValue("billtype");
            // Bills of the borrowar type skip the range check on the header rate.
            if ("ar_revcfmbill_borrowar_BT_S".equals(billtype.getString("number"))) {
                return;
            }
            // An empty value counts as 0. Accepted values lie between -100 and 100 inclusive, so
            // -120 or 101 is rolled back.
            BigDecimal confirmrate = EmptyUtils.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            if (confirmrate.abs().compareTo(new BigDecimal(100)) > 0) {
                // 小于-100或大于100
                Object oldValue = m.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "confirmrate", oldValue);
                e.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("表头的收入确认比例(%)必须大于等于-100并且小于等于100。", "RevCfmBillEdit_21",
                                "fi-ar-formplugin", new Object[0]));
            }
        } else if ("e_confirmqty".equals(key)) {
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            BigDecimal e_quantity = (BigDecimal) this.getModel().getValue("e_quantity", i);
            BigDecimal confirmqty = new BigDecimal(value.toString());
            // The same rule applies to the bulk-copy check: same sign as the row quantity and no
            // larger in absolute value. For example, with quantity -5, -3 is accepted and 3 or -6
            // is rejected.
            if (e_quantity.multiply(confirmqty).compareTo(BigDecimal.ZERO) < 0 || e_quantity.abs().compareTo(confirmqty.abs()) < 0) {
                Object oldValue = m.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_confirmqty", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("明细行的确认数量须与数量方向一致且不能超过数量。", "RevCfmBillEdit_14", "fi-ar-formplugin", new Object[0]));
            }
        } else if ("e_confirmamt".equals(key)) {
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            BigDecimal amount = (BigDecimal) this.getModel().getValue("e_amount", i);
            BigDecimal confirmamt = new BigDecimal(value.toString());
            // The confirmation amount must have the same sign as the row amount and may not exceed
            // it in absolute value.
            if (amount.multiply(confirmamt).compareTo(BigDecimal.ZERO) < 0 || amount.abs().compareTo(confirmamt.abs()) < 0) {
                Object oldValue = m.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_confirmamt", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("明细行的确认金额须与金额方向一致且不能超过金额。", "RevCfmBillEdit_19", "fi-ar-formplugin", new Object[0]));
            }
        } else if ("e_cfmpricetax".equals(key)) {
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            BigDecimal pricetaxtotal = (BigDecimal) this.getModel().getValue("e_pricetaxtotal", i);
            BigDecimal cfmpricetax = new BigDecimal(value.toString());
            // The confirmation price-tax total follows the same sign and magnitude rule against
            // the row price-tax total.
            if (pricetaxtotal.multiply(cfmpricetax).compareTo(BigDecimal.ZERO) < 0
                    || pricetaxtotal.abs().compareTo(cfmpricetax.abs()) < 0) {
                Object oldValue = m.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_cfmpricetax", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("明细行的确认价税合计须与价税合计方向一致且不能超过价税合计。", "RevCfmBillEdit_20",
                                "fi-ar-formplugin", new Object[0]));
            }
        } else if ("confirmway".equals(key)) {
            DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
            // The confirm way cannot be chosen before a payment property exists, because the
            // allowed ways depend on it.
            if (ObjectUtils.isEmpty(payproperty)) {
                Object oldValue = m.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "confirmway", oldValue);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入款项性质。", "RevCfmBillEdit_13", "fi-ar-formplugin", new Object[0]));
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String key = args.getOperateKey();
        if ("newentry".equals(key)) {
            // The new last row takes the header rate, and its unverified and confirmation
            // quantities become quantity*rate/100. For example, quantity 10 at rate 60 gives 6.
            // e_quantity is read without a row index, so the grid's current row supplies it.
            BigDecimal confirmRate = (BigDecimal) this.getModel().getValue("confirmrate");
            int entryRowCount = this.getModel().getEntryRowCount("entry");
            BigDecimal quantity = (BigDecimal) this.getModel().getValue("e_quantity");
            this.getModel().setValue("e_confirmrate", confirmRate, entryRowCount - 1);
            this.getModel().setValue("e_unverifyqty", quantity.multiply(confirmRate).divide(BigDecimal.valueOf(100)), entryRowCount - 1);
            this.getModel().beginInit();
            // The confirmation quantity is written inside init so the e_confirmqty case does not
            // recalculate the row.
            this.getModel().setValue("e_confirmqty", quantity.multiply(confirmRate).divide(BigDecimal.valueOf(100)), entryRowCount - 1);
            this.getModel().endInit();
        }
        if ("getinventorycost".equals(args.getOperateKey())) {
            this.getView().updateView();
        }
        if (Objects.equals(key, "unaudit") || Objects.equals(key, "audit")) {
            // After a successful audit or unaudit, the copy marker is dropped from the show
            // parameters before the refresh reloads the bill.
            if (operationResult != null && operationResult.isSuccess()) {
                // 删除复制单的参数
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().invokeOperation("refresh");
            }
        }

        if ("unsubmit".equals(key)) {
            this.getView().setEnable(true, "bar_submit");
        }
        if ("submit".equals(key)) {
            this.getView().invokeOperation("refresh");
        }

        if ("save".equals(key)) {
            // 保存单据后重新设置确认金额列的锁定控制
            this.setConfirmAmtEnable();
            // A written-off bill that saved successfully and now has status "C" is refreshed to
            // reload its stored state.
            boolean iswrittenoff = (boolean) this.getModel().getValue("iswrittenoff");
            if (iswrittenoff) {
                if (operationResult != null && operationResult.isSuccess()) {
                    if ("C".equals(this.getModel().getValue("billstatus"))) {
                        this.getView().invokeOperation("refresh");
                    }
                }
            }
        }
    }

    /**
     * 复制后触发
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            this.init = new InitHelper(org.getLong("id"), "ar_init");
            // 设置本位币
            this.getModel().setValue("basecurrency", this.init.getStandardCurrency().getPkValue());
        }
        // 设置账簿日期及限制
        BookDateHelper.setBookDateAndRange(getView(), true);
        calculateAllRow(getModel(), true);
        getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        // The control key is lowercased before comparison, so the core-bill-number link is matched
        // whatever its case.
        String key = c.getKey().toLowerCase();
        if ("e_corebillno".equals(key)) {
            this.corebillShowF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 选单;
        if ("coreBill".equals(actionId)) {
            // 关联单据;
            ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
        }

        if ("getinventorycost".equals(actionId)) {
            if (returnData != null) {
                OperateOption option = OperateOption.create();
                // 标记来源
                option.setVariableValue("fromBack", "false");
                this.getView().invokeOperation("getinventorycost", option);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("biztype".equals(messageBoxClosedEvent.getCallBackId())) {
            // On Yes, a supplier that fails the VMI check is cleared. Entries are then replaced by
            // one empty row and all totals are rebuilt from the rows.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String type = (String) this.getModel().getValue("asstacttype");
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
                    boolean isVmi = isVmi(bizType, supplier);
                    if (!isVmi){
                        getModel().setValue("asstact", null);
                    }
                }
                clearEntry();
                calculateAllRow(this.getModel(), true);
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                String biztypeId = getPageCache().get("OLDBIZTYPEID");
                if (StringUtils.isNotEmpty(biztypeId)) {
                    // On Cancel the previous business type id is written back inside init so
                    // propertyChanged does not prompt again.
                    this.getModel().beginInit();
                    this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    this.getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            getPageCache().remove("OLDBIZTYPEID");
        }
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            // The ignoreCheck flag makes the next beforeDoOperation skip the operate check once.
            // The operation is then invoked and logged as non-standard.
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ar_revcfmbill", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    private void clearEntry() {
        // Deletes every entry row and adds a single new one, so the bill never stays without rows
        // after a business type change.
        this.getModel().deleteEntryData("entry");
        // 业务类型变更，自动新增一行
        this.getModel().createNewEntryRow("entry");
    }

    private void corebillShowF7() {
        // Uses the core bill type of the grid's current row to decide which lookup to open.
        int currrow = getModel().getEntryCurrentRowIndex("entry");
        String coreBillType = (String) this.getModel().getValue("e_corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getPluginName());
    }

    /*
     * 明细行金额基本变化重新计算分录数据
     */
    private void calculateAllRow(IDataModel m, boolean isCalculatorAmtField) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal confirmAmt = BigDecimal.ZERO;
        BigDecimal confirmLocAmt = BigDecimal.ZERO;

        int entryRowCount = m.getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            PriceLocalCalculator localCalculator = buildCalculator(m, i);
            setRowValue(m, i, isCalculatorAmtField, localCalculator);

            amount = amount.add((BigDecimal) m.getValue("e_amount", i));
            localAmt = localAmt.add((BigDecimal) m.getValue("e_localamt", i));
            tax = tax.add((BigDecimal) m.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));
            pricetaxtotal = pricetaxtotal.add((BigDecimal) m.getValue("e_pricetaxtotal", i));
            pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) m.getValue("e_pricetaxtotalbase", i));
            confirmAmt = confirmAmt.add((BigDecimal) m.getValue("e_confirmamt", i));
            confirmLocAmt = confirmLocAmt.add((BigDecimal) m.getValue("e_confirmlocamt", i));

        }
        m.setValue("amount", amount);
        m.setValue("localamt", localAmt);
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("pricetaxtotal", pricetaxtotal);
        m.setValue("pricetaxtotalbase", pricetaxtotalbase);
        m.setValue("confirmamt", confirmAmt);
        m.setValue("confirmlocamt", confirmLocAmt);
        m.setValue("unverifyamt", confirmAmt);

        if (entryRowCount == 0) {
            m.setValue("confirmrate", BigDecimal.ZERO);
        }
    }

    /**
     * 明细行金额变化重新计算分录数据
     */
    private void calculateRow(IDataModel m, int index, String changeKey, Object oldValue, boolean isCalculatorAmtField) {
        // 旧的分录行的值
        BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_localamt", index);
        BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryConfirmAmt = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_confirmamt", index);
        BigDecimal oldEntryConfirmLocAmt = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_confirmlocamt", index);

        // For the changed field itself the model already holds the new value, so the old one must
        // come from the change event.
        if ("e_amount".equals(changeKey)) {
            oldEntryAmount = (BigDecimal) oldValue;
        }
        if ("e_pricetaxtotal".equals(changeKey)) {
            oldEntryPriceTaxTotal = (BigDecimal) oldValue;
        }
        if ("e_confirmamt".equals(changeKey)) {
            oldEntryConfirmAmt = (BigDecimal) oldValue;
        }
        PriceLocalCalculator localCalculator = buildCalculator(m, index, changeKey);
        setRowValue(m, index, isCalculatorAmtField, localCalculator);

        BigDecimal amount = ((BigDecimal) m.getValue("amount")).subtract(oldEntryAmount).add((BigDecimal) m.getValue("e_amount", index));
        m.setValue("amount", amount);
        m.setValue("localamt", ((BigDecimal) m.getValue("localamt")).subtract(oldEntryAmountLocal).add((BigDecimal) m.getValue("e_localamt", index)));
        m.setValue("tax", ((BigDecimal) m.getValue("tax")).subtract(oldEntryTax).add((BigDecimal) m.getValue("e_tax", index)));
        m.setValue("taxlocamt", ((BigDecimal) m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add((BigDecimal) m.getValue("e_taxlocalamt", index)));
        m.setValue("pricetaxtotal", ((BigDecimal) m.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal).add((BigDecimal) m.getValue("e_pricetaxtotal", index)));
        m.setValue("pricetaxtotalbase", ((BigDecimal) m.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal).add((BigDecimal) m.getValue("e_pricetaxtotalbase", index)));
        BigDecimal confirmamt = ((BigDecimal) m.getValue("confirmamt")).subtract(oldEntryConfirmAmt).add((BigDecimal) m.getValue("e_confirmamt", index));
        m.setValue("confirmamt", confirmamt);
        m.setValue("confirmlocamt", ((BigDecimal) m.getValue("confirmlocamt")).subtract(oldEntryConfirmLocAmt).add((BigDecimal) m.getValue("e_confirmlocamt", index)));
        m.setValue("unverifyamt", confirmamt);

        String confirmWay = (String) m.getValue("confirmway");
        if ("AMOUNT".equals(confirmWay) || "QUANTITY".equals(confirmWay)) {
            BigDecimal confirmRate;

            // The rate is confirmation amount*100/amount at two decimals with HALF_UP; for
            // example, 250 of 1000 gives 25.00. A zero amount gives 100 so the division cannot
            // fail. Under RATE the header rate is left untouched.
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                confirmRate = confirmamt.multiply(BigDecimal.valueOf(100)).divide(amount, 2, 4);
            } else {
                confirmRate = BigDecimal.valueOf(100);
            }
            m.beginInit();
            m.setValue("confirmrate", confirmRate);
            m.endInit();
            this.getView().updateView("confirmrate");
        }
    }


    /**
     * Passing a null change key means the gift-flag branch in the full overload is never taken.
     */
    private PriceLocalCalculator buildCalculator(IDataModel m, int index) {
        return buildCalculator(m, index, null);
    }

    /**
     * Picks a calculator from the row's inputs. A gift-flag change always uses the unit-price
     * calculators. Otherwise tax-inclusive bills use the price-tax total or the tax unit price,
     * and tax-exclusive bills use the amount or the unit price. Total-based calculators apply only
     * when ispricetotal is set and the row is not a gift. The result is calculated before it is
     * returned.
     */
    private PriceLocalCalculator buildCalculator(IDataModel m, int index, String changeKey) {
        boolean includeTax = (boolean) m.getValue("isincludetax");
        boolean isPriceTotal = (boolean) m.getValue("ispricetotal");
        BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
        String discountMode = (String) m.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
        BigDecimal exchangeRate = (BigDecimal) m.getValue("exchangerate");
        BigDecimal discountAmt = (BigDecimal) m.getValue("e_discountamount", index);

        boolean ispresent = (Boolean) m.getValue("e_ispresent", index);
        //调整金额
        boolean existProperty = EntityMetadataUtils.isExistProperty(m.getDataEntity(), "adjustamount");
        BigDecimal adjustamount = BigDecimal.ZERO;
        // Adjustment amounts are read from the row only when the data entity has the adjustamount
        // property; otherwise zero is passed to the calculator.
        if (existProperty) {
            adjustamount = (BigDecimal) m.getValue("e_adjustamount", index);
        }

        // The settlement currency's amount precision is used, with a default of 2 decimals when no
        // currency is set.
        int precision = 2;// 金额精度,结算币精度
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        // 本位币精度
        int localPrecision = getLocalPrecision();
        AbstractPriceCalculator calculator = null;
        if ("e_ispresent".equals(changeKey)) {
            // 是否赠送改变时，重新计算
            if (includeTax) {
                BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
                calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode,
                        discountRate, precision, adjustamount, discountAmt);
            } else {
                BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
                calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode,
                        discountRate, precision, adjustamount, discountAmt);
            }

        } else if (includeTax) {
            if (isPriceTotal && !ispresent) {
                BigDecimal recamount = (BigDecimal) m.getValue("e_pricetaxtotal", index);
                calculator = new PriceTaxTotalCalculator(qty, recamount, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
            } else {
                BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
                calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode,
                        discountRate, precision, adjustamount, discountAmt);
            }
        } else {
            if (isPriceTotal && !ispresent) {
                BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
                calculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode,
                        discountRate, precision, adjustamount, discountAmt);
            } else {
                BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
                calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode,
                        discountRate, precision, adjustamount, discountAmt);
            }
        }
        // 汇率为0时不按除法折算本位币，避免除零
        String quotation = (String) m.getValue("quotation");
        // With quotation "1" local amounts come from dividing by the rate, so a zero rate switches
        // to multiplication ("0"), which yields zero local amounts.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator,
                exchangeRate, localPrecision, quotation);
        localCalculator.calculate();
        return localCalculator;
    }

    /**
     * Writes the calculator results into the row when isCalculatorAmtField is true, then always
     * rebuilds the row's confirmation, unverified and received fields from the current row values
     * under the header confirm way.
     */
    private void setRowValue(IDataModel m, int index, boolean isCalculatorAmtField, PriceLocalCalculator localCalculator) {
        if (isCalculatorAmtField) {
            //同步给前端界面修改的值，但不触发事件
            m.beginInit();
            m.setValue("e_unitprice", localCalculator.getUnitprice(), index);
            m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
            m.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
            m.setValue("e_amount", localCalculator.getAmount(), index);
            m.setValue("e_pricetaxtotal", localCalculator.getPricetaxtotal(), index);
            m.endInit();
            this.getView().updateView("e_unitprice", index);
            this.getView().updateView("e_taxunitprice", index);
            this.getView().updateView("e_amount", index);
            this.getView().updateView("e_pricetaxtotal", index);
            this.getView().updateView("e_discountamount", index);
            m.setValue("e_tax", localCalculator.getTax(), index);
            m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
            m.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);
            m.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
            m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);
            m.setValue("e_localamt", localCalculator.getAmountlocal(), index);
        }
        // 重新计算收入确认字段
        BigDecimal rate = (BigDecimal) this.getModel().getValue("exchangerate");
        
        String quotation = (String) this.getModel().getValue("quotation");
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        String confirmWay = (String) m.getValue("confirmway");
        DynamicObject payproperty = (DynamicObject) m.getValue("payproperty");
        boolean isBaseonAmt = payproperty != null && payproperty.getBoolean("isbasedonamt");

        int precision = this.getPrecision();
        BigDecimal quantity;

        BigDecimal amount;
        BigDecimal pricetaxtotal;
        BigDecimal actunitprice;
        BigDecimal acttaxunitprice;

        BigDecimal confirmPriceTaxTotal;
        BigDecimal confirmTax;
        BigDecimal confirmAmt;
        BigDecimal confirmLocPriceTaxTotal;
        BigDecimal confirmLocTax;
        BigDecimal confirmLocAmt;
        BigDecimal confirmRate;
        BigDecimal confirmQty;

        quantity = (BigDecimal) m.getValue("e_quantity", index);
        amount = (BigDecimal) m.getValue("e_amount", index);

        pricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
        actunitprice = (BigDecimal) m.getValue("e_actunitprice", index);
        acttaxunitprice = (BigDecimal) m.getValue("e_acttaxunitprice", index);

        boolean includeTax = (boolean) m.getValue("isincludetax");
        // The tax rate is stored as a percentage, so 13 becomes 0.13 for the formulas below.
        BigDecimal taxrate = ((BigDecimal) m.getValue("e_taxrate", index)).divide(new BigDecimal("100"));

        // 本位币精度
        int localCurrencyPrecison = this.getLocalPrecision();
        // AMOUNT: the user's confirmation value drives the figures. When its sign differs from the
        // row total or it is larger in absolute value, it is replaced by the full total. A zero
        // confirmation on a nonzero row has a different signum and therefore also becomes the full
        // total.
        if ("AMOUNT".equals(confirmWay)) {
            boolean isPresent = (boolean) this.getModel().getValue("e_ispresent", index);
            if (includeTax) {
                confirmPriceTaxTotal = (BigDecimal) m.getValue("e_cfmpricetax", index);
                if (pricetaxtotal.signum() != confirmPriceTaxTotal.signum() || confirmPriceTaxTotal.abs().compareTo(pricetaxtotal.abs()) > 0) {
                    confirmPriceTaxTotal = pricetaxtotal;
                }
                // Tax is taken out of a tax-inclusive total as total*r/(1+r). For example, 113 at
                // 13% gives tax 13.00 and amount 100.00.
                confirmTax = confirmPriceTaxTotal.multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal, quotation, rate, localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecison);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);
            } else {
                confirmAmt = (BigDecimal) m.getValue("e_confirmamt", index);
                // 收入确认金额控制：超过的金额以总金额为准
                if (amount.signum() != confirmAmt.signum() || confirmAmt.abs().compareTo(amount.abs()) > 0) {
                    confirmAmt = amount;
                }
                // Tax-exclusive: tax is amount*r, so 100 at 13% gives tax 13.00 and a total of
                // 113.00.
                confirmTax = confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt, quotation, rate, localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecison);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
            // Gift rows and zero-amount rows get a rate of 100. Other rows get
            // confirmation*100/amount with HALF_UP at two decimals; for example, 40 of 160 gives
            // 25.00.
            if (isPresent) {
                confirmRate = BigDecimal.valueOf(100);
            } else if (amount.compareTo(BigDecimal.ZERO) == 0) {
                confirmRate = new BigDecimal(100);
            } else {
                confirmRate = (confirmAmt.multiply(BigDecimal.valueOf(100))).divide(amount, 2, 4);
            }
            // The confirmation quantity follows the rate, for example 8*25/100 = 2. For
            // amount-basis payment properties the whole quantity is confirmed instead.
            confirmQty = quantity.multiply(confirmRate).divide(BigDecimal.valueOf(100));
            if (isBaseonAmt) {
                confirmQty = quantity;
            }
        } else if ("QUANTITY".equals(confirmWay)) {

            confirmQty = (BigDecimal) m.getValue("e_confirmqty", index);
            // 收入确认数量控制：超过的数量以总数量为准
            if (quantity.signum() != confirmQty.signum() || confirmQty.abs().compareTo(quantity.abs()) > 0) {
                confirmQty = quantity;
            }
            // A zero row quantity gives rate 100 and a zero confirmation quantity, so the money
            // figures come out as zero too.
            if (quantity.compareTo(BigDecimal.ZERO) == 0) {
                confirmRate = new BigDecimal(100);
                confirmQty = BigDecimal.ZERO;
            } else {
                confirmRate = (confirmQty.multiply(BigDecimal.valueOf(100))).divide(quantity, 2, 4);
            }
            if (includeTax) {
                confirmPriceTaxTotal = confirmQty.multiply(acttaxunitprice).setScale(precision, RoundingMode.HALF_UP);
                confirmTax = confirmPriceTaxTotal.multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal, quotation, rate, localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecison);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);
            } else {
                confirmAmt = confirmQty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP);
                confirmTax = confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);

                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt, quotation, rate, localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecison);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
        } else {
            // 按比例确认
            confirmRate = (BigDecimal) m.getValue("confirmrate");
            BigDecimal cfmRate = confirmRate.divide(new BigDecimal("100"));
            DynamicObject measureUnit = (DynamicObject) m.getValue("e_measureunit", index);

            confirmQty = isBaseonAmt ? quantity : quantity.multiply(cfmRate).setScale(UnitConvertHelper.getPrecision(measureUnit), UnitConvertHelper.getPrecisionType(measureUnit));
            if (includeTax) {
                // 金额基准或计价数量为0，则按比例计算确认价税合计
                if (isBaseonAmt || quantity.compareTo(BigDecimal.ZERO) == 0) {
                    confirmPriceTaxTotal = pricetaxtotal.multiply(cfmRate).setScale(precision, RoundingMode.HALF_UP);
                } else {
                    confirmPriceTaxTotal = confirmQty.multiply(acttaxunitprice).setScale(precision, RoundingMode.HALF_UP);
                }
                confirmTax = confirmPriceTaxTotal.multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal, quotation, rate, localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecison);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);
            } else {
                // 金额基准或计价数量为0，则按比例计算确认金额
                if (isBaseonAmt || quantity.compareTo(BigDecimal.ZERO) == 0) {
                    confirmAmt = amount.multiply(cfmRate).setScale(precision, RoundingMode.HALF_UP);
                } else {
                    confirmAmt = confirmQty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP);
                }
                confirmTax = confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt, quotation, rate, localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecison);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
        }

        //同步给前端界面修改的值，但不触发事件
        m.beginInit();
        m.setValue("e_confirmqty", confirmQty, index);
        m.setValue("e_confirmrate", confirmRate, index);
        m.setValue("e_confirmamt", confirmAmt, index);
        m.setValue("e_cfmpricetax", confirmPriceTaxTotal, index);
        m.endInit();
        this.getView().updateView("e_confirmrate", index);
        this.getView().updateView("e_confirmamt", index);
        this.getView().updateView("e_confirmqty", index);
        this.getView().updateView("e_cfmpricetax", index);

        // These derived confirmation and unverified fields are written outside init, after the
        // editable confirmation fields were shown.
        m.setValue("e_confirmtax", confirmTax, index);
        m.setValue("e_confirmlocamt", confirmLocAmt, index);
        m.setValue("e_confirmloctax", confirmLocTax, index);
        m.setValue("e_cfmpricetaxbase", confirmLocPriceTaxTotal, index);
        // 未核销信息与本次确认同步
        m.setValue("e_unverifyamt", confirmAmt, index);
        m.setValue("e_unverifyqty", confirmQty, index);

        DynamicObject baseunit = (DynamicObject) m.getValue("e_baseunitid", index);
        BigDecimal unitcoefficient = (BigDecimal) m.getValue("e_unitcoefficient", index);

        // The base-unit confirmation quantity comes from the row's unit coefficient and base unit.
        BigDecimal confirmBaseQty = UnitConvertHelper.getBaseunitqty(confirmQty, unitcoefficient, baseunit);
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        // Bills sourced from ar_finarbill count the whole confirmation as already received. All
        // other bills count it as unreceived, with received quantities and amount at zero.
        if ("ar_finarbill".equals(sourceBillType)) {//来源于应收单
            m.setValue("e_unrecqty", BigDecimal.ZERO, index);
            m.setValue("e_unrecbaseqty", BigDecimal.ZERO, index);
            m.setValue("e_recqty", confirmQty, index);
            m.setValue("e_recbaseqty", confirmBaseQty, index);
            m.setValue("e_unrecamt", BigDecimal.ZERO, index);
            m.setValue("e_recamt", confirmAmt, index);
        } else {
            m.setValue("e_unrecqty", confirmQty, index);
            m.setValue("e_unrecbaseqty", confirmBaseQty, index);
            m.setValue("e_recqty", BigDecimal.ZERO, index);
            m.setValue("e_recbaseqty", BigDecimal.ZERO, index);
            m.setValue("e_unrecamt", confirmAmt, index);
            m.setValue("e_recamt", BigDecimal.ZERO, index);
        }
        m.setValue("e_confirmbaseqty", confirmBaseQty, index);
        m.setValue("e_unverifybaseqty", confirmBaseQty, index);
    }

    /**
     * Does nothing without a measure unit or a material. A missing base unit is taken from the
     * material. The base quantity and the unverified, unreceived and confirmation base quantities
     * are the conversion rate times the matching row quantity; for example, rate 12 and quantity 3
     * give 36.
     */
    private void calculateBaseQty(DynamicObject measureUnit, int iRow) {
        if (measureUnit == null) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject) model.getValue("e_material", iRow);
        if (material == null) {
            return;
        }

        BillModel billModel = BillModelFactory.getModel("ar_revcfmbill");
        DynamicObject baseUnit = (DynamicObject) model.getValue(billModel.E_BASEUNIT, iRow);
        if (baseUnit == null) {
            baseUnit = material.getDynamicObject("baseunit");
            model.setValue(billModel.E_BASEUNIT, material.getLong("baseunit.id"), iRow);
        }

        BigDecimal convertRate = null;
        if (baseUnit != null) {
            long baseUnitID = (long) baseUnit.getPkValue();
            long measureUnitID = (long) measureUnit.getPkValue();
            long materialID = (long) material.getPkValue();
            convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
        }
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", iRow);
        if (convertRate != null) {
            model.setValue("e_unitcoefficient", convertRate, iRow);
            if (quantity != null) {
                model.setValue("e_baseunitqty", convertRate.multiply(quantity), iRow);
                model.setValue("e_unverifybaseqty",
                        convertRate.multiply((BigDecimal) model.getValue("e_unverifyqty", iRow)), iRow);
                model.setValue("e_unrecbaseqty",
                        convertRate.multiply((BigDecimal) model.getValue("e_unverifyqty", iRow)), iRow);
                model.setValue("e_confirmbaseqty",
                        convertRate.multiply((BigDecimal) model.getValue("e_confirmqty", iRow)), iRow);
            }
        }
    }


    /**
     * Rebuilds every row's local amounts from its stored foreign amounts at the current rate, then
     * writes four header local totals from the row sums. Tax-inclusive bills convert the total and
     * the tax and derive the amount as their difference; tax-exclusive bills convert the amount
     * and the tax and add them.
     */
    private void calculateLocAmt() {
        IDataModel m = this.getModel();
        BigDecimal rate = (BigDecimal) this.getModel().getValue("exchangerate");
        
        String quotation = (String) this.getModel().getValue("quotation");
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {//汇率为0时，不按除法折算
            quotation = "0";
        }
        BigDecimal locAmt = BigDecimal.ZERO;
        BigDecimal locTax = BigDecimal.ZERO;
        BigDecimal locPriceTaxTotal = BigDecimal.ZERO;
        BigDecimal confirmLocAmt = BigDecimal.ZERO;

        int count = this.getModel().getEntryRowCount("entry");
        // 本位币精度
        int localCurrencyPrecison = this.getLocalPrecision();

        boolean includeTax = (boolean) m.getValue("isincludetax");
        for (int i = 0; i < count; ++i) {

            DynamicObject row = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_amount = row.getBigDecimal("e_amount");
            BigDecimal e_tax = row.getBigDecimal("e_tax");
            BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_confirmamt = row.getBigDecimal("e_confirmamt");
            BigDecimal e_confirmtax = row.getBigDecimal("e_confirmtax");
            BigDecimal e_cfmpricetax = row.getBigDecimal("e_cfmpricetax");

            BigDecimal e_localamt;  //本位币金额
            BigDecimal e_taxlocalamt;  //本位币税额
            BigDecimal e_pricetaxtotalbase;     //本位币价税合计

            BigDecimal e_cfmpricetaxbase; //本位币确认价税合计
            BigDecimal e_confirmloctax; //本位币确认税额
            BigDecimal e_confirmlocamt; //本位币确认金额

            if (includeTax) {
                e_pricetaxtotalbase = getLocalAmt(e_pricetaxtotal, quotation, rate, localCurrencyPrecison);
                e_taxlocalamt = getLocalAmt(e_tax, quotation, rate, localCurrencyPrecison);
                e_localamt = e_pricetaxtotalbase.subtract(e_taxlocalamt);

                e_cfmpricetaxbase = getLocalAmt(e_cfmpricetax, quotation, rate, localCurrencyPrecison);
                e_confirmloctax = getLocalAmt(e_confirmtax, quotation, rate, localCurrencyPrecison);
                e_confirmlocamt = e_cfmpricetaxbase.subtract(e_confirmloctax);
            } else {
                e_localamt = getLocalAmt(e_amount, quotation, rate, localCurrencyPrecison);
                e_taxlocalamt = getLocalAmt(e_tax, quotation, rate, localCurrencyPrecison);
                e_pricetaxtotalbase = e_localamt.add(e_taxlocalamt);

                e_confirmlocamt = getLocalAmt(e_confirmamt, quotation, rate, localCurrencyPrecison);
                e_confirmloctax = getLocalAmt(e_confirmtax, quotation, rate, localCurrencyPrecison);
                e_cfmpricetaxbase = e_confirmlocamt.add(e_confirmloctax);
            }

            locAmt = locAmt.add(e_localamt);
            locTax = locTax.add(e_taxlocalamt);
            locPriceTaxTotal = locPriceTaxTotal.add(e_pricetaxtotalbase);
            confirmLocAmt = confirmLocAmt.add(e_confirmlocamt);

            m.setValue("e_localamt", e_localamt, i);
            m.setValue("e_taxlocalamt", e_taxlocalamt, i);
            m.setValue("e_pricetaxtotalbase", e_pricetaxtotalbase, i);
            m.setValue("e_confirmlocamt", e_confirmlocamt, i);
            m.setValue("e_confirmloctax", e_confirmloctax, i);
            m.setValue("e_cfmpricetaxbase", e_cfmpricetaxbase, i);

        }

        m.setValue("localamt", locAmt);
        m.setValue("taxlocamt", locTax);
        m.setValue("pricetaxtotalbase", locPriceTaxTotal);
        m.setValue("confirmlocamt", confirmLocAmt);
    }

    /**
     * Amount precision of the settlement currency, or 2 decimals when none is set.
     */
    protected int getPrecision() {
        int precision = 2;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * Amount precision of the base currency, or 2 decimals when none is set; it is used for every
     * local-currency rounding.
     */
    protected int getLocalPrecision() {
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }

    /**
     * An empty material leaves the fields cleared in propertyChanged empty. Otherwise the
     * material's base unit becomes both the base and the measure unit, the base quantity starts
     * equal to the quantity, and the product line is filled when the material has one.
     */
    private void entries_materialChanged(DynamicObject material, int iRow) {
        if (ObjectUtils.isEmpty(material)) {
            return;
        }
        if (!ObjectUtils.isEmpty(material.getDynamicObject("baseunit"))) {
            BillModel billModel = BillModelFactory.getModel("ar_revcfmbill");
            this.getModel().setValue(billModel.E_BASEUNIT, material.getDynamicObject("baseunit").getPkValue(), iRow);
            this.getModel().setValue("e_measureunit", material.getDynamicObject("baseunit").getPkValue(), iRow);
        }
        this.getModel().setValue("e_baseunitqty", this.getModel().getValue("e_quantity", iRow), iRow);

        DynamicObject productline = (DynamicObject) material.getDynamicObject("productline");
        if (productline != null) {
            this.getModel().setValue("e_productline", productline.getPkValue(), iRow);
        }
    }

    private void confirmAmtChangedByAmount(int rowCount, BigDecimal newRowAmount, BigDecimal oldRowAmount) {
        BigDecimal confirmRate = (BigDecimal) this.getModel().getValue("e_confirmrate", rowCount);
        BigDecimal confirmAmt = (newRowAmount.multiply(confirmRate)).divide(new BigDecimal(100));
        this.getModel().setValue("e_confirmamt", confirmAmt, rowCount);
        this.getModel().setValue("e_unverifyamt", confirmAmt, rowCount);
    }

    /**
     * 根据日期参量设置单据日期的限制
     */
    private void setMinBizdate() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        InitHelper init = new InitHelper(org.getLong("id"), "ar_init");
        Date currentDate = init.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = init.getStartDate();
        }
        if (currentDate == null) {
            return;
        }
        DateEdit bizdate = (DateEdit) this.getControl("bizdate");
        bizdate.setMinDate(currentDate);

    }

    /**
     * 收入确认方式为“按金额”时，锁定赠品行的确认金额和确认价税合计
     */
    private void setConfirmAmtEnable() {
        int entryRowCount = this.getModel().getEntryRowCount("entry");
        String confirmWay = (String) this.getModel().getValue("confirmway");
        for (int i = 0; i < entryRowCount; ++i) {
            boolean isPresent = (boolean) this.getModel().getValue("e_ispresent", i);
            if (isPresent && "AMOUNT".equals(confirmWay)) {
                this.getView().setEnable(false, i, "e_confirmamt");
                this.getView().setEnable(false, i, "e_cfmpricetax");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (Objects.equals("copyentryrow", key)) {
            EntryGrid entryGrid = this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            // Row copy works on exactly one selected row. Setting isCopyEntryRow lets afterAddRow
            // and calculateRow treat the new row as not yet counted in the header totals.
            if (selectRows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单行分录复制。", "RevCfmBillEdit_6", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            isCopyEntryRow = true;
        }
        if ("getinventorycost".equals(key)) {
            this.getView().invokeOperation("refresh");
        }

        if ("save".equals(key)) {
            Date srcLatestDate = BookDateHelper.getSrcLatestDate(getModel());
            Date bookDate = (Date) getModel().getValue("bookdate");
            // A book date earlier than the latest date of the source bills is raised to that date
            // before saving.
            if ((srcLatestDate != null) && (bookDate != null) && bookDate.before(srcLatestDate)) {
                getModel().setValue("bookdate", srcLatestDate);
            }
        }
        if ("getinventorycost".equals(key)) {
            // The cost check runs only when the inventoryCostWeakCheck setting is "true", and only
            // for the first run; the re-run from closedCallBack carries fromBack "false".
            String inventoryCostWeakCheck = StdConfig.get("inventoryCostWeakCheck");
            if (!"true".equals(inventoryCostWeakCheck)) {
                return;
            }
            Map<String, String> variables = ((AbstractOperate) args.getSource()).getOption().getVariables();
            String fromBack = variables.get("fromBack");
            if ("false".equals(fromBack)) {
                return;
            }
            boolean voucher = (boolean) getModel().getValue("isvoucher");
            boolean hadWrittenOff = (boolean) getModel().getValue("hadwrittenoff");
            boolean isWrittenOff = (boolean) getModel().getValue("iswrittenoff");
            String verifyStatus = (String) getModel().getValue("verifystatus");
            // Only bills that are verified, not vouchered and not written off are checked. When
            // the bill has no cost record, the operation is cancelled and a confirmation listing
            // three possible reasons is opened.
            if (!voucher && !hadWrittenOff && !isWrittenOff && "verified".equals(verifyStatus)) {
                Long billId = (Long) getModel().getValue("id");
                Map<Long, Boolean> costResult = VerifyServiceHelper
                        .revInventoryCostResult(Collections.singletonList(billId));
                boolean hadCostRecord = costResult.get(billId);
                if (!hadCostRecord) {
                    args.setCancel(true);
                    List<String> reasons = new ArrayList<>(8);
                    reasons.add(String.valueOf(ResManager.loadKDString("1.物料出库的仓库“参与存货核算”关闭；",
                            "RevCfmBillEdit_23", "fi-ar-formplugin", new Object[0])));
                    reasons.add(String.valueOf(ResManager.loadKDString("2.物料出库的仓库“参与存货核算”打开 但是 未进行出库核算；",
                            "RevCfmBillEdit_24", "fi-ar-formplugin", new Object[0])));
                    reasons.add(String.valueOf(ResManager.loadKDString("3.物料出库的仓库“参与存货核算”打开 但是 核算成本记录核销拆单未完成。",
                            "RevCfmBillEdit_25", "fi-ar-formplugin", new Object[0])));
                    OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
                    operationConfirmHelper.openOperateConfirmByActionId(
                            String.valueOf(ResManager.loadKDString("存在获取不到成本的明细行。可能的原因：",
                                    "RevCfmBillEdit_22", "fi-ar-formplugin", new Object[0])), "", reasons, false,
                            key);
                }
            }
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        if (isCopyEntryRow && "entry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                calculateRow(this.getModel(), index, "", BigDecimal.ZERO, true);
            }
        }
        // 普通新增和批量新增，带出客户
        if (!isCopyEntryRow && "entry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                calculateRow(this.getModel(), index, "", BigDecimal.ZERO, true);
            }
            // The customer map is loaded only when it is still empty, so all rows added later
            // reuse the same ids.
            if (customersMap == null || customersMap.size() == 0) {
                customersMap = FinArBillHelper.setCustomersToViewCash(getModel(), getPageCache());
            }
            Object invoiceCustomerId = customersMap.get("invoiceCustomerId");
            Object deliverCustomerId = customersMap.get("deliverCustomerId");
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                // Ids that are empty or equal to the string "0" are not copied into the row.
                if (EmptyUtils.isNotEmpty(invoiceCustomerId) && !"0".equals(invoiceCustomerId)) {
                    getModel().setValue("e_invoicecustomerid", invoiceCustomerId, rowIndex);
                }
                if (EmptyUtils.isNotEmpty(deliverCustomerId) && !"0".equals(deliverCustomerId)) {
                    getModel().setValue("e_delivercustomerid", deliverCustomerId, rowIndex);
                }

            }
        }
    }

    /**
     * Enables and shows toolbar buttons according to the bill status; statuses other than saved,
     * submitted and audited leave the toolbar as it is. Borrowar bills with a source bill also
     * hide the copy button.
     */
    private void fillToolBar() {
        // 根据单据状态设置工具栏按钮
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setEnable(Boolean.TRUE, "bar_submit", "bar_audit");
            this.getView().setEnable(Boolean.FALSE, "bar_unaudit");
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_submitandnew");
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setEnable(Boolean.FALSE, "bar_submit");
            this.getView().setEnable(Boolean.TRUE, "bar_audit");
            this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit");
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, "bar_audit");
            this.getView().setVisible(Boolean.TRUE, "bar_unaudit");
            this.getView().setVisible(Boolean.FALSE, "bar_submit");
            this.getView().setEnable(Boolean.FALSE, "bar_audit");
            this.getView().setEnable(Boolean.TRUE, "bar_unaudit");
        }
        DynamicObject billtype = (DynamicObject) getModel().getValue("billtype");
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        if (EmptyUtils.isNotEmpty(sourceBillType) && "ar_revcfmbill_borrowar_BT_S".equals(billtype.getString("number"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_copy" });
        }
    }

    /**
     * The tax-rate lookup is filtered by the business date read at registration time.
     */
    private void taxratefilter() {
        Date bizdate = (Date) getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = (BasedataEdit) this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate,taxrateF7);
    }

    /**
     * Rate is always offered. Without a payment property, amount and quantity are offered as well.
     * An amount-basis property adds only amount; any other property adds only quantity.
     */
    private void setConfirmwayComboItem(DynamicObject payproperty) {
        ComboEdit billtypeCbo;
        List<ComboItem> newComboItem = new ArrayList<>(3);
        // 确认方式
        billtypeCbo = (ComboEdit) this.getView().getControl("confirmway");
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按比例", "RevCfmBillEdit_16", "fi-ar-formplugin", new Object[0])), "RATE"));

        if (payproperty == null){
            newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按金额", "RevCfmBillEdit_15", "fi-ar-formplugin", new Object[0])), "AMOUNT"));
            newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按数量", "RevCfmBillEdit_4", "fi-ar-formplugin", new Object[0])), "QUANTITY"));

        }else {
            boolean isBaseonAmt = payproperty.getBoolean("isbasedonamt");
            if (isBaseonAmt) {
                newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按金额", "RevCfmBillEdit_15", "fi-ar-formplugin", new Object[0])), "AMOUNT"));
            } else {
                newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按数量", "RevCfmBillEdit_4", "fi-ar-formplugin", new Object[0])), "QUANTITY"));
            }
        }
        billtypeCbo.setComboItems(newComboItem);
    }

    /**
     * Quotation "1" converts to local currency by dividing by the rate; any other value
     * multiplies. For example, 700 at rate 7 gives 100 by division, and 100 at rate 7 gives 700 by
     * multiplication, both rounded HALF_UP to the given precision. Callers replace "1" with "0"
     * when the rate is zero.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }

    }

}
