/*
 * Drives the edit form for receivable invoice notices and for the "other receivable" variant,
 * which is chosen by an OTHER invoice type from the show parameter or the bill. It reacts to form
 * lifecycle events, field changes, button clicks, operations, child-form callbacks and imports. An
 * edit to an entry row usually flows through calculatorEntryAmt, which runs a price calculator and
 * writes back every price, tax, discount and local-currency field of that row. calculateHeadAmt
 * then sums the rows into the header, and setRedInvoice flags a negative total. The init helper is
 * built when a bill is created, copied or first bound, and is reused after that. The page cache
 * carries the previous business type across a confirm dialog, and a flag that skips the
 * pre-operation check once.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.invoice.InvoiceFacade;
import kd.fi.ar.business.invoice.InvoiceSourceAppointor;
import kd.fi.ar.business.invoice.TaxClassMatcher;
import kd.fi.ar.enums.BillStatusEnum;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.formplugin.formservice.Invoice.ArInvoiceBillImportHelper;
import kd.fi.ar.formplugin.formservice.InvoiceBizService;
import kd.fi.ar.formplugin.formservice.InvoiceCardService;
import kd.fi.ar.helper.OrgHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description 开票通知单&其他应收单编辑
 */
public class InvoiceEdit extends ArBaseEdit {

    /**
     * AR initialization settings of the bill's settlement org: standard currency, exchange rate
     * table, and current and start dates. afterCreateNewModel or afterCopyData fills it, and
     * afterBindData builds it if it is still null. When it exists but has no init id,
     * afterBindData returns at once so the missing-init error is not shown a second time.
     */
    private InitHelper init;

    /**
     * Built on first use by getImportHelper, so that it binds to the live view and page cache. The
     * same instance then serves the init, before and after import events.
     */
    private ArInvoiceBillImportHelper importHelper;


    /**
     * Lazy getter: the first import event creates the helper and every later call returns that
     * same instance.
     */
    private ArInvoiceBillImportHelper getImportHelper() {
        if (importHelper == null) {
            importHelper = new ArInvoiceBillImportHelper(getView(), getPageCache());
        }
        return importHelper;
    }
    /**
     * 开票类型作为单据参数，通过invoiceType传递至开票通知单界面
     */
    private static final String INVOICETYPE = "invoiceType";

    /**
     * Page-cache key. bizTypeChanged stores the previous business type under it, so
     * confirmCallBack can restore that value when the user declines to clear the entries.
     */
    private static final String BIZTYPE = "bizType";

    /**
     * Set to true by beforeDoOperation once a copyentryrow operation passes its checks. While it
     * is true, afterAddRow recalculates each row added to the "entry" entry.
     */
    private boolean isCopyEntryRow = false;

    /**
     * Entry field keys that calculateAmt refreshes on the client for each affected row. It does
     * this after recalculating between beginInit and endInit.
     */
    private static final String ENTRY[] = new String[]{"e_unitprice", "e_amount", "e_localamt", "e_taxunitprice",
            "e_tax", "e_discountamount", "e_discountlocalamt", "e_recamount", "e_reclocalamt",
            "e_unverifiedwriteoffamt"};
    /**
     * Header field keys that calculateAmt refreshes after each recalculation, so the totals and
     * the red-invoice flag shown match the model.
     */
    private static final String HEAD[] = new String[]{"recamount", "reclocalamt", "amount", "localamt", "tax",
            "redinvoice"};
    /**
     * Used in propertyChanged to decide whether the current bill status still allows any
     * field-change reaction.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

    /**
     * Wires three selector filters (material version, measure unit, tax rate) and the click
     * listeners that click() dispatches on by key. These are the include-tax toggles, the seller
     * and buyer buttons, and the core bill number.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        filterMaterialVersion();
        addClickListeners("withtax1",
                "withtax2",
                "addseller1",
                "addseller2",
                "changeseller",
                "addbuyer1",
                "addbuyer2",
                "changebuyer");
        addClickListeners("e_corebillno");
        filterMeasureUnit();
        taxratefilter();
    }

    /**
     * 单位过滤，只能过滤出物料相同的数据
     */
    private void filterMeasureUnit() {
        // The helper limits the unit selector on each row to units that belong to that row's
        // e_material.
        BasedataEdit measureUnitEdit = getControl("e_measureunit");
        FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
    }

    private void taxratefilter() {
        // Reads bizdate at the time the listeners are registered, and BaseDataHelper applies it to
        // the header taxrateid selector.
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = (BasedataEdit) this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    /**
     * 物料版本号过滤
     */
    private void filterMaterialVersion() {
        BasedataEdit materialVersionF7 = getControl("e_materialversion");
        // Runs each time the version selector opens, and reads the material of the entry's current
        // row. If that row has no material, no filter is set on the list.
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 物料编码
            int currentRow = getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) getModel().getValue("e_material", currentRow);
            if (!ObjectUtils.isEmpty(material)) {
                long materialId = material.getLong("id");
                // 物料过滤
                QFilter filter = new QFilter("material", "=", materialId);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The save and submit buttons are shown first. afterCreateNewModel hides them again when
        // the org has no AR initialization.
        getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_submitandnew");
        BillShowParameter parameter = (BillShowParameter) getView().getFormShowParameter();
        // Defaults are filled only when the show parameter reports isInitialized().
        if (parameter.isInitialized()) {
            afterCreateNewModel();
        }
    }

    /**
     * Fills defaults for a new bill, in this order: init check, source type, org roles,
     * currencies, apply and business dates, seller info, zero local amount, due-date limit,
     * other-receivable switch and staff config. bizdate is copied from applydate only after
     * applydate is set, and dateChanged reads that copied bizdate.
     */
    private void afterCreateNewModel() {

        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no settlement org nothing is defaulted. afterBindData later shows the "no org"
        // error and hides saving.
        if (org == null) {
            return;
        }
        long orgId = (Long) org.getPkValue();
        init = new InitHelper(orgId, "ar_init");
        // The save, submit and related buttons are hidden when the org has no AR init. init keeps
        // its empty id here, so afterBindData returns early on the same form instead of repeating
        // the check.
        if (ObjectUtils.isEmpty(init.getInitId())) {
            getView().showErrorNotification(ResManager.loadKDString("组织“%s”没有进行初始化设置，请维护。", "InvoiceEdit_0",
                    "fi-ar-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
            getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_submitandnew", "baritemap");
            return;
        }

        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        model.setValue("org", orgId);

        //结算组织是销售组织时，同时作为销售组织
        boolean isPurOrg = org.getBoolean("fissale");
        // When the org carries the fissale flag, it also becomes the sales org. When it carries
        // fisbankroll, it also becomes the receiving org.
        if (isPurOrg) {
            model.setValue("salesorg", orgId);
        }
        //结算组织是资金组织时，同时作为收款组织
        boolean isBankOrg = org.getBoolean("fisbankroll");
        if (isBankOrg) {
            model.setValue("recorg", orgId);
        }

        //本位币、币种、汇率表
        DynamicObject cur = init.getStandardCurrency();
        // currency and basecurrency both start as the init's standard currency, or null when none
        // is configured. setLocalAmt therefore hides the local-amount fields until the user picks
        // a different currency.
        Object pkValue = cur == null ? null : cur.getPkValue();
        getModel().setValue("currency", pkValue);
        getModel().setValue("basecurrency", pkValue);
        getModel().setValue("exratetable", init.getExrateTable().getPkValue());


        // The init's current date falls back to its start date. It becomes the lowest allowed
        // applydate, and the default applydate is whichever is later of that date and today.
        Date currentDate = init.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = init.getStartDate();
        }
        if (currentDate != null) {
            //申请日期
            DateEdit dateEdit = this.getControl("applydate");
            dateEdit.setMinDate(currentDate);
            getModel().setValue("applydate", currentDate.compareTo(new Date()) > 0 ? currentDate : new Date());
        }

        // Seller info is filled from the org only when bos_org has this org id with one of the org
        // patterns given by OrgHelper.
        QFilter[] qFilters = new QFilter[]{new QFilter("orgpattern", "in", OrgHelper.getOrgPattern()),
                new QFilter("id", "=", orgId)};
        if (QueryServiceHelper.exists("bos_org", qFilters)) {
            InvoiceCardService.fillSellerInfo(model, org);
        }
        getModel().setValue("bizdate", getModel().getValue("applydate"));

//        金额默认值为0
        int precision = 2;
        if (cur != null) {
            precision = cur.getInt("amtprecision");
        }
        model.setValue("reclocalamt", BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP));

        //按业务日期控制到期日
        dateChanged(getModel().getValue("bizdate"));

        //其他应收单
        switchOtherInvoice();

        // When the org has a staff configuration, it provides default payer, checker and drawer
        // values.
        InvoiceBizService service = new InvoiceBizService();
        DynamicObject config = service.getStaffCfg(org);
        if (!ObjectUtils.isEmpty(config)) {
            getModel().setValue("payer", config.get("payer"));
            getModel().setValue("checker", config.get("checker"));
            getModel().setValue("drawer", config.get("drawer"));
        }
    }


    /**
     * Prepares a copied bill. bizdate is reset to applydate and basecurrency is refreshed from the
     * org's init. Each row's unverified amount and quantity are reset to the row's full recamount
     * and quantity, so the copy starts fully unverified. The source type is forced to manual.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        model.setValue("bizdate", model.getValue("applydate"));

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            init = new InitHelper(org.getLong("id"), "ar_init");
            model.setValue("basecurrency", init.getStandardCurrency().getPkValue());
        }

        DynamicObjectCollection entrys = model.getEntryEntity("entry");
        for (DynamicObject entry : entrys) {
            entry.set("e_unverifiedwriteoffamt", entry.getBigDecimal("e_recamount"));
            entry.set("e_unverifiedwriteoffqty", entry.getBigDecimal("e_quantity"));
        }
        //开票通知单的单据来源类型必须是手工开票
        getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    /**
     * Runs on every bind of the form: create, open, refresh. It sets the date limits, handles copy
     * and push-down adjustments, and applies field-visibility rules. It then clears the dirty flag
     * for existing bills and recomputes the toolbar.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // afterCreateNewModel already found missing initialization and reported it, so nothing
        // more is bound.
        if (!ObjectUtils.isEmpty(init) && ObjectUtils.isEmpty(init.getInitId())) {
            return;
        }

        DynamicObject org = (DynamicObject) getModel().getValue("org");
//        没有结算组织时提示，并隐藏保存和提交按钮
        if (org == null) {
            getView().showErrorNotification(ResManager
                    .loadKDString("没有有权限的结算组织。", "InvoiceEdit_2", "fi-ar-formplugin", new Object[]{}));
            getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_submitandnew");
            return;
        }

        // For existing bills that are opened, init is created here the first time. A missing init
        // hides saving and submitting, as it does for new bills.
        if (init == null) {
            init = new InitHelper((Long) org.getPkValue(), "ar_init");
            if (ObjectUtils.isEmpty(init.getInitId())) {
                getView().showErrorNotification(ResManager
                        .loadKDString("组织“%s”没有进行初始化设置，请维护。", "InvoiceEdit_0", "fi-ar-formplugin",
                                new Object[]{org.getLocaleString("name").getLocaleValue()}));
                getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_submitandnew");
                return;
            }
        }
        // applydate may not go earlier than the init's current date, or its start date when no
        // current date is set.
        DateEdit applyDateEdit = this.getControl("applydate");
        Date currentDate = init.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = init.getStartDate();
        }
        applyDateEdit.setMinDate(currentDate);
//        到期日最小控制
        if (getModel().getValue("bizdate") != null) {
            Date issueDate = (Date) getModel().getValue("bizdate");
            DateEdit dateEdit = this.getControl("duedate");
            dateEdit.setMinDate(issueDate);
        }
        setLocalAmt();

        // Copies drop the source bill id, so isPushedBill returns false and the buyer callback may
        // overwrite asstact.
        if (isCopy()) {
            getModel().setValue("sourcebillid", null);
        }
        //下推生成时，单价乘数量与金额不符或金额加税额与价税合计不符的分录行重新计算
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        // For bills pushed down from another bill type, a row is recalculated when two conditions
        // hold. First, |price×qty−amount| must exceed 0.01: for example qty 3, price 3.33 and
        // amount 10.00 give 0.01, and that row is kept. Second, amount+tax must differ from
        // recamount: for example 100.00+13.00 against 112.99 recalculates. Source types ar_invoice
        // and ar_finarbill are left untouched.
        if (isBotpNew() && !"ar_invoice".equals(sourceBillType)
                && !"ar_finarbill".equals(sourceBillType)) {
            boolean isRecalculate = false;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            for (int i = 0; i < entryEntity.size(); i++) {
                BigDecimal qty = (BigDecimal) this.getModel().getValue("e_quantity", i);
                BigDecimal price = (BigDecimal) this.getModel().getValue("e_unitprice", i);
                BigDecimal amt = (BigDecimal) this.getModel().getValue("e_amount", i);
                BigDecimal tax = (BigDecimal) this.getModel().getValue("e_tax", i);
                BigDecimal recamt = (BigDecimal) this.getModel().getValue("e_recamount", i);
                boolean isNotAllowed = price.multiply(qty).subtract(amt).abs().compareTo(new BigDecimal("0.01")) > 0;
                boolean isPartPush = amt.add(tax).compareTo(recamt) != 0;
                if (isNotAllowed || isPartPush) {
                    isRecalculate = true;
                    // true is passed so the price-tax total calculator treats the row as a
                    // push-down row.
                    calculatorEntryAmt(this.getModel(), i, true);
                }
            }
            if (isRecalculate) {
                // Header totals are re-summed only when at least one row was recalculated.
                calculateHeadAmt();
            }
            //处理下推过程中开票金额是负数的问题
            this.setRedInvoice();
        }

        PrecisionHelper.setDiscountRatePrecision(this.getView());

        InvoiceCardService.setBuyerLabel(this);
        InvoiceCardService.setSellerLabel(this);


        //业务类型控制分录字段显隐
        String bizType = (String) getModel().getValue("biztype");
        setEntryFieldState(bizType);

        // Tax class is required on rows unless the bill is the other-receivable type.
        BasedataEdit control = (BasedataEdit) getView().getControl("e_taxclass");
        boolean isOther = isOtrType();
        control.setMustInput(!isOther);

        //设置脏数据标识
        String status = ((BillView) e.getSource()).getFormShowParameter().getStatus().name();
        // For any status other than ADDNEW, the values written during binding should not mark the
        // bill as modified, so the dirty flag is reset.
        if (!"ADDNEW".equals(status)) {
            this.getModel().setDataChanged(false);
        }

        //其他应收单
        switchOtherInvoice();

        // 根据单据状态控制工具栏的显隐性
        fillToolBar();

        fillToolBarByInvoice();

        //根据AppId控制按钮显隐
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());

    }

    /**
     * @Description 其他应收单：固定业务类型与开票类型，调整字段必录与显隐；
     * 否则按配置过滤开票类型下拉项
     */
    private void switchOtherInvoice() {
        // For the other-receivable type, the business type is set to EXP and the invoice type to
        // OTHER. Those writes reach propertyChanged. The biztype branch shows no clear-entry
        // confirm because isOtrType is already true, and the invoicetype branch fills
        // invoicetypef7.
        if (isOtrType()) {
            getModel().setValue("biztype", "EXP");
            getModel().setValue("invoicetype", "OTHER");

            // Both field sets are made non-collapsible, recamount and expense become required, and
            // bizdate is hidden and no longer required.
            setCollapsible("fs_baseinfo", false);
            setCollapsible("fs_amtinfo", false);
            FieldEdit recamount = this.getControl("recamount");
            recamount.setMustInput(true);
            FieldEdit expense = this.getControl("expense");
            expense.setMustInput(true);
            // 单据日期
            IFormView view = this.getView();
            FieldEdit ctlBizDate = view.getControl("bizdate");
            ctlBizDate.setMustInput(false);
            view.setVisible(Boolean.FALSE, "bizdate");
        } else if (!isAllType()) {
            // Without a configured list, the default type numbers are used. Only enum types whose
            // getTypeNo result is one of these strings stay in the combo, in enum order.
            String invoiceTypes = StdConfig.get("arInvoiceTypes");
            invoiceTypes = invoiceTypes != null ? invoiceTypes : "1,2,3,4,26,27";
            String[] split = invoiceTypes.split(",");
            Set<String> invoiceTypeSet = Arrays.stream(split).collect(Collectors.toSet());

            List<ComboItem> items = new ArrayList<>();
            InvoiceType[] invoiceTypeArr = InvoiceType.values();
            for (InvoiceType invoiceType : invoiceTypeArr) {
                String invoiceTypeValue = invoiceType.getValue();
                String typeNo = InvoiceType.getTypeNo(invoiceTypeValue);
                if (invoiceTypeSet.contains(typeNo)) {
                    items.add(new ComboItem(new LocaleString(invoiceType.getName()), invoiceTypeValue));
                }
            }
            ComboEdit invoiceTypeEdit = this.getControl("invoicetype");
            // Replaces the invoice type choices. A value outside this set that is already on the
            // bill is not changed here.
            invoiceTypeEdit.setComboItems(items);

        }

    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Control keys are lowercased before matching, so the case labels are all lowercase.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "withtax1":
                // Sets the include-tax mode that calculatorEntryAmt reads. In that mode recamount
                // drives the calculation; otherwise the unit price does.
                getModel().setValue("isincludetax", true);
                break;
            case "withtax2":
                getModel().setValue("isincludetax", false);
                break;
            case "addseller1":
            case "addseller2":
            case "changeseller":
                changeSellerPage();
                break;
            case "addbuyer1":
            case "addbuyer2":
            case "changebuyer":
                changeBuyerPage();
                break;
            case "e_corebillno":
                showCoreBillF7();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the core bill selector for the current row's core bill type. closedCallBack handles
     * the "coreBill" action by passing the return data to ArApCorebillHelper.closeCoreBillF7 for
     * the entry.
     */
    private void showCoreBillF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("entry");
        String corebilltype = (String) getModel().getValue("e_corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), this.getPluginName());
    }

    /**
     * Only a bill in SAVE status may change its buyer. The modal ar_addbuyer form gets the org id
     * as a string, and its result comes back through closedCallBack under "changeBuyer".
     */
    private void changeBuyerPage() {
        if (getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ar_addbuyer");
            parameter.setStatus(OperationStatus.ADDNEW);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            parameter.setCustomParam("orgId", String.valueOf(org.getPkValue()));
            parameter.setCloseCallBack(new CloseCallBack(this, "changeBuyer"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Like changeBuyerPage: only in SAVE status, it opens ar_changeseller modally with no org
     * parameter, and the result returns as "changeSeller".
     */
    private void changeSellerPage() {
        if (getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ar_changeseller");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCloseCallBack(new CloseCallBack(this, "changeSeller"));
            this.getView().showForm(parameter);
        }

    }

    /**
     * 子界面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the action id set when each child form was opened. Buyer and seller maps
        // fill the card info, coreBill fills the row, and confirmInvoiced reports success and
        // refreshes the bill.
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "changeBuyer":
                Map<String, Object> buyerMap = (Map) e.getReturnData();
                // An empty buyer map means the dialog was closed without a choice, so nothing is
                // changed.
                if (EmptyUtils.isEmpty(buyerMap)) {
                    return;
                }
                InvoiceCardService.setBuyerInfo(this, buyerMap);
                Object buyer = buyerMap.get("buyer");
                // Pushed bills take the buyer card info, but their counterparty asstact is kept as
                // pushed.
                if (isPushedBill()) {
                    break;
                }
                getModel().setValue("asstact", buyer);
                break;
            case "changeSeller":
                Map<String, Object> sellerMap = (Map) e.getReturnData();
                if (sellerMap != null) {
                    InvoiceCardService.setSellerInfo(this, sellerMap);
                }
                break;
            case "coreBill":
                ArApCorebillHelper.closeCoreBillF7(getModel(), "entry", returnData);
                break;
            case "confirmInvoiced":
                // A null return means the confirm list closed without confirming, so there is no
                // message and no refresh.
                if (returnData == null) {
                    return;
                }
                getView().showSuccessNotification(ResManager.loadKDString("确认已开票成功。",
                        "InvoiceEdit_14", "fi-ar-formplugin", new Object[0]));
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. Every branch is skipped when the bill
        // status does not allow changes. Several required fields restore their old value when
        // cleared rather than accept null.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldVal = changeData[0].getOldValue();
        Object newVal = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        String billStatus = (String) getModel().getValue("billstatus");
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }

        IDataModel m = getModel();
        switch (key) {
            case "applydate":
                if (newVal == null) {
                    FormServiceHelper.recoverOldValue(getView(), "applydate", oldVal);
                    return;
                }
                // Copying applydate into bizdate fires the bizdate branch, which moves the
                // due-date limit.
                m.setValue("bizdate", newVal);
                break;
            case "bizdate":
                if (newVal == null) {
                    FormServiceHelper.recoverOldValue(getView(), "bizdate", oldVal);
                    return;
                }
                dateChanged(newVal);
                break;
            case "biztype":
                bizTypeChanged(changeData[0]);
                break;
            case "asstacttype":
                asstactTypeChanged(newVal);
                break;
            case "currency":
                if (newVal == null) {
                    FormServiceHelper.recoverOldValue(getView(), "currency", oldVal);
                    return;
                }
                //币别变化调整  ，设置原币金额字段的精度
                if (ObjectUtils.isEmpty(oldVal)) {
                    return;
                }
                int oldPrecision = ((DynamicObject) oldVal).getInt("priceprecision");
                int newPrecision = ((DynamicObject) newVal).getInt("priceprecision");
                // Prices are truncated only when the new currency has fewer price decimals. For
                // example, with 4 old and 2 new, 12.3456 becomes 12.34. Each write fires that
                // field's own branch, which recalculates the row.
                if (oldPrecision > newPrecision) {
                    for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
                        initPrice(getModel(), newPrecision, i);
                    }
                }
                setLocalAmt();
                PrecisionHelper.setDiscountRatePrecision(getView());
                break;
            case "exratedate":
                if (!Objects.isNull(newVal)) {
                    setLocalAmt();
                } else {
                    FormServiceHelper.recoverOldValue(getView(), "exratedate", oldVal);
                    return;
                }
                break;
            case "exratetable":
                if (!ObjectUtils.isEmpty(newVal)) {
                    setLocalAmt();
                } else {
                    FormServiceHelper.recoverOldValue(getView(), "exratetable", oldVal);
                    return;
                }
                break;
            case "invoicetype":
                String type = (String) newVal;
                // An unknown invoice type value is used as the type number itself. A lookup result
                // of 0 means no type record, and the selector is then cleared inside
                // beginInit/endInit. Otherwise the invoicetypef7 branch would fire and set
                // invoicetype to null.
                String typeNo = InvoiceType.getTypeNo(type);
                if (typeNo == null) {
                    typeNo = type;
                }
                Long invoiceTypePK = InvoiceTypeHelper.getInvoiceTypePK(typeNo);
                getModel().setValue("invoicetypef7", invoiceTypePK);
                if (invoiceTypePK == 0) {
                    getModel().beginInit();
                    getModel().setValue("invoicetypef7", null);
                    getModel().endInit();
                    getView().updateView("invoicetypef7");
                }
                break;
            case "invoicetypef7":
                DynamicObject invoicetype = (DynamicObject) newVal;
                if (invoicetype != null) {
                    String number = invoicetype.getString("number");
                    // This is the reverse mapping: the selector's number becomes the combo value,
                    // and the number itself is used when the enum has no match.
                    String value = InvoiceType.getValue(number);
                    if (value == null) {
                        value = number;
                    }
                    getModel().setValue("invoicetype", value);
                } else {
                    getModel().setValue("invoicetype", null);
                }
                break;
            case "invoicetypeview":
                m.setValue("invoicetype", newVal);
                break;
            case "recamount":
                // A change to the header total only rewrites row 0, and only for the
                // other-receivable type.
                pricetaxtotalChanged(newVal);
                if (isOtrType()) {
                }
                break;

            case "exchangerate":
                // Without an exchange rate the recalculation stops. With one, every row is
                // recalculated (index −1).
                if (EmptyUtils.isEmpty(newVal)) {
                    getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。",
                            "InvoiceEdit_10", "fi-ar-formplugin", new Object[]{}));
                    return;
                }
                calculateAmt(getModel(), -1);
                break;
            case "expense":
                if (isOtrType()) {
                    // The other-receivable type keeps its expense item on row 0. Writing it fires
                    // the e_expenseitem branch, which fills the tax class.
                    m.setValue("e_expenseitem", newVal, 0);
                }
                break;
//        物料改变事件
            case "e_material":
                //清除版本号，依据不同物料设置不同版本号
                getModel().setValue("e_materialversion", null, rowIndex);
                getModel().setValue("e_productline", null, rowIndex);// 清空产品线
                // The version and product line are cleared first, so that materialChanged can set
                // the new material's product line.
                materialChanged(changeData[0]);
                calculateBaseQty(rowIndex);
                break;
            case "e_expenseitem":
                fillTaxClass(changeData[0]);
                break;
            case "e_measureunit":
                // The base quantity is recomputed with the new unit, and then the quantity is
                // rounded to the unit's precision.
                calculateBaseQty(rowIndex);
                calculateQty(rowIndex);
                break;
            case "e_discountamount":
                DiscountAmtHelper discountService = new DiscountAmtHelper();
                // The helper derives the row's discount rate from the discount amount just
                // entered.
                discountService.setRowDiscountRate(rowIndex, getModel(), key, BillModelFactory.getModel("ar_invoice"));
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "e_discountmode":
                // A new discount mode starts at a zero rate. TOTAL mode also zeroes the discount
                // amount before the row is recalculated.
                m.setValue("e_discountrate", BigDecimal.ZERO, rowIndex);
                if ("TOTAL".equals(newVal)) {
                    m.setValue("e_discountamount", BigDecimal.ZERO, rowIndex);
                }
                calculateAmt(m, rowIndex);
                break;
            // 赠品：单价非零时按100%折扣
            case "e_ispresent":
                // A present row with a non-zero price gets PERCENT mode at 100. A present row with
                // both prices zero, or a row that is no longer a present, gets NULL mode.
                boolean curIsPresent = (boolean) newVal;
                //单价
                BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", rowIndex);
                BigDecimal priceTax = (BigDecimal) m.getValue("e_taxunitprice", rowIndex);
                if ((BigDecimal.ZERO.compareTo(unitPrice) == 0
                        && BigDecimal.ZERO.compareTo(priceTax) == 0)
                        || !curIsPresent) {
                    m.setValue("e_discountmode", "NULL", rowIndex);
                    break;
                }
                m.setValue("e_discountmode", "PERCENT", rowIndex);
                m.setValue("e_discountrate", new BigDecimal(100), rowIndex);
                break;
            case "e_discountrate":
                // In NULL mode the rate is forced back to zero. There is no break, so the
                // e_quantity and e_taxrate steps below also run for a rate change.
                if (DiscountModeEnum.NULL.getValue().equals(m.getValue("e_discountmode"))) {
                    getModel().setValue("e_discountrate", BigDecimal.ZERO, rowIndex);
                }
            case "e_quantity":
                // A zero quantity is rejected and the old value restored; this check also runs for
                // changes that fall through from e_discountrate.
                if (BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("e_quantity", rowIndex)) == 0) {
                    FormServiceHelper.recoverOldValue(getView(), "e_quantity", oldVal, rowIndex);
                    return;
                }
                // 未核销数量同步开票数量
                getModel().setValue("e_unverifiedwriteoffqty", m.getValue("e_quantity", rowIndex), rowIndex);
                // The helper recomputes the row discount rate with the changed field's key. The
                // branch then falls through to e_taxrate, so the row and header are recalculated.
                DiscountAmtHelper discountService1 = new DiscountAmtHelper();
                discountService1.setRowDiscountRate(rowIndex, getModel(), key, BillModelFactory.getModel("ar_invoice"));
                // 重算基本单位数量
                calculateBaseQty(rowIndex);
            case "e_taxrate":
                DiscountAmtHelper discountAmtHelper = new DiscountAmtHelper();
                // Reached directly for tax rate changes and by fall-through from quantity and
                // discount rate changes. It recalculates the row and header and updates the red
                // flag.
                discountAmtHelper.setRowDiscountRate(rowIndex, getModel(), key, BillModelFactory.getModel("ar_invoice"));
                calculateAmt(m, rowIndex);
                setRedInvoice();
                break;
            case "e_unitprice":
                // A present row reacts to a price change in the same way as e_ispresent does: a
                // zero price gets NULL mode, any other price gets 100% PERCENT.
                boolean isPresent = (boolean) getModel().getValue("e_ispresent", rowIndex);
                if (isPresent) {
                    BigDecimal price = (BigDecimal) newVal;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        m.setValue("e_discountmode", "NULL", rowIndex);
                    } else {
                        m.setValue("e_discountmode", "PERCENT", rowIndex);
                        m.setValue("e_discountrate", new BigDecimal(100), rowIndex);
                    }
                }
                calculateAmt(m, rowIndex);
                setRedInvoice();
                break;
            case "e_recamount":
                // recamount is an input only in include-tax mode. Otherwise it is an output of the
                // unit-price calculation, and its change is ignored.
                if (!(Boolean) m.getValue("isincludetax")) {
                    return;
                }
                calculateAmt(m, rowIndex);
                setRedInvoice();
                break;
            case "e_tax":
                changeTax(newVal, changeData[0].getRowIndex());
                break;
            case "e_taxclass":
                taxClassChanged(newVal, m, rowIndex);
                break;
            case "e_corebilltype":
                // A new core bill type clears the row's chosen core bill number and entry
                // sequence.
                m.setValue("e_corebillno", null, rowIndex);
                m.setValue("e_corebillentryseq", null, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 根据税分类获取默认的税率
     *
     * @param newVal
     * @param m
     * @param rowIndex
     */
    private void taxClassChanged(Object newVal, IDataModel m, int rowIndex) {
        // 当没有选择税分类时直接返回
        if (newVal == null) {
            return;
        }

        DynamicObject tax = (DynamicObject) newVal;

        // 如果有填充过税率直接返回
        Object taxrateid = m.getValue("taxrateid", rowIndex);
        if (EmptyUtils.isNotEmpty(taxrateid)) {
            return;
        }

        // 获取业务类型biztype
        String bizType = (String) m.getValue("biztype");

        // 获取客户
        DynamicObject asstact = (DynamicObject) m.getValue("asstact");
        // 取业务类型
        String entryItemType = "SAL".equals(bizType) ? "e_material" : "e_expenseitem";
        // 获取对应的单据行物料还是费用项目
        DynamicObject itemValue = (DynamicObject) m.getValue(entryItemType, rowIndex);
        // 初始化税分类选择器
        TaxClassMatcher taxClassMatcher = new TaxClassMatcher(asstact, Collections.singleton(itemValue));
        // 获取税分类匹配得到的税分类映射
        DynamicObject taxClassMappingInfo = taxClassMatcher.getTaxClassMappingInfo(itemValue);
        if (taxClassMappingInfo != null) {
            Long taxrateId = taxClassMappingInfo.getLong("taxratef7.id");
            m.setValue("taxrateid", taxrateId, rowIndex);
        } else {
            // 此处是当税分类匹配不到税分类映射时，进行税分类获取对应的税率
            // 只查询当前有效的税率
            BigDecimal calculTax = tax.getBigDecimal("taxrate").multiply(new BigDecimal(100));

            // Runs when no tax class mapping exists. It looks for enabled tax rates whose rate
            // equals the class rate×100, with activedate not later than now and expdate later than
            // now or empty. For example, a class rate of 0.13 gives 13.00.
            QFilter[] filters = new QFilter[]{
                    new QFilter("taxrate", "=", calculTax)
                            .and(new QFilter("enable", "=", '1'))
                            .and(new QFilter("activedate", "<=", new Date()))
                            .and(new QFilter("expdate", ">", new Date())
                                    .or(new QFilter("expdate", "is null", null)))};

            String selectors = "id,number,name,taxrate,enable,activedate,expdate";
            DynamicObject[] taxrate = BusinessDataServiceHelper.load("bd_taxrate", selectors, filters);

            // 仅当查出唯一税率时才设置税率
            if (!ObjectUtils.isEmpty(taxrate) && taxrate.length == 1) {
                this.getModel().setValue("taxrateid", taxrate[0].getPkValue(), rowIndex);
            }
        }
    }

    /**
     * @param newValue
     * @param rowIndex void
     * @Description 修改税额触发主单和明细相关字段重新计算
     */
    private void changeTax(Object newValue, int rowIndex) {
        // An empty tax value leaves every field as it is.
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }
        IDataModel m = getModel();
        BigDecimal e_recamount = (BigDecimal) m.getValue("e_recamount", rowIndex);
        BigDecimal exchangerate = (BigDecimal) m.getValue("exchangerate");
        if (ObjectUtils.isEmpty(exchangerate)) {
            getView().showMessage(ResManager.loadKDString("请补充该结算币的“汇率”。",
                    "InvoiceEdit_10", "fi-ar-formplugin", new Object[]{}));
            return;
        }

        // The untaxed amount is recamount minus tax; for example, 113.00 − 13.00 = 100.00.
        BigDecimal e_amount = e_recamount.subtract((BigDecimal) newValue);
        m.setValue("e_amount", e_amount, rowIndex);

        DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
        if (basecurrency == null) {
            getView().showMessage(ResManager.loadKDString("请补充结算币。",
                    "InvoiceEdit_11", "fi-ar-formplugin", new Object[]{}));
            return;
        }

        int localprecision = basecurrency.getInt("amtprecision");

        String quotation = (String) m.getValue("quotation");
        // A quotation of "1" with a zero rate would divide by zero, so it switches to
        // multiplication.
        if ("1".equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        BigDecimal amountbase;
        if ("1".equals(quotation)) {
            // With rate 7 and amount 100.00, quotation "1" gives 100/7 = 14.29 at precision 2. Any
            // other quotation gives 700.00.
            amountbase = e_amount.divide(exchangerate, localprecision, RoundingMode.HALF_UP);
        } else {
            amountbase = e_amount.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP);
        }
        m.setValue("e_localamt", amountbase, rowIndex);
        // Only the row's amount and local amount change here. The header is then re-summed and the
        // red flag updated.
        calculateHeadAmt();
        setRedInvoice();
    }

    /**
     * Truncates the field that drives the calculation to the new price precision: recamount in
     * include-tax mode, otherwise the unit price. The write fires that field's change branch.
     */
    private void initPrice(IDataModel m, int newPriceprecision, int currentRow) {
        Boolean includeTax = (Boolean) m.getValue("isincludetax");
        if (includeTax) {
//            含税总计
            BigDecimal oldrecamount = (BigDecimal) m.getValue("e_recamount", currentRow);
            m.setValue("e_recamount", oldrecamount.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
        } else {
//            单价
            BigDecimal oldUnitprice = (BigDecimal) m.getValue("e_unitprice", currentRow);
            m.setValue("e_unitprice", oldUnitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
        }
    }

    /**
     * 重算分录及表头金额
     *
     * @param m
     * @param index 分录行索引，-1 表示全部分录
     */
    private void calculateAmt(IDataModel m, int index) {
        // Inside beginInit/endInit the many writes in calculatorEntryAmt do not fire
        // propertyChanged again. The changed ENTRY and HEAD fields are then refreshed on the view
        // explicitly.
        m.beginInit();
        if (index != -1) {
            calculatorEntryAmt(m, index, false);
        } else {
            for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
                calculatorEntryAmt(m, i, false);
            }
        }
        calculateHeadAmt();
        m.endInit();

        IFormView view = this.getView();
        if (index != -1) {
            for (String e : ENTRY) {
                view.updateView(e, index);
            }
        } else {
            for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
                for (String e : ENTRY) {
                    view.updateView(e, i);
                }
            }
        }
        for (String h : HEAD) {
            view.updateView(h);
        }
    }

    /**
     * Handles an expense item change. The other-receivable type always works on row 0. A cleared
     * item also clears the tax class. Otherwise the item's name becomes the invoice item name
     * before updateTaxClass may override it from a mapping.
     */
    private void fillTaxClass(ChangeData changeData) {

        int currentIndex = changeData.getRowIndex();
        if (isOtrType()) {
            currentIndex = 0;
        }
        Object newValue = changeData.getNewValue();

        DynamicObject em = (DynamicObject) newValue;
        if (em == null) {
            this.getModel().setValue("e_taxclass", null, currentIndex);
            return;
        }
        getModel().setValue("e_itemname", em.getLocaleString("name").getLocaleValue(), currentIndex);
        updateTaxClass(em, currentIndex);
    }


    /**
     * 含税总计改变
     *
     * @param newValue
     * @return void
     */
    private void pricetaxtotalChanged(Object newValue) {
        // Only for the other-receivable type: include-tax mode is forced and the header total is
        // written into row 0. The row and header are recalculated inside init, so the whole entry
        // is then refreshed on the view.
        if (isOtrType()) {
            IDataModel m = getModel();
            m.beginInit();
            m.setValue("isincludetax", true);
            m.setValue("e_amount", newValue, 0);
            m.setValue("e_recamount", newValue, 0);
            calculatorEntryAmt(getModel(), 0, false);
            calculateHeadAmt();
            m.endInit();
            this.getView().updateView("entry");
        }
    }

    /**
     * 日期联动变化
     *
     * @param newValue
     * @return void
     */
    private void dateChanged(Object newValue) {
        // Moves the due-date limit to the business date. A due date already set before it is
        // pulled forward to the business date; a later one is kept.
        if (newValue != null) {
            Date issueDate = (Date) newValue;
            DateEdit dateEdit = this.getControl("duedate");
            dateEdit.setMinDate(issueDate);
            Date lastpayDate = (Date) getModel().getValue("duedate");
            if (lastpayDate != null && lastpayDate.before(issueDate)) {
                getModel().setValue("duedate", issueDate);
            }
        }
    }

    /**
     * 根据业务类型确认分录字段，以及默认单据体信息
     *
     * @param bizType
     * @return void
     */
    private void bizTypeChanged(ChangeData bizType) {
        // SAL defaults the counterparty type to customer, which fires asstactTypeChanged and
        // clears the buyer. The old value is cached before the confirm. The confirm appears only
        // when rows exist and the bill is not the other-receivable type, and its answer is handled
        // in confirmCallBack.
        String newValue = Objects.toString(bizType.getNewValue(), null);
        if (newValue != null) {
            // 营销单默认客户
            if ("SAL".equals(newValue)) {
                getModel().setValue("asstacttype", "bd_customer");
            }
            getPageCache().put(BIZTYPE, Objects.toString(bizType.getOldValue(), null));
            if (getModel().getEntryRowCount("entry") != 0) {
                if (!isOtrType()) {
                    //确认窗口
                    getView().showConfirm(ResManager.loadKDString("切换业务类型将删除所有分录，是否继续？",
                            "InvoiceEdit_8", "fi-ar-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearEntry"));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // "Yes" clears the entry, refreshes the view, and adds one empty row as the current row.
        // It then re-sums the now-zero totals and applies the new business type's field state.
        if ("clearEntry".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getModel().deleteEntryData("entry");
                getView().updateView();
                getModel().createNewEntryRow("entry");
                getModel().setEntryCurrentRowIndex("entry", 0);
                calculateHeadAmt();
                setRedInvoice();
                //默认展示单据体
                String bizType = (String) getModel().getValue("biztype");
                setEntryFieldState(bizType);
            } else {
                // "No" restores the cached business type inside init, so the biztype branch does
                // not fire and ask again.
                getModel().beginInit();
                getModel().setValue("biztype", getPageCache().get(BIZTYPE));
                getModel().endInit();
                this.getView().updateView();
            }
        }
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        // The one-shot ignoreCheck flag makes the next beforeDoOperation skip
        // ArApOperateCheckHelper. The operation is re-run and logged against this bill number.
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            getPageCache().put("ignoreCheck", "true");
            getView().invokeOperation(operateKey);
            // 记录非标操作执行日志
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ar_invoice", billNo, operateKey,
                    "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    /**
     * 根据业务类型设置分录字段显隐
     *
     * @param bizType
     * @return void
     */
    private void setEntryFieldState(String bizType) {
        // SAL shows the material and spec columns. EXP shows the expense item and enables it and
        // the counterparty type. Any other value, null included, throws KDBizException.
        IFormView view = getView();

        // 根据业务类型 营销、费用 为单据体字段赋值
        boolean flag;
        if ("SAL".equals(bizType)) {
            flag = true;
        } else if ("EXP".equals(bizType)) {
            flag = false;
            view.setEnable(!flag, "e_expenseitem");
        } else {
            throw new KDBizException(ResManager.loadKDString("不支持的业务类型：“%s”",
                    "InvoiceEdit_9", "fi-ar-formplugin", new Object[]{bizType}));
        }

        view.setVisible(flag, "e_material", "e_spectype");
        view.setVisible(!flag, "e_expenseitem");
        view.setEnable(!flag, "asstacttype");
    }

    /**
     * 往来类型变化时清空购方信息
     *
     * @param newVal
     * @return void
     */
    private void asstactTypeChanged(Object newVal) {
        // Any new counterparty type hides the buyer card, shows the add-buyer panel and clears all
        // buyer fields and asstact. A null type leaves them unchanged.
        if (newVal != null) {
            //   购方信息
            this.getView().setVisible(Boolean.FALSE, "flex_buyerinfo");
            this.getView().setVisible(Boolean.TRUE, "flex_addbuyer");
            getModel().setValue("buyer", null);
            getModel().setValue("asstact", null);
            getModel().setValue("buyertel", null);
            getModel().setValue("buyertin", null);
            getModel().setValue("buyeracct", null);
            getModel().setValue("buyeraddr", null);
            getModel().setValue("buyerbank", null);
            getModel().setValue("buyername", null);
        }
    }

    /**
     * 是否显示本位币金额：
     * 1、币别与本位币币别不同：显示
     * 2、币别与本位币币别相同：不显示
     */
    private void setLocalAmt() {
        // The local-amount fields are shown only when the bill currency id differs from the base
        // currency id. When either currency is null, visibility is left as it is.
        DynamicObject srcCurrency = (DynamicObject) getModel().getValue("currency");
        DynamicObject destCurrency = (DynamicObject) getModel().getValue("basecurrency");
        if (srcCurrency != null && destCurrency != null) {
            getView().setVisible(srcCurrency.getLong("id") != destCurrency.getLong("id"),
                    "localamt", "reclocalamt", "e_discountlocalamt", "e_localamt", "e_reclocalamt");
        }
    }

    /**
     * 物料变化时带出规格、单位、产品线、开票名称及税分类
     *
     * @param changeData
     * @return void
     */
    private void materialChanged(ChangeData changeData) {

        // Fills the row's spec, units, product line, invoice name and invoice spec from the
        // material. updateTaxClass then runs last, so a mapping may overwrite the name and spec. A
        // cleared material only blanks the spec.
        int currentIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        DynamicObject material = (DynamicObject) newValue;
        if (material != null) {
            getModel().setValue("e_spectype", material.getLocaleString("modelnum").getLocaleValue(), currentIndex);
            if (material.getDynamicObject("baseunit") != null) {
                Object pkValue = material.getDynamicObject("baseunit").getPkValue();
                getModel().setValue("e_measureunit", pkValue, currentIndex);
                getModel().setValue("e_baseunit", pkValue, currentIndex);
            }
            // 更新产品线
            DynamicObject productline = material.getDynamicObject("productline");
            if (productline != null) {
                getModel().setValue("e_productline", productline.getPkValue(), currentIndex);
            }

            // 更新开票名称
            getModel().setValue("e_itemname", material.getLocaleString("name").getLocaleValue(), currentIndex);
            // 获取开票规格
            getModel().setValue("e_invspectype", material.getLocaleString("modelnum").getLocaleValue(), currentIndex);

            updateTaxClass(material, currentIndex);
        } else {
            getModel().setValue("e_spectype", "", currentIndex);
        }
    }

    /**
     * 更新税分类
     *
     * @param item        物料或者费用项目信息
     * @param currentIndex 当前分录行索引
     */
    private void updateTaxClass(DynamicObject item, int currentIndex) {
        // Finds a tax class mapping for the counterparty and item. Without one nothing changes.
        // With one, it sets the tax class inside init, so taxClassChanged and its rate lookup do
        // not fire, then sets the spec, name and rate, and refreshes the whole view.
        IDataModel m = getModel();
        DynamicObject asstact = (DynamicObject) m.getValue("asstact");

        // 初始化税分类匹配器
        TaxClassMatcher taxClassMatcher = new TaxClassMatcher(asstact, Collections.singleton(item));
        // 获取税分类手动映射信息
        DynamicObject taxClassMappingInfo = taxClassMatcher.getTaxClassMappingInfo(item);
        // 映射信息不为空
        if (taxClassMappingInfo != null) {
            // 税分类税率
            DynamicObject taxratef7 = taxClassMappingInfo.getDynamicObject("taxratef7");
            // 税分类
            DynamicObject taxsupertypenum = taxClassMappingInfo.getDynamicObject("taxsupertypenum");
            // 赋值税分类时不触发值改变事件
            m.beginInit();
            // 默认税分类赋值
            m.setValue("e_taxclass", taxsupertypenum.getPkValue(), currentIndex);
            m.endInit();
            // 默认赋值规格(开票)
            m.setValue("e_invspectype", taxClassMappingInfo.getString("spectype"), currentIndex);
            // 默认开票名称
            m.setValue("e_itemname", taxClassMappingInfo.getString("invname"), currentIndex);
            // 默认赋值税率F7
            m.setValue("taxrateid", taxratef7 == null ? null : taxratef7.getPkValue(), currentIndex);

            getView().updateView();
        }
    }

    /**
     * 计算基本单位数量
     */
    private void calculateBaseQty(int rowIndex) {
        // Needs a unit, a material and a base unit; a missing base unit is defaulted from the
        // material. The base quantity is rate×quantity, so rate 12 and quantity 2 give 24. The
        // unverified quantity follows it only when the bill is not red.
        IDataModel model = getModel();
        String baseUnitF7 = "e_baseunit";
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        // 物料编码为空直接返回
        DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
        if (material == null) {
            return;
        }
        // 基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue(baseUnitF7, rowIndex);
        // 基本单位为空，直接赋值为物料的基本单位
        if (baseUnit == null) {
            baseUnit = material.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue(baseUnitF7, baseUnit.getPkValue(), rowIndex);
            }
        }

        if (baseUnit == null) {
            return;
        }
        long baseUnitID = (Long) baseUnit.getPkValue();
        long measureUnitID = (Long) measureUnit.getPkValue();
        long materialID = (Long) material.getPkValue();
        // 获取转化比信息
        BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        if (convertRate != null) {
            //转换比例
            model.setValue("e_unitcoefficient", convertRate, rowIndex);
            //基本单位
            if (quantity != null) {
                //数量乘以转换比例
                model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);

                // 基本单位数量改变 未封票数量也跟着改变
                Boolean flag = (boolean) model.getValue("redinvoice");
                if (!flag) {
                    model.setValue("e_unverifiedwriteoffqty", convertRate.multiply(quantity), rowIndex);
                }
            }
        }
    }

    /**
     * Rounds the quantity to the unit's precision with HALF_UP, so precision 0 turns 2.5 into 3.
     * The write fires the e_quantity branch.
     */
    private void calculateQty(int rowIndex) {
        IDataModel model = getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }

        // 数量为空直接返回
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        if (quantity != null) {
            model.setValue("e_quantity", quantity.setScale(measureUnit.getInt("precision"), RoundingMode.HALF_UP), rowIndex);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleted rows drop out of the header sums and may change the red-invoice flag.
        super.afterDeleteRow(e);
        calculateHeadAmt();
        setRedInvoice();
    }

    /**
     * 判断是否是其他应收单类型
     *
     * @return boolean
     */
    private boolean isOtrType() {
        // True when either the invoiceType show parameter or the bill's invoicetype field equals
        // OTHER.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = billShowParameter.getCustomParam(INVOICETYPE);
        return "OTHER".equals(operate) || "OTHER".equals(getModel().getValue("invoicetype"));
    }

    private boolean isAllType() {
        // True when the ignoreInvoiceType config contains the substring "ar", or when the show
        // parameter asks for ALL. Either way the invoice type combo is not filtered.
        String ignore = StdConfig.get("ignoreInvoiceType");
        if (StringUtils.isNotEmpty(ignore) && ignore.contains("ar")) {
            return true;
        }
        Object param = this.getView().getFormShowParameter().getCustomParam(INVOICETYPE);
        return "ALL".equals(param);
    }

    /**
     * Only a Boolean iscopy parameter counts; any other type, or a missing parameter, gives false.
     */
    private boolean isCopy() {
        boolean isCopy = false;
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object operate = billShowParameter.getCustomParam("iscopy");
        if (operate instanceof Boolean) {
            isCopy = (boolean) operate;
        }
        return isCopy;
    }

    /**
     * 按是否含税计算分录单价、税额、金额及本位币金额
     *
     * @param m
     * @param index //分录行索引
     */
    private void calculatorEntryAmt(IDataModel m, int index, boolean isbotpPush) {
        //含税
        boolean includeTax = (boolean) m.getValue("isincludetax");

        //原币精度
        DynamicObject currency = (DynamicObject) m.getValue("currency");
        // The bill currency and base currency precisions both fall back to 2 when no currency is
        // set.
        int precision = ObjectUtils.isEmpty(currency) ? 2 : currency.getInt("amtprecision");
        //汇率
        BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
        //折算方式
        String quotation = (String) m.getValue("quotation");
        // A quotation of "1" with a zero rate would divide by zero, so it falls back to "0".
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
        //本位币精度
        int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");

        BigDecimal qty,taxRate,discountRate,discountAmt,taxUnitPrice,unitPrice;
        String discountmode;

        qty = (BigDecimal) m.getValue("e_quantity", index);
        taxRate = (BigDecimal) m.getValue("e_taxrate", index);

        discountmode = (String) m.getValue("e_discountmode", index);
        discountRate = (BigDecimal) m.getValue("e_discountrate", index);

        discountAmt = (BigDecimal) m.getValue("e_discountamount", index);

        //含税单价
        taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
        //未含税单价
        unitPrice = (BigDecimal) m.getValue("e_unitprice", index);


        // Without tax inclusion the untaxed unit price drives the calculation. With it, the row's
        // price-tax total drives it, and the push-down flag is passed on.
        IPriceCalculate priceBaseCalculator;
//        判断是否含税
        if (!includeTax) {

            unitPrice = (BigDecimal) m.getValue("e_unitprice", index);

            priceBaseCalculator = new UnitPriceCalculator(qty,unitPrice,taxRate,discountmode,discountRate,precision,BigDecimal.ZERO,discountAmt);
        }else {
            //含税总计
            BigDecimal pricetaxtotal = (BigDecimal) m.getValue("e_recamount", index);

            priceBaseCalculator = new PriceTaxTotalCalculator(isbotpPush,unitPrice,taxUnitPrice,qty,pricetaxtotal,taxRate,discountmode,discountRate,precision,BigDecimal.ZERO,discountAmt);
        }

//      计算本位币金额
        PriceLocalCalculator priceLocalCalculator = new PriceLocalCalculator(priceBaseCalculator, rate, localprecision, quotation);
        // The local calculator wraps the base calculator and converts its results with the rate,
        // the local precision and the quotation. The results are then copied onto the row.
        priceLocalCalculator.calculate();

        resetEntryProp(m, priceLocalCalculator, index);
    }

    /**
     * The unverified write-off amount is always reset to the new price-tax total, so any
     * recalculation makes the row fully unverified again.
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator priceLocalCalculator, int index) {
        m.setValue("e_unitprice", priceLocalCalculator.getUnitprice(), index);
        m.setValue("e_taxunitprice", priceLocalCalculator.getTaxunitprice(), index);
        m.setValue("e_actunitprice", priceLocalCalculator.getActunitprice(), index);
        m.setValue("e_acttaxunitprice", priceLocalCalculator.getActtaxunitprice(), index);
        m.setValue("e_tax", priceLocalCalculator.getTax(), index);
        m.setValue("e_discountamount", priceLocalCalculator.getDiscountamount(), index);
        m.setValue("e_amount", priceLocalCalculator.getAmount(), index);
        m.setValue("e_localamt", priceLocalCalculator.getAmountlocal(), index);
        m.setValue("e_recamount", priceLocalCalculator.getPricetaxtotal(), index);
        m.setValue("e_reclocalamt", priceLocalCalculator.getPricetaxtotallocal(), index);
        m.setValue("e_unverifiedwriteoffamt", priceLocalCalculator.getPricetaxtotal(), index);
        m.setValue("e_discountlocalamt", priceLocalCalculator.getDiscountamountlocal(), index);
    }

    /**
     * 单据头字段计算-
     *
     * @return void
     */
    private void calculateHeadAmt() {
        // Sums five row fields into the header. An empty entry sets all five to zero. The header
        // discount and the unverified amount are not summed.
        IDataModel m = getModel();
        int count = m.getEntryRowCount("entry");
        BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO, recamount = BigDecimal.ZERO, reclocalamt =
                BigDecimal.ZERO, localamt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            amount = amount.add((BigDecimal) m.getValue("e_amount", i));
            tax = tax.add((BigDecimal) m.getValue("e_tax", i));
            recamount = recamount.add((BigDecimal) m.getValue("e_recamount", i));
            reclocalamt = reclocalamt.add((BigDecimal) m.getValue("e_reclocalamt", i));
            localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));
        }
        m.setValue("amount", amount);
        m.setValue("tax", tax);
        m.setValue("recamount", recamount);
        m.setValue("reclocalamt", reclocalamt);
        m.setValue("localamt", localamt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The flag set by the "opcheck" confirm is consumed here, so the common check is skipped
        // exactly once.
        String ignoreCheck = getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            getPageCache().put("ignoreCheck", null);
        } else {
            // 统一异常提示服务
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Write-off and abandon requests are cancelled when row 0 has a zero quantity, the case
        // the message calls a split bill.
        if ("invoicewriteoff".equals(key) || "applyabandon".equals(key)) {
//            先判断分录开票数量

            BigDecimal qty = (BigDecimal) getModel().getValue("e_quantity", 0);
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("开票单拆分后暂不支持此类操作。",
                        "InvoiceEdit_12", "fi-ar-formplugin", new Object[0]));
            }

        } else if ("syncdata".equals(key)) {
            this.getView().invokeOperation("refresh");
        }

        if (Objects.equals("copyentryrow", key)) {
            EntryGrid entryGrid = getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            // Copying rows needs exactly one selected row.
            if (selectRows.length != 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选择单行分录复制。",
                        "InvoiceEdit_13", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entry");
            boolean isPriceTotal = (boolean) getModel().getValue("isincludetax");
            String discountType = (String) getModel().getValue("e_discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal) getModel().getValue("e_discountrate", entryCurrentRowIndex);
            // In include-tax mode with a 100% PERCENT discount on the current row, copying is
            // refused; the message says the tax-inclusive unit price cannot be back-calculated.
            if (isPriceTotal && "PERCENT".equals(discountType)
                    && new BigDecimal("100").compareTo(discountRate) == 0) {
                getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改。",
                        "InvoiceEdit_20", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // afterAddRow recalculates the copied rows only while this flag is set.
            isCopyEntryRow = true;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // After an audit the push button is recomputed, and then the toolbar is recomputed in the
        // switch below.
        if ("audit".equals(operateKey)) {
            this.fillToolBarByInvoice();
        }
        switch (operateKey) {
            case "cancelinvoiced":
            case "confirmabandon":
            case "applyabandon":
            case "issue":
            case "cancelabandon":
                getView().invokeOperation("refresh");
                break;
            case "confirmissuevalidate":
                OperationResult operationResult = e.getOperationResult();
                // After a successful validation, the default result message is suppressed. The
                // confirm list opens only for an audited bill with invoice status "0". Its close
                // returns as "confirmInvoiced" in closedCallBack, and the bill is refreshed at
                // once.
                if (!operationResult.getSuccessPkIds().isEmpty()) {
                    operationResult.setShowMessage(false);
                    //确认是否可以确认开票
                    if (!canConfirmInvoiced(getModel().getDataEntity())) {
                        return;
                    }

                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("ar_invoice_showlist");
                    List<Object> ids = new ArrayList<>();
                    Object id = getModel().getDataEntity().getPkValue();
                    ids.add(id);
                    fsp.setCustomParam("successfulIds", ids);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    CloseCallBack closeCallBack = new CloseCallBack(getPluginName(), "confirmInvoiced");
                    fsp.setCloseCallBack(closeCallBack);
                    getView().showForm(fsp);
                    getView().invokeOperation("refresh");
                }
                break;
            case "invoicecloud":
                //跳转到金蝶云.发票
                if (e.getOperationResult().isSuccess()) {
                    // Opens the invoice cloud portal only when the operation succeeded.
                    jumpInvoiceCloud();
                }
                break;
            case "save":
            case "submit":
            case "unsubmit":
            case "unaudit":
            case "audit":
                // Status-changing operations recompute which toolbar buttons show.
                fillToolBar();
                break;
            case "reissue":
                if (e.getOperationResult().isSuccess()) {
                    reissue();
                }
                break;
            case "appointsrc":
                if (e.getOperationResult().isSuccess()) {
                    appointSource();
                }
                break;
            case "antiappointsrc":
                if (e.getOperationResult().isSuccess()) {
                    antiAppointSource();
                }
                break;
            default:

        }

        // 根据AppId控制按钮显隐
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());

        OperationResult operationResult = e.getOperationResult();
        // A successful submit reloads the bill.
        if ("submit".equals(operateKey) && operationResult.isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * antiAppointValidate is called before antiAppoint, and the success message follows both.
     */
    private void antiAppointSource() {
        DynamicObject invoice = getModel().getDataEntity();
        InvoiceSourceAppointor invoiceSourceAppointor = new InvoiceSourceAppointor();
        invoiceSourceAppointor.antiAppointValidate(invoice);
        invoiceSourceAppointor.antiAppoint(invoice);

        String message = ResManager.loadKDString("取消指定源单成功。 ", "InvoiceEdit_15",
                "fi-ar-formplugin", new Object[0]);
        this.getView().showSuccessNotification(message);
    }

    /**
     * Validates the bill with no chosen sources, then opens the ar_finarbill list for picking. The
     * list shows bills of the same org in status C with an uninvoiced amount above zero. The
     * choice returns under the "appointsourcebill" action.
     */
    private void appointSource() {
        DynamicObject invoice = getModel().getDataEntity();
        InvoiceSourceAppointor invoiceSourceAppointor = new InvoiceSourceAppointor();
        invoiceSourceAppointor.appointValidate(invoice, new DynamicObject[0]);

        // 打开列表过滤对应组织的单据
        long mainOrgId = invoice.getLong("org.id");

        ListShowParameter lsp = ShowFormHelper.createShowListForm("ar_finarbill", true, 2);

        ListFilterParameter lfp = new ListFilterParameter();
        // 单据已审核
        QFilter filter = new QFilter("billstatus", "=", "C");
        // 主组织
        filter.and(new QFilter("org", "=", mainOrgId));
        // 未全额开票0
        filter.and(new QFilter("uninvoicedamt", ">", 0));
        lfp.setFilter(filter);

        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);

        CloseCallBack closeCallBack = new CloseCallBack(getPluginName(), "appointsourcebill");
        lsp.setCloseCallBack(closeCallBack);

        this.getView().showForm(lsp);
    }


    /**
     * 根据开票通知单信息重新生成单据并打开
     */
    private void reissue() {
        // The service builds the show parameter for a new bill from the full current data entity,
        // and the form opens it.
        InvoiceBizService service = new InvoiceBizService();
        DynamicObject invoice = getModel().getDataEntity(true);
        BillShowParameter parameter = service.reissue(invoice);
        getView().showForm(parameter);
    }

    /**
     * Gets an auth code for the seller tax number and opens the invoice portal page at the
     * configured domain with that code.
     */
    private void jumpInvoiceCloud() {
        String taxNo = (String) getModel().getValue("sellertin");
        InvoiceFacade invoiceFacade = BeanFactory.getBean(InvoiceFacade.class);
        String authCode = invoiceFacade.getAuthCode(taxNo);
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String invoiceCloudUrl = domain + "/portal-web-h5/web/saler-manage/bill?auth_code=" + authCode;
        this.getView().openUrl(invoiceCloudUrl);
    }

    /**
     * Confirming is allowed only for bills in status C whose invoicestatus is "0".
     */
    private boolean canConfirmInvoiced(DynamicObject entity) {
        return "C".equals(entity.getString("billstatus"))
                && "0".equals(entity.getString("invoicestatus"));
    }

    /**
     * 其他工具按钮显示控制
     */
    private void fillToolBarByInvoice() {
        // In audited status the push button is shown only when the org's ar_001 parameter is
        // false; other statuses leave it as it is.
        String billStatus = (String) getModel().getDataEntity().getString("billstatus");
        long orgPk = getModel().getDataEntity().getLong("org.id");
        boolean para = SystemParameterHelper.getParameterBoolean(orgPk, "ar_001");

        if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            getView().setVisible(!para, "bar_pushar");
        }

    }

    /**
     * 单据状态控制
     */
    private void fillToolBar() {
        // Hides four buttons first, then shows buttons for SAVE, SUBMIT or AUDIT. Any other status
        // keeps those four hidden and leaves the rest unchanged.
        String billStatus = (String) getModel().getDataEntity().getString("billstatus");
        getView().setVisible(Boolean.FALSE, "bar_pushar", "bar_applyissue", "tblinvmanage", "bar_confirminvoiced");

        //保存态：提交可用，隐藏审核与撤销提交
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            getView().setEnable(Boolean.TRUE, "bar_submit");
            getView().setVisible(Boolean.FALSE, "bar_audit", "bar_unsubmit");
            getView().setVisible(Boolean.TRUE, "bar_submit", "bar_submitandnew");

        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            getView().setVisible(Boolean.FALSE, "bar_submitandnew", "bar_unaudit");
            getView().setEnable(Boolean.FALSE, "bar_submit");
            getView().setEnable(Boolean.TRUE, "bar_audit");
            getView().setVisible(Boolean.TRUE, "bar_unsubmit", "bar_audit");

        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            getView().setVisible(Boolean.FALSE, "bar_submit", "bar_submitandnew");
            getView().setEnable(Boolean.FALSE, "bar_audit");
            getView().setVisible(Boolean.TRUE, "bar_unaudit", "bar_applyissue", "tblinvmanage", "bar_confirminvoiced");

            DynamicObject org = (DynamicObject) getModel().getValue("org");
            boolean ar001 = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "ar_001");
            getView().setVisible(!ar001, "bar_pushar");
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // Each import stage is delegated to the shared helper after the base class has run.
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
    // --------------------------------工具方法-----------------------------


    protected Optional<DynamicObject> getDynamicObjectFromDb(String entityName, String properties, QFilter[] filters) {
        // With no criteria it returns empty without querying, so a call can never load an
        // arbitrary record.
        if (filters.length == 0) {
            return Optional.empty();
        }
        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache(entityName, properties, filters);
        return Optional.ofNullable(result);
    }

    /**
     * Builds criteria from a number and/or name. bd_operator matches on operatornumber. Number
     * "A1" with name "X" gives number=A1 AND name=X, and when both are empty it returns an empty
     * array.
     */
    protected QFilter[] getQFilter(String entityName, String name, String number) {
        QFilter filters = null;
        String numberName = "bd_operator".equals(entityName) ? "operatornumber" : "number";
        if (!EmptyUtils.isEmpty(number)) {
            filters = new QFilter(numberName, "=", number);
        }
        if (!EmptyUtils.isEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            if (filters == null) {
                return nameFilter.toArray();
            }
            filters.and(nameFilter);
        }
        if (filters == null) {
            return new QFilter[0];
        }
        return filters.toArray();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to "entry" while a row copy is active are handled. Each one gets a full
        // recalculation, an unverified quantity equal to its quantity, and a base quantity. The
        // header and red flag are updated once at the end.
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        if (isCopyEntryRow && "entry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                calculatorEntryAmt(getModel(), index, false);
                BigDecimal qty = (BigDecimal) getModel().getValue("e_quantity", index);
                getModel().setValue("e_unverifiedwriteoffqty", qty, index);
                calculateBaseQty(index);
            }
            calculateHeadAmt();
            this.setRedInvoice();
        }
    }


    /**
     * 处理开票金额为负数时标记表头的“红票”字段
     */
    private void setRedInvoice() {
        // The bill counts as red only when the header total is below zero: −50 gives true, 0 gives
        // false.
        getModel().setValue("redinvoice", BigDecimal.ZERO.compareTo((BigDecimal) getModel().getValue("recamount")) > 0);
    }

    private boolean isPushedBill() {
        // A bill counts as pushed when its sourcebillid is above zero; isCopy bills have this
        // cleared in afterBindData.
        long sourceBillId = getModel().getDataEntity().getLong("sourcebillid");
        return sourceBillId > 0;
    }

    /**
     * @Description beforeFieldPostBack 回传事件，提示单位折扣为100场景
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Checks the discount rate before it reaches the model, and only in PERCENT mode. A value
        // above 100 is rejected, and the message shows rowIndex+1 as the row number. Exactly 100
        // is rejected in include-tax mode. Each rejection cancels the post and redraws the old
        // value, so 100 without tax inclusion is accepted.
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();

        int rowIndex = e.getRowIndex();

        switch (key) {
            case "e_discountrate":
                if (DiscountModeEnum.PERCENT.getValue()
                        .equals(getModel().getValue("e_discountmode"))) {
                    if (value == null) {
                        return;
                    }
                    BigDecimal discountrate = new BigDecimal(value.toString());
                    if (discountrate.compareTo(BigDecimal.valueOf(100)) > 0) {
                        getView().showTipNotification(ResManager.loadKDString("“明细”第%s行“单位折扣(率)”字段录入的数字不能超过100。",
                                "InvoiceEdit_6", "fi-ar-formplugin", new Object[]{rowIndex + 1}));
                        e.setCancel(true);
                        this.getView().updateView("e_discountrate", rowIndex);
                        return;
                    }
                    boolean isPriceTax = (boolean) getModel().getValue("isincludetax");
                    if (isPriceTax
                            && discountrate.compareTo(BigDecimal.valueOf(100)) == 0) {
                        getView()
                                .showTipNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改。",
                                        "InvoiceEdit_16", "fi-ar-formplugin", new Object[]{}));
                        e.setCancel(true);
                        this.getView().updateView("e_discountrate", rowIndex);
                    }
                }
            default:
                break;
        }
    }
}
