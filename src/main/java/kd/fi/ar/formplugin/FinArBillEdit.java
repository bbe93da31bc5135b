/*
 * Drives the finance receivable bill form (entity ar_finarbill), for both ordinary bills and
 * opening (isperiod) bills. Registration attaches lookup filters and click listeners. New, copied
 * and loaded bills are then given defaults, date limits and toolbar visibility from the org's
 * ar_init record, which is cached once in initInfo. Field edits, clicks, amount maths and import
 * are handed to helper handlers that are created lazily on first use. beforeDoOperation guards
 * operations, and afterDoOperation refreshes the view and the banners. Flags set before an
 * operation, such as isCopyEntryRow, splitRowMap and the ignoreCheck page-cache entry, are read by
 * the row-add and check steps that follow.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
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
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.fin.ArEditInBulkService;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.formplugin.base.ArBaseBillPlugin;
import kd.fi.ar.formplugin.formservice.fin.FinArBillAmtCalculateHandler;
import kd.fi.ar.formplugin.formservice.fin.FinArBillClickHandler;
import kd.fi.ar.formplugin.formservice.fin.FinArBillFormHelper;
import kd.fi.ar.formplugin.formservice.fin.FinArBillImportHelper;
import kd.fi.ar.formplugin.formservice.fin.FinArBillPlanEntryHelper;
import kd.fi.ar.formplugin.formservice.fin.FinArBillPropertyChangeHandler;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.form.FxLocalAmtHandler;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * Also registers itself as the entry grid's bind listener, so entryGridBindData runs each time
 * detail rows are bound and can set per-row edit state for the configuration and tracking fields.
 */
public class FinArBillEdit extends ArBaseBillPlugin implements EntryGridBindDataListener {

    /**
     * Initialisation record for the bill's org, created by loadInitInfo from the org present on
     * first use and never rebuilt after that. Supplies the start date, current date, standard
     * currency and exchange-rate table used for defaults and date limits.
     */
    private InitHelper initInfo;

    /**
     * Starts true and is set false when the org has no init record, when its init is already
     * finished for an opening bill, or when an opening bill is copied after init finished.
     * fillToolBar and fillToolBarForPeriod read it to hide almost every toolbar button.
     */
    private boolean isValidatePass = true;

    /**
     * Set true in beforeDoOperation for copyentryrow and splitrow. afterAddRow then recalculates
     * the new rows and resets their open quantities instead of filling customer defaults, and the
     * amount handler receives it through calculateAllAmtByDetailEntry.
     */
    private boolean isCopyEntryRow = false;
    /**
     * Invoice and delivery customer ids used as defaults for newly added detail rows. Loaded on
     * the first ordinary row add and loaded again only while it is null or empty.
     */
    private Map<String, Object> customersMap;

    /**
     * Created on the first propertyChanged call with this plugin as its owner, and reused for
     * every later field change.
     */
    private FinArBillPropertyChangeHandler propertyChangeHandler;

    /**
     * Shared by click and itemClick and created by whichever of them runs first.
     */
    private FinArBillClickHandler clickAndItemClickHandler;

    /**
     * Built from the view by getAmtCalculateHandler. Header recalculation, per-row recalculation
     * and foreign-currency recalculation all go through this one instance.
     */
    private FinArBillAmtCalculateHandler amtCalculateHandler;

    /**
     * Created only in beforeFieldPostBack when the bill has isfxlocal set, and then used for the
     * local-amount tolerance check.
     */
    private FxLocalAmtHandler fxLocalAmtHandler;

    /**
     * 拆分行时暂存所选行的核心单据、合同及来源信息
     */
    private Map<String, Object> splitRowMap = new HashMap<>(16);

    /**
     * Extension proxy passed to the plan-entry calculation. It is built once in
     * getPlanSplitPluginProvider.
     */
    private PluginProxy<IPlanRowSplit> planSplitPlugin;

    /**
     * Import helper bound to this model and page cache, created by getImportHelper for the three
     * import events.
     */
    private FinArBillImportHelper importHelper;


    @Override
    public void registerListener(EventObject e) {
        // The lookup filters below must be attached here, before any lookup can be opened.
        // filterMaterial and filterTaxrate read the org and the business date at this moment, not
        // when the lookup is opened.
        super.registerListener(e);

        filterbillType();
        filterMaterial();
        filterMaterialVersion();
        filterTaxrate();
        filterMeasureUnit();
        filterPayproperty();
        filterConfiguredCode();
        filterAsstact();

        // Clicks on the core bill number and on the duplicate-bill banner buttons reach click(),
        // which hands them to FinArBillClickHandler.
        addClickListeners("e_corebillno", "sameinfo_view", "sameinfo_ignore");

        // 单据结算提醒的按钮
        this.addClickListeners("settleinfo_view", "settleinfo_ignore", "presettleinfo_view", "presettleinfo_ignore");

        // Item clicks on these two toolbars reach itemClick, which uses the same click handler.
        this.addItemClickListeners("advcontoolbarap");
        this.addItemClickListeners("advcontoolbarap1");

        EntryGrid entryGrid = this.getView().getControl("entry");
        // The detail grid may be absent from the layout, so the bind listener is added only when
        // the control exists.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IBillModel model = (IBillModel) this.getModel();
        // 是否期初单
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // An absent isPeriod parameter counts as an ordinary bill. This local value gates the
        // finished-init check below, while setHeadDefaultValue copies the same parameter into the
        // isperiod field.
        boolean isPeriod = parameter.getCustomParam("isPeriod") != null && (boolean) parameter.getCustomParam("isPeriod");
        // Imported bills get no defaults here, because the import events handled through
        // FinArBillImportHelper fill them.
        if (model.isFromImport()) {
            return;
        }

        // The order matters. The org is defaulted first, checkHasAuthOrg then stops when no org
        // exists, and only after that does checkOrgIsInit call loadInitInfo, which needs a
        // non-null org. Any failed check returns before defaults are written.
        this.setDefaultOrg();
        // 校验是否有组织权限
        boolean isHasAuthOrg = this.checkHasAuthOrg();
        if (!isHasAuthOrg) {
            return;
        }
        // 校验是否初始化
        boolean isOrgInit = this.checkOrgIsInit();
        if (!isOrgInit) {
            return;
        }
        // Opening bills may only be created while initialisation is unfinished. checkOrgIsFinished
        // returns true when init is already done, and then no defaults are set.
        if (isPeriod) {
            // 校验是否结束初始化
            boolean isOrgFinished = this.checkOrgIsFinished();
            if (isOrgFinished) {
                return;
            }
        }

        // Both calls depend on initInfo having been loaded by checkOrgIsInit above.
        this.setHeadDefaultValue();
        this.setPlanEntryDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IBillModel model = (IBillModel) this.getModel();
        // Here the opening flag is read from the bill itself, so loaded and copied bills keep the
        // toolbar layout they were saved with.
        Boolean isPeriod = (Boolean) model.getValue("isperiod");
        if (isPeriod) {
            fillToolBarForPeriod();
        } else {
            fillToolBar();
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an org there is no init record to load, so date limits and every later step are
        // skipped. The toolbar has already been filled at this point.
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        this.loadInitInfo();
        if (isPeriod) {
            this.setDatePropRangeForPeriod();
        } else {
            this.setDatePropRange();
        }

        // Applies the booking-date limits that BookDateHelper derives for this view.
        BookDateHelper.setBookDateRange(this.getView(), true);
        // A StdConfig switch whose value is the string "true" hides the push-to-invoice button.
        // Any other value, or no value, leaves the button as it is.
        if ("true".equals(StdConfig.get("isHiddenArInvoice"))) {
            this.getView().setVisible(false, "bar_pushinvoice");
        }

        // 期初单不做以下处理
        if (isPeriod) {
            return;
        }

        DynamicObject billtype = (DynamicObject) getModel().getValue("billtype");
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        // 有来源的借款保理单隐藏复制按钮
        if (EmptyUtils.isNotEmpty(sourceBillType) && "arfin_borrowar_BT_S".equals(billtype.getString("number"))) {
            this.getView().setVisible(false, "bar_copy");
        }

        // 结算提醒
        recSettleWarn();

        // Sets configuredcode and tracknumber visibility from the bill type and the source bill.
        controlVisibleForMTO();
        // 按应用控制按钮可见性
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), this.getView());

        // Retitles the counterparty field only while it still shows its default caption.
        setAsstactCaption();
        // 设置折扣率精度
        PrecisionHelper.setDiscountRatePrecision(getView());

        // 已审核时，根据系统参数显示冲抵调整
        if ("C".equals(this.getModel().getValue("billstatus"))) {
            // For bills with status C, parameters ar_026 and ar026_type are read for this org
            // only. The offset-adjust button shows only when ar_026 is true and ar026_type is "1".
            // For example, ar_026 true with type "2", or no parameter map at all, hides the
            // button.
            long orgId = org.getLong("id");
            Map<String, Object> paramMap = (Map<String, Object>) SystemParameterHelper.batchGetAppParameters(Boolean.TRUE, Collections.singletonList(orgId), new String[]{"ar_026", "ar026_type"}).get(orgId);
            if (paramMap == null || !((Boolean) paramMap.get("ar_026")) || !"1".equals(paramMap.get("ar026_type"))) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_coordinateapadjust"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {"bar_coordinateapadjust"});
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Head values run first because they reset basecurrency, whose amount precision
        // setHeadAmtAndEntryInfoForCopy then uses for the local amounts.
        this.setHeadValueForCopy();
        this.setHeadAmtAndEntryInfoForCopy();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base plugin handles the change first, and the shared FinArBillPropertyChangeHandler
        // then applies this bill's own reactions.
        super.propertyChanged(e);
        this.initPropertyChangeHandler();
        this.propertyChangeHandler.propertyChanged(e);
    }

    private void initPropertyChangeHandler() {
        if (propertyChangeHandler == null) {
            this.propertyChangeHandler = new FinArBillPropertyChangeHandler(this);
        }
    }

    /**
     * Runs while the rows are still present, so deleteDetailEntry can read their amounts and take
     * them off the header totals. Other entries are not affected.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("entry")) {
            deleteDetailEntry(e.getRowIndexs());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Once detail rows are gone, the receipt plan and the header due date are rebuilt from the
        // remaining rows.
        super.afterDeleteRow(e);
        if (e.getEntryProp().getName().equals("entry")) {
            this.calculatePlanEntryAndSetHeadDueDate();
        }
    }

    private void initClickHandler() {
        if (clickAndItemClickHandler == null) {
            this.clickAndItemClickHandler = new FinArBillClickHandler(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        this.initClickHandler();
        // Field-level clicks, such as the core bill number and the banner buttons, are dispatched
        // by FinArBillClickHandler.
        this.clickAndItemClickHandler.click(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.initClickHandler();
        // Toolbar clicks from the two toolbars registered in registerListener reach this handler.
        this.clickAndItemClickHandler.itemClick(evt);
    }


    /**
     * Fills the org only when it is empty, using the authorised org OrgHelper returns for app "ar"
     * and entity "ar_finarbill". When none is found the field stays empty, and checkHasAuthOrg
     * reports that.
     */
    private void setDefaultOrg() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            org = OrgHelper.getAuthorizedBankOrg("ar", "ar_finarbill", "47156aff000000ac");
            if (!ObjectUtils.isEmpty(org)) {
                this.getModel().setValue("org", org.getLong("id"));
            }
        }
    }

    /**
     * 校验是否有组织权限
     */
    private boolean checkHasAuthOrg() {
        // Returns false and shows an error when the org is still empty after setDefaultOrg, which
        // stops afterCreateNewData before loadInitInfo can be reached with a null org.
        boolean checkResult = true;
        // 如果结算组织为空，提示无组织权限
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            checkResult = false;
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "FinArBillEdit_25", "fi-ar-formplugin", new Object[0]));
        }
        return checkResult;
    }

    /**
     * 校验组织是否初始化
     */
    private boolean checkOrgIsInit() {
        boolean checkResult = true;
        // Loads the init record for the current org. An empty init id means the org has no ar_init
        // record.
        this.loadInitInfo();
        // 判断是否初始化
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            IBillModel model = (IBillModel) this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            this.getView().showErrorNotification(ResManager.loadKDString("请维护%s组织的初始化设置。", "FinArBillEdit_1", "fi-ar-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
            // Clearing isValidatePass makes the later toolbar fill hide nearly every button, so
            // the bill cannot be worked on.
            isValidatePass = false;
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 检查初始化是否结束
     */
    private boolean checkOrgIsFinished() {
        // The result is inverted compared with the other checks: true means init is finished and
        // the opening bill is blocked. A missing init record returns false.
        boolean checkResult = false;
        this.loadInitInfo();
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (initInfo.getInitId() != null && initInfo.isFinishInit()) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织“%s”初始化已完成，无法新增期初单据。", "FinArPeriodBillEdit_1", "fi-ar-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
            isValidatePass = false;
            checkResult = true;
        }
        return checkResult;
    }


    /**
     * 提取初始化信息
     */
    private void loadInitInfo() {
        // The cache is filled once. It needs a non-null org whose primary key is a long, so every
        // caller has to run after the org is known.
        if (initInfo == null) {
            IBillModel model = (IBillModel) this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            long orgId = (long) org.getPkValue();
            initInfo = new InitHelper(orgId, "ar_init");
        }
    }

    /**
     * 设置表头默认值
     */
    private void setHeadDefaultValue() {
        IBillModel model = (IBillModel) this.getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Copies the caller's opening flag into the isperiod field, so the bill and its later
        // reads agree with how the form was opened.
        if (parameter.getCustomParam("isPeriod") != null) {
            model.setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        boolean isPeriod = (boolean) model.getValue("isperiod");

        // Opening bills are priced in the init's standard currency, so currency and base currency
        // are the same, the rate is 1, and the rate table comes from init. All four dates are set
        // to the date DateUtils.getLastDay derives from the init start date.
        if (isPeriod) {
            //期初处理
            DynamicObject cur = initInfo.getStandardCurrency();
            model.setValue("currency", cur.getPkValue());
            model.setValue("basecurrency", cur.getPkValue());
            model.setValue("exchangerate", 1);
            model.setValue("exratetable", initInfo.getExrateTable().getPkValue());
            Date startDate = initInfo.getStartDate();
            Date lastDay = DateUtils.getLastDay(startDate, 1);
            this.getModel().setValue("bizdate", lastDay);
            this.getModel().setValue("acctagecalcdate", lastDay);
            this.getModel().setValue("invoicedate", lastDay);
            this.getModel().setValue("exratedate", lastDay);
        } else {
            // Ordinary bills take their currency, dates and related defaults from
            // FinArBillFormHelper.createByInit, using the init record and the page cache.
            FinArBillFormHelper.createByInit(model, this.getPageCache(), initInfo);
        }

        //日期控制
        BookDateHelper.setBookDateAndRange(this.getView(), true);

        // 设置默认的结算类型
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        if (settleTypeId != 0L) {
            this.getModel().setValue("settlementtype", settleTypeId);
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        // The receiving org and the sales org fall back to the settlement org only when they are
        // empty and the org has the matching fisbankroll or fissale flag.
        if (ObjectUtils.isEmpty(model.getValue("recorg")) && org.getBoolean("fisbankroll")) {
            model.setValue("recorg", org.getPkValue());
        }
        if (ObjectUtils.isEmpty(model.getValue("salesorg")) && org.getBoolean("fissale")) {
            model.setValue("salesorg", org.getPkValue());
        }

        //单据来源默认为手工录入
        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());

        //支持多收款计划拆分
        DynamicObject finBill = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        model.setValue("splitscheme", splitScheme);
    }

    private void setPlanEntryDefaultValue() {
        // A new bill starts with its receipt plan and header due date computed from the defaults
        // set so far.
        this.calculatePlanEntryAndSetHeadDueDate();
    }

    private void calculatePlanEntryAndSetHeadDueDate() {
        // Recomputes the plan rows and the header due date from the current bill. The split
        // extension proxy lets extensions change how plan rows are split.
        FinArBillPlanEntryHelper.calculatePlanEntryAndSetHeadDueDate(this.getView(), getPlanSplitPluginProvider());
    }

    /**
     * 收款计划拆分扩展插件
     *
     * @return PluginProxy<IPlanRowSplit>
     */
    private PluginProxy<IPlanRowSplit> getPlanSplitPluginProvider() {
        // The proxy wraps PlanRowSplitService as its default and is bound to the extension point
        // FI_AR_PLANENTRY_SPLIT. It is built once and reused.
        if(planSplitPlugin == null){
            planSplitPlugin = PluginProxy.create(PlanRowSplitService.getInstance(), IPlanRowSplit.class, "FI_AR_PLANENTRY_SPLIT");
        }
        return planSplitPlugin;
    }

    /**
     * 设置日期属性值的范围
     */
    private void setDatePropRange() {
        // An org without an init record gets no date limits at all.
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            return;
        }
        Date currentDate = initInfo.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = initInfo.getStartDate();
        }
        // 若为冲销单，则业务日期最小值为源单业务日期
        Boolean isWrittenOffBill = (Boolean) this.getModel().getValue("iswrittenoff");
        // A write-off bill may not be dated before its source bill. Any other bill may not be
        // dated before the init start date.
        if (isWrittenOffBill) {
            this.setWrittenOffBillBizDateRange();
        } else {
            DateEdit bizDate = (DateEdit) this.getControl("bizdate");
            bizDate.setMinDate(initInfo.getStartDate());
        }

        Date bizDate = (Date) getModel().getValue("bizdate");
        // With no business date, today is used as the lower bound for every due-date control
        // below.
        if (bizDate == null) {
            bizDate = new Date();
        }
        DateEdit premDueDate = (DateEdit) this.getControl("premduedate");
        premDueDate.setMinDate(bizDate);
        DateEdit headDueDateControl = (DateEdit) this.getControl("duedate");
        // The head due date's minimum is first the business date. If a due date is already set, it
        // becomes the minimum instead, so the due date can be moved later but not earlier. For
        // example, with the business date on day 1 and the due date on day 10, the earliest
        // allowed due date is day 10.
        headDueDateControl.setMinDate(bizDate);
        Date headDueDate = (Date) this.getView().getModel().getValue("duedate");
        if (headDueDate != null) {
            headDueDateControl.setMinDate(headDueDate);
        }

        //收款计划
        DateEdit planDueDate = (DateEdit) this.getControl("planduedate");
        // Plan due dates must fall between the business date and the head due date. A null head
        // due date is passed straight through as the maximum.
        planDueDate.setMinDate(bizDate);
        planDueDate.setMaxDate((Date) this.getModel().getValue("duedate"));
    }

    /**
     * 设置日期属性值的范围
     */
    private void setDatePropRangeForPeriod() {
        // No init record means no date limits.
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            // 未初始化
            return;
        }
        Date startDate = initInfo.getStartDate();
        Date lastDay = kd.fi.arapcommon.util.DateUtils.getLastDay(startDate, 1);
        // 业务日期最大值为启用日期的前一天
        DateEdit bizdate = (DateEdit) this.getControl("bizdate");
        // An opening bill's business date cannot be later than the date derived from the init
        // start date, so it stays before the period in use.
        bizdate.setMaxDate(lastDay);

        // Unlike setDatePropRange, there is no fallback to today here. A null business date is
        // passed on as the minimum for the due-date controls.
        Date bizDate = (Date) getModel().getValue("bizdate");
        DateEdit premDueDate = (DateEdit) this.getControl("premduedate");
        premDueDate.setMinDate(bizDate);
        DateEdit headDueDate = (DateEdit) this.getControl("duedate");
        headDueDate.setMinDate(bizDate);

        //收款计划
        DateEdit planDueDate = (DateEdit) this.getControl("planduedate");
        planDueDate.setMinDate(bizDate);
        planDueDate.setMaxDate((Date) this.getModel().getValue("duedate"));
    }

    /**
     * 按当前行物料过滤配置号
     */
    private void filterConfiguredCode() {
        // The filter is built when the lookup opens, from the material on the entry's current row.
        // With no material the list is not filtered. With a material, setFilter replaces any
        // earlier filter with material.id equal to that material.
        BasedataEdit billTypeF7 = this.getControl("configuredcode");
        billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (EmptyUtils.isNotEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material.id", "=", materialId);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }


    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = (BasedataEdit) this.getControl("payproperty");
        // The filters are added only when at least one detail row exists. The first row's source
        // id and the header source bill type must both be present, otherwise the lookup is left
        // unfiltered.
        paypropertyF7.addBeforeF7SelectListener((evt) -> {
            //根据来源单据设置收款条件
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
            if (entryEntity !=null && entryEntity.size() >=1) {
                // 单据id 与 单据类型
                Long srcId = (Long) this.getModel().getValue("e_srcid", 0);
                String srcType = (String) this.getModel().getValue("sourcebilltype");
                if (EmptyUtils.isEmpty(srcId) || EmptyUtils.isEmpty(srcType)) {
                    return;
                }
                QFilter billFilter = new QFilter("id", "=", srcId);
                String billStatus = (String) getModel().getValue("billstatus");
                // 根据业务单据和财务单据
                if ("ar_busbill".equals(srcType) || "ap_finapbill".equals(srcType) || "ar_finarbill".equals(srcType)) {
                    // For these three source types the source bill is read again by id, and the
                    // lookup is limited to payment properties with the same isbasedonamt setting.
                    // If the source bill is not found, the method returns and the status rule
                    // below does not run either.
                    DynamicObject bill = QueryServiceHelper.queryOne(srcType, "payproperty.isbasedonamt", billFilter.toArray());
                    if (bill == null) {
                        return;
                    }
                    ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                    ListFilterParameter lfp = lsp.getListFilterParameter();
                    lfp.getQFilters().add(new QFilter("isbasedonamt", "=", bill.getBoolean("payproperty.isbasedonamt")));
                }

                //针对模拟单
                if ("sim_original_bill".equals(srcType)) {
                    // A sim_original_bill source is looked up by the same id in ar_busbill, and
                    // the same isbasedonamt match is applied.
                    DynamicObject bill = QueryServiceHelper.queryOne("ar_busbill", "payproperty.isbasedonamt", billFilter.toArray());
                    if (bill == null) {
                        return;
                    }
                    ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                    ListFilterParameter lfp = lsp.getListFilterParameter();
                    lfp.getQFilters().add(new QFilter("isbasedonamt", "=", bill.getBoolean("payproperty.isbasedonamt")));
                }

                // Any status other than A also limits the list to the isbasedonamt setting of the
                // payment property already on the bill. For example, a bill with status B whose
                // property is amount-based can only switch to another amount-based property.
                if (!"A".equals(billStatus)) {
                    // 与当前付款属性的基准一致
                    DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
                    Boolean isbasedonamt = payproperty.getBoolean("isbasedonamt");
                    ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                    ListFilterParameter lfp = lsp.getListFilterParameter();
                    lfp.getQFilters().add(new QFilter("isbasedonamt", "=", isbasedonamt));
                }
            }
        });
    }

    /**
     * 应收期初单, 过滤掉单据类型不能选借款保理单
     */
    private void filterbillType() {
        BillTypeEdit billTypeF7 = (BillTypeEdit)this.getControl("billtype");
        // The filter is applied only to opening bills, where it removes the borrowing-factoring
        // bill type from the list. Ordinary bills see every type.
        billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            boolean isPeriod = (boolean) this.getModel().getValue("isperiod");
            if(isPeriod){
                QFilter filter = new QFilter("number", "<>", "arfin_borrowar_BT_S");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * 往来户过滤
     */
    private void filterAsstact() {
        ItemClassEdit asstactF7 = (ItemClassEdit)this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Only the bd_customer counterparty type is filtered, to records whose bizfunction
            // contains "2". Other types get no filter. The toString call requires asstacttype to
            // be set.
            String asstactType = this.getModel().getValue("asstacttype").toString();
            if ("bd_customer".equals(asstactType)) {
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    private void filterMaterial() {

        // 如果允许多物料，则不做过滤
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            boolean allowMultiMaterial = LineTypeHelper.getParam(org.getLong("id"), true);
            if (allowMultiMaterial) {
                return;
            }
        }

        BasedataEdit materialF7 = (BasedataEdit)this.getControl("e_material");
        materialF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 根据单据类型过滤物料类型
            DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
            if (ObjectUtils.isEmpty(billType)){
                return;
            }

            QFilter filter = null;
            // The filter depends on the bill type number. The standard type allows the material
            // types from MaterialFilterHelper, sersal allows type "9", salefee allows type "7",
            // and any other type gets no filter.
            if("arfin_standard_BT_S".equals(billType.getString("number"))){
                List<String> materialTypes = MaterialFilterHelper.getMaterialTypes();
                filter = new QFilter("materialtype", "in", materialTypes);
            } else if("arfin_sersal_BT_S".equals(billType.getString("number"))){
                filter = new QFilter("materialtype", "=", "9");
            } else if("arfin_salefee_BT_S".equals(billType.getString("number"))){
                filter = new QFilter("materialtype", "=", "7");
            }

            if(filter != null){
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                // The filter is added to the existing QFilters instead of replacing them, so
                // filters set elsewhere still apply.
                listFilterParameter.getQFilters().add(filter);
            }
        });
    }

    /**
     * 物料版本过滤
     */
    private void filterMaterialVersion() {
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        // The version filter is built by BaseDataHelper from this model for the "ar" app.
        BaseDataHelper.filterMaterialVersion(this.getModel(), materialVersionF7, "ar");
    }

    /**
     * 计量单位过滤
     */
    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
        // Measure units are limited to those that suit the material on the same detail row.
        FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
    }

    /**
     * 过滤税率
     */
    private void filterTaxrate() {
        // The tax-rate filter uses the business date at registration time. It is null for a new
        // bill whose default has not yet been set.
        Date bizdate = (Date) getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // The base plugin runs first, then the bill-specific import setup.
        this.getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Runs before the rows are written, again after the base plugin.
        this.getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // 多扩展点处理
        BizExtendHelper.afterImportDataArExt(e, this.getImportHelper(), this.getModel());
    }

    private void setAsstactCaption() {
        String asstactType = (String) this.getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算客户", "FinArBillEdit_36", "fi-ar-formplugin", new Object[0]);
        String asstactCaption = ResManager.loadKDString("往来户", "FinArBillEdit_37", "fi-ar-formplugin", new Object[0]);

        ItemClassEdit asstact = (ItemClassEdit) this.getControl("asstact");
        // Compares the field's current display name with the default counterparty caption. Any
        // other caption counts as customised, and the method returns without changing it.
        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        // 标题已被修改时不处理
        if (!asstactCaption.equals(asstName)) {
            return;
        }
        // The customer type shows the settlement-customer caption. Every other type shows the
        // counterparty caption again, so switching back restores it.
        if("bd_customer".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Every bind of the detail grid reapplies the MTO edit rules to the rows being bound.
        List<RowDataEntity> entities = e.getRows();
        // 控制MTO字段可编辑性
        this.controlEnableForMTO(entities);
    }

    /**
     * 是否显示MTO控制字段
     */
    private void controlVisibleForMTO() {
        // 默认显示
        this.getView().setVisible(Boolean.TRUE, new String[]{"configuredcode"});
        // Both fields are shown first. Only the borrowing-factoring branch below hides them again.
        this.getView().setVisible(Boolean.TRUE, new String[]{"tracknumber"});

        // 借款保理单根据源单类型控制
        DynamicObject billtype = (DynamicObject) getModel().getValue("billtype");
        if (EmptyUtils.isNotEmpty(billtype) && "arfin_borrowar_BT_S".equals(billtype.getString("number"))) {


            String sourceBillType = (String) getModel().getValue("sourcebilltype");
            String sourceBillId = (String) getModel().getValue("sourcebillid");
            // A borrowing-factoring bill keeps the fields only when its source is an ar_finarbill
            // with a source id and that source bill's type is standard. For example, a source type
            // of ar_busbill, or no source at all, hides both fields.
            if ("ar_finarbill".equals(sourceBillType) && StringUtils.isNotEmpty(sourceBillId)) {
                // The source id is stored as a string and parsed to long for the query. The source
                // bill must exist for the type number to be read.
                DynamicObject bill = QueryServiceHelper.queryOne("ar_finarbill", "billtype.number", new QFilter[]{new QFilter("id", "=", Long.parseLong(sourceBillId))});
                String srcBillTypeId = bill.getString("billtype.number");
                // 源单不是标准应收单时隐藏
                if (!"arfin_standard_BT_S".equals(srcBillTypeId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"configuredcode"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"tracknumber"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"configuredcode"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tracknumber"});
            }
        }
    }

    private void controlEnableForMTO(List<RowDataEntity> entries) {
        // 有来源单据时配置号和跟踪号不可编辑
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        // Any source bill type locks configuredcode and tracknumber on each bound row, using the
        // row's position in the list as the row index.
        if (EmptyUtils.isNotEmpty(sourceBillType)) {
            for (int i = 0; i < entries.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"configuredcode"});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"tracknumber"});
            }
            // 来源于发票且只有一种源单时允许编辑
            if ("ar_invoice".equals(sourceBillType)) {
                // For invoice sources, BOTP source lookup is run on this bill. When exactly one
                // source entity type comes back, the fields are unlocked again.
                long billId = (long) getModel().getValue("id");
                Map<String, HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills("ar_finarbill", billId);
                if (findSourceBills.size() == 1) {
                    for (int i = 0; i < entries.size(); i++) {
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"configuredcode"});
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"tracknumber"});
                    }
                }
            }
        }
    }

    // 控制MTO字段的可编辑性  修改物料触发
    public void changeMtoEnable(DynamicObject material, int row) {
        //获取组态属性
        String configproperties = (String) material.get("configproperties");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long masterid = (Long) material.getLong("masterid");
        Set<Long> masterids = new HashSet<Long>(1);
        masterids.add(masterid);
        // The map is keyed by master id, so a material with no trace-way entry gives null here,
        // and null leaves tracknumber locked.
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);
        // 控制组态代码是否可编辑
        if ("2".equals(configproperties)) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"configuredcode"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"configuredcode"});
        }

        // 追踪方式包含GZ001时跟踪号可编辑
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"tracknumber"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"tracknumber"});
        }
    }

    /**
     * 单据工具栏
     */
    private void fillToolBar() {

        // 1.控制单据工具栏隐藏
        // 所有单据状态下，都默认隐藏的按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit", "bar_unsubmit", "bar_del"});
        // 针对单据状态or功能条件隐藏的按钮处理
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_unaudit", "bar_generatevoucher", "bar_track", "bar_audit", "bar_adjust", "bar_pushinvoice","bar_cfmrec"});

        // A failed init check hides nearly every button, including new and print, and returns
        // before the status rules are applied.
        if (!isValidatePass) {
            // 隐藏所有按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher","calculatetaxcbtn"});
            return;
        }


        //追溯、新增按钮默认显示
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_track", "bar_new"});

        // 2.根据单据状态控制
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Status SAVE allows save, submit, delete and submit-and-new, and keeps the settle button
        // hidden.
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            // 暂存态
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit", "bar_del", "bar_submitandnew"});

            //审核后操作默认隐藏
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_settle"});

        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            // A submitted ordinary bill is shown disabled submit plus audit and unsubmit. A
            // submitted opening bill also shows unaudit and save.
            if (!(boolean) this.getModel().getValue("isperiod")) {
                // 提交态
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_submit"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_audit"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_unsubmit", "bar_audit"});
            } else {
                // 提交态
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_submit"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_audit", "bar_unaudit", "bar_submit", "bar_unsubmit", "bar_save"});
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");

            //提交时结算 参数控制,显示结算按钮
            boolean submitsettle = kd.fi.ar.helper.SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ar_016");
            if (submitsettle) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_settle"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tblwriteoff", "liquidate", "transfer", "tblloss", "arpushpayapply", "arpayrefund"});
            }
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            // 已审核
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_generatevoucher"});
            // An audited bill shows the post-audit buttons. An ordinary bill keeps audit visible
            // but disabled, and an opening bill hides new instead.
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_generatevoucher", "bar_unaudit", "bar_audit", "bar_adjust", "bar_settle", "bar_pushinvoice", "bar_settle", "baritemap", "tblwriteoff",
                    "liquidate", "transfer", "tblloss","arpushpayapply", "arpayrefund"});
            if (!(boolean) this.getModel().getValue("isperiod")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_audit"});
            } else {
                // 期初单时
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // 参数ar_005开启时隐藏确认收入
            boolean ar005 = kd.fi.ar.helper.SystemParameterHelper.getParameterBoolean((long) org.getPkValue(), "ar_005");
            this.getView().setVisible(!ar005, new String[]{"bar_cfmrec"});

        }

        // 单据处于冲销时
        if ((boolean) this.getModel().getValue("iswrittenoff")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_unaudit", "bar_submit", "bar_submitandnew"});
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 参数ar_005开启时隐藏确认收入
        if (kd.fi.ar.helper.SystemParameterHelper.getParameterBoolean((long) org.getPkValue(), "ar_005")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_cfmrec"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_cfmrec"});
        }
    }

    /**
     * 处理期初状态的按钮
     */
    private void fillToolBarForPeriod() {
        // Same failed-init rule as fillToolBar, without calculatetaxcbtn in the list.
        if (!isValidatePass) {
            //隐藏所有按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher"});
            return;
        }

        String billStatus = this.getModel().getDataEntity().getString("billstatus");

        // Submitted opening bills show submit and unsubmit. Saved ones have submit enabled.
        if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {

            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_unsubmit"});
        }

        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});//可提交
        }

        FieldEdit baddebtamt = (FieldEdit) this.getView().getControl("baddebtamt");
        // The bad-debt amount becomes mandatory exactly when the bad-debt flag is set.
        baddebtamt.setMustInput((Boolean) this.getModel().getValue("isbaddebt"));
    }

    /**
     * 校验业务类型与供应商的VMI属性是否匹配
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {
        // Missing business type or supplier counts as a match. The only mismatch is a supplier
        // with enablevmi off combined with a business type whose domain is "6". The supplier is
        // read from the cache by the counterparty id.
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
            return true;
        }
        boolean isMatch = true;
        String domain = bizType.getString("domain");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi", new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
        boolean enableVmi = supplier.getBoolean("enablevmi");
        if (!enableVmi && "6".equals(domain)) {
            isMatch = false;
        }
        return isMatch;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IFormView view = this.getView();
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        // A confirmed write-off prompt, raised from the operationConfirm callback in
        // closedCallBack, now runs the operation.
        if (Objects.equals(callBackID, "writeoff") && isOK) {
            // 冲销单网页确认消息
            view.invokeOperation("writeoff");
        }

        if (Objects.equals(callBackID, "opcheck") && isOK) {
            // 非标操作网页确认信息
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            // The ignoreCheck flag is set before invoking, so the next beforeDoOperation skips the
            // SZJK-PRE-0057 check once and clears the flag. The confirmed operation is then logged
            // against the bill number.
            this.getPageCache().put("ignoreCheck", "true");
            view.invokeOperation(operateKey);

            // 非标操作日志
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ar_finarbill", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }

        // 确认后前端选中用户选择的业务类型值
        if ("biztype".equals(messageBoxClosedEvent.getCallBackId())) {
            // Yes keeps the new business type. A supplier that fails isVmi is cleared, every
            // detail row is dropped for a single blank row, and all amounts are recalculated from
            // the header.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 供应商与业务类型不匹配时清空往来户
                String type = (String) this.getModel().getValue("asstacttype");
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    if (!this.isVmi(bizType, supplier)) {
                        this.getModel().setValue("asstact", null);
                    }
                }

                // 清空明细分录
                this.clearEntry();

                // 全单计算金额数量
                this.calculateAllAmtByHead();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                // 获取存储的业务类型ID
                String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
                if (StringUtils.isNotEmpty(biztypeId)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    this.getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            // The saved id is removed after every answer to this prompt, including No, so an old
            // value cannot be reused later.
            this.getPageCache().remove("OLDBIZTYPEID");
        }
    }

    /**
     * 清空明细分录并新增一行
     */
    private void clearEntry() {
        // Sub-entries are deleted before their parent rows. One new blank row keeps the detail
        // grid from being empty.
        this.getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("entry");
        this.getModel().createNewEntryRow("entry");
    }


    private FinArBillAmtCalculateHandler getAmtCalculateHandler() {
        if (amtCalculateHandler == null) {
            // The handler holds the view it was built with and is shared by every calculate call
            // in this plugin.
            this.amtCalculateHandler = new FinArBillAmtCalculateHandler(this.getView());
        }
        return amtCalculateHandler;
    }

    private void calculateAllAmtByHead() {
        // Recalculates every row and the header totals from header-level values, as after a
        // business-type change.
        this.getAmtCalculateHandler().calculateAllAmtByHead();
    }

    private void calculateAllAmtByDetailEntry(int index, String changeKey, Object oldValue) {
        // Recalculates one row after changeKey changes from oldValue, then rolls the result up.
        // isCopyEntryRow tells the handler whether the row came from a copy or split.
        this.getAmtCalculateHandler().calculateAllAmtByDetailEntry(index, changeKey, oldValue, this.isCopyEntryRow);
    }

    /**外币计算*/
    private void ifFxCalculate(int detailIndex, String key, BigDecimal oldValue, BeforeFieldPostBackEvent e) {
        // Recomputes the local-currency amounts when a foreign amount field is about to change.
        // The event is passed on so the handler can cancel the change.
        this.getAmtCalculateHandler().ifFxCalculate(detailIndex, key, oldValue, e);
    }

    /**
     * 设置冲销单据的业务日期的最小值为冲销源单据的业务日期
     */
    private void setWrittenOffBillBizDateRange() {
        DateEdit writtenOffBillBizDate = (DateEdit) this.getView().getControl("bizdate");
        // The source bill id is read as a string and parsed, so a write-off bill must have a
        // numeric sourcebillid. If no source bill is found, the minimum date is left as it is.
        long sourcebillid = Long.parseLong(String.valueOf(this.getModel().getValue("sourcebillid")));
        DynamicObject srcBill = QueryServiceHelper.queryOne("ar_finarbill", "bizdate", new QFilter[]{new QFilter("id", "=", sourcebillid)});
        if (srcBill != null) {
            writtenOffBillBizDate.setMinDate(srcBill.getDate("bizdate"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String id = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // 多行核心单据号
        if ("coreBill".equals(id)) {
            ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
            this.getView().updateView("entry");
        }

        //可编辑分录 返回数据后更新
        if ("editinbulk".equals(id)) {
            // An empty result means the bulk editor was closed without changes. Otherwise the
            // edited rows are mapped back by srcEntryRowMap, iseditinbulk is set in the page
            // cache, and the whole view is redrawn.
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            if (ObjectUtils.isEmpty(returnMap)) {
                return;
            }
            DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
            Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");
            ArEditInBulkService editInBulkService = new ArEditInBulkService(this.getView(), this.getPluginName());
            editInBulkService.returnParent(returnEntrys, srcEntryRowMap);
            this.getPageCache().put("iseditinbulk", "true");
            this.getView().updateView();
        }

        if ("transfer".equals(id)) {
            // Closing the transfer-of-credit form opened in afterDoOperation reloads the bill.
            this.getView().invokeOperation("refresh");
        }

        //整单调整返回数据解析
        if ("ap_totaladjust".equals(id)){
            // The adjust dialog returns resultMap and an optional extFiledsMap. The three
            // adjustment values and every non-null extension field are passed as string variables
            // to the server-side billmodify operation. Without resultMap, nothing runs.
            Map<String,Map<String,Object>> resultMap = (Map<String,Map<String,Object>>) returnData;
            OperateOption option = OperateOption.create();
            if(EmptyUtils.isNotEmpty(resultMap)){
                Map<String,Object> adjustMap = resultMap.get("resultMap");
                if(adjustMap!=null){
                    option.setVariableValue("adjusttotalamt",adjustMap.get("adjusttotalamt").toString());
                    option.setVariableValue("adjusttotaltaxamt",adjustMap.get("adjusttotaltaxamt").toString());
                    option.setVariableValue("adjusttype",adjustMap.get("adjusttype").toString());
                    Map<String,Object> extFiledsMap = resultMap.get("extFiledsMap");
                    if(extFiledsMap!=null&&extFiledsMap.size()>0){
                        for(Map.Entry<String,Object> entry:extFiledsMap.entrySet()){
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            if(value == null){
                                continue;
                            }
                            option.setVariableValue(key,value.toString());
                        }
                    }

                    //服务端调整
                    this.getView().invokeOperation("billmodify",option);
                }
            }
        }

        //整单折扣返回数据解析
        if ("ap_totaldiscount".equals(id)){
            Map<String,Object> discountMap = (Map<String,Object>) returnData;
            if (discountMap == null) {
                return;
            }
            // Whole-bill discount is applied in two passes. Every non-gift row first has its
            // discount amount reset to zero with mode TOTAL and is recalculated, then
            // DiscountAmtHelper spreads the returned discount across the rows.
            IDataModel m = this.getModel();
            // 清空折扣额
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            if (entrys != null && entrys.size() > 0) {
                for (int i = 0; i < entrys.size(); i++) {
                    if (!((DynamicObject) entrys.get(i)).getBoolean("e_ispresent")) {
                        // Setting the values between beginInit and endInit, and then recalculating
                        // explicitly, controls exactly which calculation runs for each reset row.
                        m.beginInit();
                        m.setValue("e_discountamount", BigDecimal.ZERO, i);
                        m.setValue("e_discountmode", "TOTAL", i);
                        m.endInit();
                        this.calculateAllAmtByDetailEntry(i, "e_discountamount",
                                this.getModel().getValue("e_discountamount", i));
                    }
                }
            }

            DiscountAmtHelper discountService = new DiscountAmtHelper();
            discountService.setEntryDiscountAmt(BillModelFactory.getModel("ar_finarbill"), m, discountMap);

            // The rows are read again after the discount is spread, and every row, gift rows
            // included, is recalculated before the plan, amounts, entries and discount-rate
            // precision are refreshed.
            entrys = this.getModel().getEntryEntity("entry");
            for(int i=0; i<entrys.size(); i++) {
            	this.calculateAllAmtByDetailEntry(i, "e_discountamount", this.getModel().getValue("e_discountamount", i));
            }
            this.calculatePlanEntryAndSetHeadDueDate();
            this.getView().updateView("fs_amtinfo");
            this.getView().updateView("entry");
            this.getView().updateView("planentity");
            PrecisionHelper.setDiscountRatePrecision(getView());
        }

        if (returnData != null && "operationConfirm".equals(id)) {
            // 债权转移的单据冲销前需确认
            DynamicObject finArBill = (DynamicObject) this.getModel().getDataEntity();
            // A bill that came from a debt transfer needs an OK/Cancel confirmation, handled by
            // the writeoff branch of confirmCallBack. Any other bill is written off at once.
            if (finArBill.getBoolean("istransfer")) {
                this.getView().showConfirm(ResManager.loadKDString("债权转移业务的财务应收单，冲销操作不可逆，是否继续？", "FinArBillEdit_35", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
            } else {
                this.getView().invokeOperation("writeoff");
            }
        }
    }

    private void setHeadValueForCopy() {
        IBillModel model = (IBillModel) this.getModel();
        // A copy always starts as a manually entered bill, whatever the source type of the
        // original.
        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            this.loadInitInfo();

            boolean isPeriod = (boolean) model.getValue("isperiod");
            if (isPeriod) {
                // Copying an opening bill after init has finished is blocked. The method returns
                // before the business date, the base currency and the split scheme are reset.
                if (initInfo.isFinishInit()) {
                    this.isValidatePass = false;
                    this.getView().showErrorNotification(ResManager.loadKDString("组织“%s”初始化已完成，无法复制期初单据。", "FinArPeriodBillEdit_3", "fi-ar-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
                    return;
                }

                // 初始启用日期
                Date startDate = initInfo.getStartDate();
                Date lastDay = kd.fi.arapcommon.util.DateUtils.getLastDay(startDate, 1);
                this.getModel().setValue("bizdate", lastDay);
                this.getModel().setValue("exratedate", lastDay);
            } else {
                // An ordinary copy keeps the later of its own business date and the init current
                // date, or the start date when there is no current date. For example, an original
                // dated before the current period moves up to the current date, while a later
                // original keeps its own date. A missing business date counts as today.
                Date currentDate = ObjectUtils.isEmpty(initInfo.getCurrentDate()) ? initInfo.getStartDate() : initInfo.getCurrentDate();
                Date bizDate = (Date) this.getModel().getValue("bizdate");
                if (bizDate == null) {
                     bizDate = new Date();
                }
                model.setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);
            }
            //日期控制
            BookDateHelper.setBookDateAndRange(this.getView(), true);
            // The base currency is reset to the init's standard currency, whose amount precision
            // setHeadAmtAndEntryInfoForCopy then uses.
            this.getModel().setValue("basecurrency", initInfo.getStandardCurrency().getPkValue());
        }

        // 匹配收款计划拆分方案
        DynamicObject finBill = (DynamicObject) this.getModel().getDataEntity(true);
        // The copied bill is matched to a split scheme again with its new values, and null is
        // written when no scheme matches.
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        model.setValue("splitscheme", splitScheme);

    }

    private void setHeadAmtAndEntryInfoForCopy() {
        IBillModel model = (IBillModel) this.getModel();

        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        BigDecimal recAmount = (BigDecimal) model.getValue("recamount");
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        BigDecimal recLocalAmount = (BigDecimal) model.getValue("reclocalamt");
        int basePrecision = ((DynamicObject) model.getValue("basecurrency")).getInt("amtprecision");
        String quotation = (String) model.getValue("quotation");
        // A zero exchange rate forces the multiply branch below by setting quotation to "0", so no
        // division by zero can happen.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        // The copy is unsettled and unverified. Its open amounts equal its full amounts, and its
        // due date starts as today until the plan calculation at the end sets it.
        model.setValue("settlestatus", "unsettle");
        model.setValue("verifystatus", "unverify");
        model.setValue("unsettleamount", recAmount);
        model.setValue("unsettlelocalamt", recLocalAmount);
        model.setValue("unverifyamount", amount);
        model.setValue("uninvoicedamt", recAmount);
        model.setValue("duedate", new Date());
        model.setValue("uninvoicedlocalamt", recLocalAmount);

        // 遍历明细分录设置未核销、未确认数量
        DynamicObject baseUnit;
        BigDecimal converate;
        BigDecimal e_quantity;
        BigDecimal e_recAmount;
        BigDecimal e_amount;
        BigDecimal e_recLocalAmount;
        //处理复制的数量和明细数量为0的情况
        BigDecimal e_baseunitqty;
        int detailEntrySize = model.getEntryRowCount("entry");
        for (int i = 0; i < detailEntrySize; i++) {
            e_quantity = (BigDecimal) model.getValue("e_quantity", i);
            e_baseunitqty = (BigDecimal) model.getValue("e_baseunitqty", i);
            baseUnit = (DynamicObject) model.getValue("e_baseunit", i);
            // A zero quantity becomes 1. A zero base quantity is rebuilt from the unit coefficient
            // through UnitConvertHelper, but only when the coefficient is non-zero. Otherwise the
            // zero stays.
            if (e_quantity.compareTo(BigDecimal.ZERO) == 0 || ObjectUtils.isEmpty(e_quantity)) {
                e_quantity = BigDecimal.valueOf(1);
                model.setValue("e_quantity", e_quantity, i);
            }
            if (e_baseunitqty.compareTo(BigDecimal.ZERO) == 0 || ObjectUtils.isEmpty(e_baseunitqty)) {
                // 没有基本数量时按换算系数重新计算
                converate = (BigDecimal) model.getValue("e_unitcoefficient", i);
                if (!ObjectUtils.isEmpty(converate) && BigDecimal.ZERO.compareTo(converate) != 0) {
                    e_baseunitqty = UnitConvertHelper.getBaseunitqty(e_quantity, converate, baseUnit);
                    model.setValue("e_baseunitqty", e_baseunitqty, i);
                }
            }

            // Open invoice, verify and confirm quantities restart at the row's full quantity and
            // base quantity.
            model.setValue("e_uninvoicedqty", e_quantity, i);
            model.setValue("e_unverifyqty", e_quantity, i);
            model.setValue("e_unverifybaseqty", e_baseunitqty, i);
            model.setValue("e_unconfirmqty", e_quantity, i);
            model.setValue("e_unconfirmbaseqty", e_baseunitqty, i);
            e_recAmount = (BigDecimal) model.getValue("e_recamount", i);
            e_amount = (BigDecimal) model.getValue("e_amount", i);
            // With quotation "1" the local amount is amount divided by rate, otherwise amount
            // times rate, rounded half-up to the base currency precision. For example, amount 70
            // at rate 7 with precision 2 gives 10.00 when quotation is "1", and 490.00 otherwise.
            if ("1".equals(quotation)) {
                e_recLocalAmount = e_recAmount.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
            } else {
                e_recLocalAmount = e_recAmount.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
            }

            // 重置未核销、未锁定、未确认、未开票、未结算金额
            model.setValue("e_unverifyamt", e_amount, i);
            model.setValue("e_unlockamt", e_recAmount, i);
            model.setValue("e_unconfirmamt", e_amount, i);
            model.setValue("e_uninvoicedamt", e_recAmount, i);
            model.setValue("e_uninvoicedlocalamt", e_recLocalAmount, i);
            model.setValue("e_unsettleamt", e_recAmount, i);
            model.setValue("e_unsettlelocalamt", e_recLocalAmount, i);
        }
        // After the amounts are reset, the receipt plan and the real header due date replace the
        // placeholder date set above.
        this.calculatePlanEntryAndSetHeadDueDate();
    }

    private void deleteDetailEntry(int[] rowIndexs) {
        IBillModel model = (IBillModel) this.getModel();
        // 价税合计，金额，税额，调整金额
        BigDecimal deletePriceTaxTotalSum = BigDecimal.ZERO;
        BigDecimal deleteAmountSum = BigDecimal.ZERO;
        BigDecimal deleteTaxSum = BigDecimal.ZERO;
        BigDecimal deleteAdjustAmountSum = BigDecimal.ZERO;
        // 价税合计，金额，税额，调整金额（本位币）
        BigDecimal deletePriceTaxTotalBaseSum = BigDecimal.ZERO;
        BigDecimal deleteAmoutBaseSum = BigDecimal.ZERO;
        BigDecimal deleteTaxBaseSum = BigDecimal.ZERO;
        BigDecimal deleteAdjustAmountBaseSum = BigDecimal.ZERO;
        // Adds up eight amounts over the rows being deleted: receivable, amount, tax and
        // adjustment, each in document and local currency.
        for (int rowIndex : rowIndexs) {
            deletePriceTaxTotalSum = deletePriceTaxTotalSum.add((BigDecimal) model.getValue("e_recamount", rowIndex));
            deleteAmountSum = deleteAmountSum.add((BigDecimal) model.getValue("e_amount", rowIndex));
            deleteTaxSum = deleteTaxSum.add((BigDecimal) model.getValue("e_tax", rowIndex));
            deleteAdjustAmountSum = deleteAdjustAmountSum.add((BigDecimal) model.getValue("e_adjustamount", rowIndex));
            deletePriceTaxTotalBaseSum = deletePriceTaxTotalBaseSum.add((BigDecimal) model.getValue("e_reclocalamt", rowIndex));
            deleteAmoutBaseSum = deleteAmoutBaseSum.add((BigDecimal) model.getValue("e_localamt", rowIndex));
            deleteTaxBaseSum = deleteTaxBaseSum.add((BigDecimal) model.getValue("e_taxlocalamt", rowIndex));
            deleteAdjustAmountBaseSum = deleteAdjustAmountBaseSum.add((BigDecimal) model.getValue("e_adjustlocalamt", rowIndex));
        }

        // Each header total drops by the deleted rows' share. For example, a header receivable
        // amount of 300 with deleted rows of 100 and 50 becomes 150.
        BigDecimal priceTaxTotal = ((BigDecimal) model.getValue("recamount")).subtract(deletePriceTaxTotalSum);
        BigDecimal amount = ((BigDecimal) model.getValue("amount")).subtract(deleteAmountSum);
        BigDecimal tax = ((BigDecimal) model.getValue("tax")).subtract(deleteTaxSum);
        BigDecimal adjustAmount = ((BigDecimal) model.getValue("adjustamount")).subtract(deleteAdjustAmountSum);
        BigDecimal priceTaxTotalBase = ((BigDecimal) model.getValue("reclocalamt")).subtract(deletePriceTaxTotalBaseSum);
        BigDecimal amountBase = ((BigDecimal) model.getValue("localamt")).subtract(deleteAmoutBaseSum);
        BigDecimal taxBase = ((BigDecimal) model.getValue("taxlocamt")).subtract(deleteTaxBaseSum);
        BigDecimal adjustAmountBase = ((BigDecimal) model.getValue("adjustlocalamt")).subtract(deleteAdjustAmountBaseSum);

        model.setValue("recamount", priceTaxTotal);
        model.setValue("amount", amount);
        model.setValue("tax", tax);
        model.setValue("adjustamount", adjustAmount);
        model.setValue("reclocalamt", priceTaxTotalBase);
        model.setValue("localamt", amountBase);
        model.setValue("taxlocamt", taxBase);
        model.setValue("adjustlocalamt", adjustAmountBase);
        // The header open amounts are set equal to the new totals, so any earlier partial
        // settlement or invoicing shown in them is replaced.
        model.setValue("unverifyamount", amount);
        model.setValue("unsettleamount", priceTaxTotal);
        model.setValue("uninvoicedamt", priceTaxTotal);
        model.setValue("uninvoicedlocalamt", priceTaxTotalBase);
        model.setValue("unsettlelocalamt", priceTaxTotalBase);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The ignoreCheck flag set by the opcheck confirmation lets one operation skip the
        // SZJK-PRE-0057 check and is cleared at once. Every other operation runs the check.
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        // 下推时执行定制控制
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Push and push-and-save run the SZJK-PRE-0017 control service with this bill's id.
        if (operate instanceof Push || operate instanceof PushAndSave) {
            Long pkValue = getModel().getDataEntity().getLong("id");
            Set<Long> billIds = new HashSet<>(1);
            billIds.add(pkValue);
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0017", null, new Object[]{billIds});
        }

        String key = operate.getOperateKey();
        // 点击提交、保存操作，校验金额合计与收款计划是否一致
        if (Objects.equals("submit", key) || Objects.equals("save", key)) {
            // Save and submit are blocked unless the receipt plan adds up to the header receivable
            // amount.
            this.checkAmount(args);
        }
        // deleteplanentry is cancelled when exactly one plan row remains, so the plan is never
        // left empty.
        if (operate instanceof DeleteEntry) {
            // 删除分录校验
            if (Objects.equals("deleteplanentry", operate.getOperateKey())) {
                int planRowCount = getModel().getEntryRowCount("planentity");
                args.setCancel(planRowCount == 1);
            }
        }

        // 分录复制判断
        if (Objects.equals("copyentryrow", key)) {
            EntryGrid entryGrid = this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            // Copy needs exactly one selected row. Zero or several selected rows cancel the
            // operation.
            if (selectRows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单行分录复制。", "FinArBillEdit_24", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 按价税合计计算、折扣率为100且非赠品的分录不允许复制
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entry");
            boolean isPriceTotal = (boolean) getModel().getValue("ispricetotal");
            String discountType = (String) getModel().getValue("e_discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal) getModel().getValue("e_discountrate", entryCurrentRowIndex);
            boolean isPresent = (boolean) getModel().getValue("e_ispresent", entryCurrentRowIndex);
            if (isPriceTotal && "PERCENT".equals(discountType)
                    && new BigDecimal("100").compareTo(discountRate) == 0
                    && !isPresent) {
                this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                args.setCancel(true);
                return;

            }
            // The flag makes afterAddRow treat the copied row as a copy, recalculating it and
            // resetting its open quantities.
            this.isCopyEntryRow = true;
        }

        //分录拆分判断
        if("splitrow".equals(key)){
            EntryGrid grid = this.getControl("entry");
            int[] selectRows = grid.getSelectRows();
            // Splitting also needs exactly one selected row and shows a tip rather than an error
            // when the count is wrong.
            if (selectRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行分录拆分。", "FinArBillEdit_47", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            isCopyEntryRow = true;

            // Fifteen fields covering the core bill, contract, group, source and split-dimension
            // links are taken from the selected row. afterAddRow copies them onto the first new
            // row and then clears the map.
            splitRowMap.put("e_corebilltype", getModel().getValue("e_corebilltype", selectRows[0]));
            splitRowMap.put("e_corebillno", getModel().getValue("e_corebillno", selectRows[0]));
            splitRowMap.put("corebillid", getModel().getValue("corebillid", selectRows[0]));
            splitRowMap.put("e_corebillentryseq", getModel().getValue("e_corebillentryseq", selectRows[0]));
            splitRowMap.put("corebillentryid", getModel().getValue("corebillentryid", selectRows[0]));
            splitRowMap.put("e_conbillentity", getModel().getValue("e_conbillentity", selectRows[0]));
            splitRowMap.put("e_conbillnumber", getModel().getValue("e_conbillnumber", selectRows[0]));
            splitRowMap.put("e_conbillrownum", getModel().getValue("e_conbillrownum", selectRows[0]));
            splitRowMap.put("e_conbillid", getModel().getValue("e_conbillid", selectRows[0]));
            splitRowMap.put("e_conbillentryid", getModel().getValue("e_conbillentryid", selectRows[0]));
            splitRowMap.put("groupnumber", getModel().getValue("groupnumber", selectRows[0]));
            splitRowMap.put("groupseq", getModel().getValue("groupseq", selectRows[0]));
            splitRowMap.put("e_srcid", getModel().getValue("e_srcid", selectRows[0]));
            splitRowMap.put("e_srcentryid", getModel().getValue("e_srcentryid", selectRows[0]));
            splitRowMap.put("e_splitdimensionid", getModel().getValue("e_splitdimensionid", selectRows[0]));


        }

        // 冲销单及未审核的单据不允许确认收入
        if (Objects.equals("cfmrec", key)) {
            // Both checks run on their own, so a write-off bill that is not at status C shows both
            // tips. Either one cancels the operation.
            boolean chargeAgainst = (Boolean) this.getModel().getValue("iswrittenoff");
            if (chargeAgainst) {
                this.getView().showTipNotification(ResManager.loadKDString("冲销单不允许确认收入。", "FinArBillList_23", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
            }
            String billstatus = (String) this.getModel().getValue("billstatus");
            if (!"C".equals(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据状态为已审核才能确认收入。", "FinArBillList_24", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

        // 控制新增收款计划
        if ("newplanentry".equals(key)) {
            DynamicObjectCollection planEntrys = this.getModel().getEntryEntity("planentity");
            // Plan rows already spread over more than one split dimension cannot take a manual new
            // row. For example, dimension ids {1, 2} block it, while {1} does not.
            Set<Integer> splitDimensionIds = planEntrys.stream().map(e -> e.getInt("p_splitdimensionid")).collect(Collectors.toSet());
            if (splitDimensionIds.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("收款计划已按照核心单据号或拆分方案拆分，不允许增行。", "FinArBillEdit_41", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
        if ("deleteplanentry".equals(key)) {
            int currentrow = this.getModel().getEntryCurrentRowIndex("planentity");
            DynamicObjectCollection planEntrys = this.getModel().getEntryEntity("planentity");
            // Deleting the last plan row of its split dimension is blocked. For example, with
            // dimensions [1, 1, 2], deleting the dimension-2 row is refused while either
            // dimension-1 row may go.
            int p_splitdimensionid = planEntrys.get(currentrow).getInt("p_splitdimensionid");
            List<DynamicObject> cureentSplitDimensionIds = planEntrys.stream().filter(e -> e.getInt("p_splitdimensionid") == p_splitdimensionid).collect(Collectors.toList());
            if (cureentSplitDimensionIds.size() == 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("相同拆分维度的收款计划行不允许全部删除。", "FinArBillEdit_42", "fi-ar-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    private void checkAmount(BeforeDoOperationEventArgs args) {
        BigDecimal recAmount = (BigDecimal) this.getModel().getValue("recamount");
        int count = this.getModel().getEntryRowCount("planentity");
        BigDecimal planPriceTax = BigDecimal.ZERO;
        Object source = args.getSource();
        String message = ResManager.loadKDString("收款计划的应收金额合计与整单的应收金额一致方可提交，请修改后重试。", "FinArBillEdit_16", "fi-ar-formplugin", new Object[0]);
        if (source instanceof Save) {
            message = ResManager.loadKDString("收款计划的应收金额合计与整单的应收金额一致方可保存，请修改后重试。", "FinArBillEdit_17", "fi-ar-formplugin", new Object[0]);
        }
        // Adds up planpricetax over all plan rows and compares the sum with compareTo, so the
        // scale does not matter. For example, 100.00 against 60 + 40 passes, while 60 + 39.99
        // cancels the operation with the save or submit message.
        for (int i = 0; i < count; i++) {
            planPriceTax = planPriceTax.add((BigDecimal) getModel().getValue("planpricetax", i));
        }
        if (recAmount.compareTo(planPriceTax) != 0) {
            this.getView().showErrorNotification(message);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "transfer":
                // After a successful transfer, the transfer-of-credit form opens modally with the
                // ids that succeeded. Its close is handled by the transfer branch of
                // closedCallBack.
                if (args.getOperationResult().isSuccess()) {
                    // 债权转移
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("ar_transferofcredit");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    fsp.setCustomParam("billIds", args.getOperationResult().getSuccessPkIds());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "transfer");
                    fsp.setCloseCallBack(closeCallBack);
                    this.getView().showForm(fsp);
                }
                break;
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // 按单据状态更新按钮
                fillToolBar();
                if (args.getOperationResult().isSuccess()) {
                    recSettleWarn();
                }
                break;
            case "invoicediffamt":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }

        // 反审核后更新界面
        if (Objects.equals(key, "unaudit") && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // 审核后更新界面
        if (Objects.equals(key, "audit") && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // 撤销提交后更新界面
        if ("unsubmit".equals(key) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // 提交后更新界面
        if ("submit".equals(key) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // 保存后更新界面
        if ("save".equals(key) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        //冲销保存后需更新界面
        boolean isWrittenOff = (boolean) this.getModel().getValue("iswrittenoff");
        if (Objects.equals(key, "save") && isWrittenOff && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

        // The duplicate-bill banner is hidden after every operation except refresh. For save and
        // submit, the SZJK-PRE-0071 duplicate check then runs again on the full bill and may show
        // the banner again.
        if(!"refresh".equals(key)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
        }
        if ("submit".equals(key) || "save".equals(key)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0071", new HashMap<String, List<String>>(2), new Object[]{this.getModel().getDataEntity(true)});
            sameBillWarn(sameBillInfo);
        }

        // 按应用控制按钮可见性
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), this.getView());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // 如果是收款计划新增行
        if ("planentity".equals(entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                this.createPlanRow(row.getRowIndex());
            }
        }

        // Copied or split detail rows are recalculated, and their open verify, invoice and confirm
        // quantities are set from the row's own quantity and base quantity.
        if (isCopyEntryRow && "entry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                this.calculateAllAmtByDetailEntry(index, "", BigDecimal.ZERO);
                BigDecimal qty = (BigDecimal) this.getModel().getValue("e_quantity", index);
                BigDecimal baseQty = (BigDecimal) this.getModel().getValue("e_baseunitqty", index);
                this.getModel().setValue("e_unverifyqty", qty, index);
                this.getModel().setValue("e_unverifybaseqty", baseQty, index);
                this.getModel().setValue("e_uninvoicedqty", qty, index);
                this.getModel().setValue("e_unconfirmqty", qty, index);
                this.getModel().setValue("e_unconfirmbaseqty", baseQty, index);

                // Only the first new row takes the stored split links, because the map is cleared
                // right after. Rows added without a preceding splitrow find the map empty.
                if (!splitRowMap.isEmpty()) {
                    this.getModel().setValue("e_corebilltype", splitRowMap.get("e_corebilltype"), index);
                    this.getModel().setValue("e_corebillno", splitRowMap.get("e_corebillno"), index);
                    this.getModel().setValue("corebillid", splitRowMap.get("corebillid"), index);
                    this.getModel().setValue("e_corebillentryseq", splitRowMap.get("e_corebillentryseq"), index);
                    this.getModel().setValue("corebillentryid", splitRowMap.get("corebillentryid"), index);
                    this.getModel().setValue("e_conbillentity", splitRowMap.get("e_conbillentity"), index);
                    this.getModel().setValue("e_conbillnumber", splitRowMap.get("e_conbillnumber"), index);
                    this.getModel().setValue("e_conbillrownum", splitRowMap.get("e_conbillrownum"), index);
                    this.getModel().setValue("e_conbillid", splitRowMap.get("e_conbillid"), index);
                    this.getModel().setValue("e_conbillentryid", splitRowMap.get("e_conbillentryid"), index);
                    this.getModel().setValue("groupnumber", splitRowMap.get("groupnumber"), index);
                    this.getModel().setValue("groupseq", splitRowMap.get("groupseq"), index);
                    this.getModel().setValue("e_srcid", splitRowMap.get("e_srcid"), index);
                    this.getModel().setValue("e_srcentryid", splitRowMap.get("e_srcentryid"), index);
                    this.getModel().setValue("e_splitdimensionid", splitRowMap.get("e_splitdimensionid"), index);

                    //重置
                    splitRowMap.clear();
                }
            }
        }

        // Ordinary row adds load the header's default invoice and delivery customers once. Each id
        // is written to the new rows unless it is empty or the string "0".
        if (!isCopyEntryRow && "entry".equals(entryProp.getName())) {
            if (customersMap == null || customersMap.size() == 0) {
                customersMap = FinArBillHelper.setCustomersToViewCash(this.getModel(), this.getPageCache());
            }
            Object invoiceCustomerId = customersMap.get("invoiceCustomerId");
            Object deliverCustomerId = customersMap.get("deliverCustomerId");
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                if (EmptyUtils.isNotEmpty(invoiceCustomerId) && !"0".equals(invoiceCustomerId)) {
                    this.getModel().setValue("e_invoicecustomerid", invoiceCustomerId, rowIndex);
                }
                if (EmptyUtils.isNotEmpty(deliverCustomerId) && !"0".equals(deliverCustomerId)) {
                    this.getModel().setValue("e_delivercustomerid", deliverCustomerId, rowIndex);
                }
            }
        }
    }

    /**
     * 收款计划新增行事件
     */
    private void createPlanRow(int i) {
        // Due-date defaults apply only to rows without a plan due date, so rows that already carry
        // one keep it.
        Date dueDate = (Date) this.getModel().getValue("duedate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        if (this.getModel().getValue("planduedate", i) == null) {
            this.getModel().setValue("planduedate", dueDate, i);
        }
        Object settlementType = this.getModel().getValue("settlementtype");
        // The row gets the header settlement type's primary key, or null when the header has none.
        if (settlementType != null) {
            DynamicObject obj = (DynamicObject) settlementType;
            settlementType = obj.getPkValue();
        }
        this.getModel().setValue("plansettletype", settlementType, i);


        DateEdit plandutedate = (DateEdit) this.getView().getControl("planduedate");
        // When both dates exist, the plan due-date control's maximum becomes the head due date,
        // converted by DateUtils.getDataFormat.
        if (dueDate != null && bizDate != null) {
            plandutedate.setMaxDate(kd.fi.arapcommon.util.DateUtils.getDataFormat(dueDate, true));
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        // Header fields post back with row index -1 and are skipped. Only detail fields are
        // checked here.
        if (-1 == rowIndex) {
            return;
        }
        IDataModel m = this.getModel();
        // 外币价税合计折本位币
        boolean isFXPriceTotal = (boolean) m.getValue("isfxpricetaxtotal");
        // 是否外币
        boolean isFX = (boolean) m.getValue("isfx");
        // 是否存在外币锁定本位币值的情况
        boolean isFxLocal = (boolean) m.getValue("isfxlocal");
        switch (key) {
            case "e_discountrate":
                if (ObjectUtils.isEmpty(value)) {
                    return;
                }
                // The typed value is checked before it reaches the model. An empty value is
                // allowed through unchecked.
                this.verifyDiscountRate(new BigDecimal(value.toString()), rowIndex, e);
                break;
            case "e_recamount":
            case "e_amount":
            case "e_tax":
            case "e_adjustamount":
                // The four amount fields trigger the foreign-currency recalculation only when the
                // bill is foreign-currency or uses foreign price-tax totals. The model still holds
                // the old value at this point, and it is passed along.
                if (!isFXPriceTotal && !isFX) {
                    break;
                }
                // 合计---本位币反算修改值源
                Object oldValue = m.getValue(key, rowIndex);
                this.ifFxCalculate(rowIndex, key, (BigDecimal) oldValue, e);
                break;
            case "e_quantity":
                // Clearing the quantity is refused. The old value is put back on screen and the
                // change is cancelled.
                if (value == null) {
                    Object oldValue2 = m.getValue(key, rowIndex);
                    FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue2, rowIndex);
                    e.setCancel(true);
                    return;
                }

                // 当付款属性为基于金额时，数量必须为1或-1
                DynamicObject payproperty = (DynamicObject) m.getValue("payproperty");
                // With an amount-based payment property, only 1 or -1 is accepted. For example, -1
                // passes, while 2 is put back with a tip.
                if (payproperty != null && payproperty.getBoolean("isbasedonamt")) {
                    if (ArApHelper.getBigDecimal(value).abs().compareTo(BigDecimal.ONE) != 0) {
                        Object oldValue3 = m.getValue(key, rowIndex);
                        FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue3, rowIndex);
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1。", "FinArBillEdit_21", "fi-ar-formplugin", new Object[0]));
                        return;
                    }
                }
                // A zero quantity is also put back and cancelled.
                if (BigDecimal.ZERO.compareTo(ArApHelper.getBigDecimal(value)) == 0) {
                    Object oldValue4 = m.getValue(key, rowIndex);
                    FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue4, rowIndex);
                    e.setCancel(true);
                    return;
                }
                // An accepted quantity is copied at once to the open verify, invoice and confirm
                // quantities of the row.
                m.setValue("e_unverifyqty", value, rowIndex);
                m.setValue("e_uninvoicedqty", value, rowIndex);
                m.setValue("e_unconfirmqty", value, rowIndex);
                break;
            case "e_localamt":
            case "e_taxlocalamt":
                // With isfxlocal, edited local amounts must stay within the tolerance of the
                // rate-based value. A cleared value counts as zero, and an out-of-range value is
                // refused with the bill number and a 1-based row number. For example, row index 2
                // is reported as row 3.
                if (isFxLocal) {
                    if (this.fxLocalAmtHandler == null) {
                        this.fxLocalAmtHandler = new FxLocalAmtHandler("ar_finarbill");
                    }
                    BigDecimal newValue = ObjectUtils.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(e.getValue().toString());
                    // 是否超过容差范围
                    boolean overRange = this.fxLocalAmtHandler.getFormToleranceServiceResult(rowIndex, key, newValue, this.getModel());
                    if (overRange) {
                        String message = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，金额本位币、税额本位币、应收金额本位币与按汇率计算的值差异超过容差范围，请修改（路径：基础服务云>基础资料>财务数据>容差方案）。", "FinArBillEdit_40", "fi-ar-formplugin", new Object[0]), getModel().getValue("billno"), rowIndex + 1);
                        this.getView().showErrorNotification(message);
                        this.getView().updateView(key, rowIndex);
                        e.setCancel(true);
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * 校验折扣率
     */
    private void verifyDiscountRate(BigDecimal discountRate, int rowIndex, BeforeFieldPostBackEvent e) {
        // Negative rates are refused in every discount mode, and the field is redrawn with its old
        // value.
        if (discountRate.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("请录入大于等于0的数字。", "FinArBillEdit_18", "fi-ar-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView("e_discountrate", rowIndex);
            return;
        }

        // In PERCENT mode, 100 is refused when the bill calculates from price-tax totals, and
        // anything above 100 is always refused. For example, 100 without price-tax totals is
        // accepted, and 120 is refused.
        if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("e_discountmode"))) {
            if (discountRate.compareTo(new BigDecimal(100)) == 0 && (Boolean) getModel().getValue("ispricetotal")) {
                this.getView().showMessage(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改。", "FinArBillEdit_32", "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView("e_discountrate", rowIndex);
            } else if (discountRate.compareTo(new BigDecimal(100)) > 0) {
                this.getView().showMessage(ResManager.loadKDString("请录入不超过100的数字。", "FinArBillEdit_19", "fi-ar-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView("e_discountrate", rowIndex);
            }
        }
    }

    /**
     * 单据结算提醒
     */
    private void recSettleWarn() {
        // Both banners are hidden first, so a bill that no longer qualifies does not keep a banner
        // from an earlier bind.
        getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
        getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        boolean submitSettle = kd.fi.ar.helper.SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ar_016");
        String billStatus = (String) model.getValue("billstatus");

        // 1. 系统参数为提交时结算，只有在已提交或已审核时才提醒、2. 否则只有审核之后才处理
        if (submitSettle && !"B".equals(billStatus) && !"C".equals(billStatus)) {
            return;
        } else if (!submitSettle && !"C".equals(billStatus)) {
            return;
        }

        BigDecimal unLockAmt = BigDecimal.ZERO;
        DynamicObjectCollection detailEntries = model.getEntryEntity("entry");
        // A bill whose detail rows have no unlocked amount left gets no banner.
        for (DynamicObject detailEntry : detailEntries) {
            unLockAmt = unLockAmt.add(detailEntry.getBigDecimal("e_unlockamt"));
        }

        if (unLockAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Object asstactType = model.getValue("asstacttype");
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        // 往来户为基础资料，需考虑该资料已被删除的情况
        if (asstact == null) {
            ItemClassEdit asstactControl = (ItemClassEdit) this.getControl("asstact");
            this.getView().showErrorNotification(ResManager.loadKDString("单据中%s已不存在。", "FinArBillEdit_6", "fi-ar-formplugin", new Object[]{asstactControl.getDisplayName()}));
            return;
        }
        // All base-data ids that share the counterparty's master id are collected, so receipts
        // that point to any of those records match.
        List<Long> baseDataIds = BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid"));
        // Queries cas_recbill receipts at status D and ar_receivedbill bills at status C for the
        // same org, counterparty type, counterparty ids and currency, with part-receivable types
        // and an unsettled amount that is not zero.
        QFilter recFilter = new QFilter("entry.e_settleorg", "=", org.getPkValue());
        recFilter.and("billstatus", "=", "D")
                .and("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE)
                .and("itempayertype", "=", asstactType)
                .and("itempayer", "in", baseDataIds)
                .and("currency", "=", currency.getPkValue())
                .and("entry.e_unsettledamt", "<>", 0);
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,e_settleorg,e_receivableamt,e_unsettledamt,e_receivingtype", new QFilter[]{recFilter});
        QFilter recedFilter = new QFilter("org", "=", org.getPkValue());
        recedFilter.and("billstatus", "=", "C")
                .and("rectype.ispartreceivable", "=", Boolean.TRUE)
                .and("asstacttype", "=", asstactType)
                .and("asstact", "in", baseDataIds)
                .and("currency", "=", currency.getPkValue())
                .and("entry.e_unsettledamt", "<>", 0);
        DynamicObject[] recedBills = BusinessDataServiceHelper.load("ar_receivedbill", "id,e_amount,e_unsettledamt", new QFilter[]{recedFilter});
        // 如果没有可结算单据，则不再提示
        if (ObjectUtils.isEmpty(recBills) && ObjectUtils.isEmpty(recedBills)) {
            return;
        }

        getView().setVisible(Boolean.TRUE, new String[]{"settleinfoflex"});
        // The count shown is the number of bills from both queries, not the number of entry rows.
        // For example, two receipts and one received bill give 3.
        int count = recBills.length + recedBills.length;
        Set<Long> preBillIds = new HashSet<>(16);
        BigDecimal recAmt = BigDecimal.ZERO;
        BigDecimal unsettleAmt = BigDecimal.ZERO;
        BigDecimal preRecableAmt = BigDecimal.ZERO;
        BigDecimal preUnsettleAmt = BigDecimal.ZERO;
        for (DynamicObject recBill : recBills) {
            DynamicObjectCollection entries = recBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // recAmt takes every entry's receivable amount. The unsettled and advance sums
                // take only entries whose settlement org is this org and whose receiving type is
                // part-receivable.
                recAmt = recAmt.add(entry.getBigDecimal("e_receivableamt"));
                DynamicObject settleOrg = entry.getDynamicObject("e_settleorg");
                DynamicObject receivingType = entry.getDynamicObject("e_receivingtype");
                if (settleOrg == null || org.getLong("id") != (long) settleOrg.getLong("id") || receivingType == null || !receivingType.getBoolean("ispartreceivable")) {
                    continue;
                }
                unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                // Receipt entries whose receiving type has biztype "101" also go into the advance
                // totals, and their bill ids go into preBillIds.
                if ("101".equals(receivingType.getString("biztype"))) {
                    preUnsettleAmt = preUnsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                    preRecableAmt = preRecableAmt.add(entry.getBigDecimal("e_receivableamt"));
                    preBillIds.add(recBill.getLong("id"));
                }
            }
        }
        for (DynamicObject recedBill : recedBills) {
            DynamicObjectCollection entries = recedBill.getDynamicObjectCollection("entry");
            // Every ar_receivedbill entry counts toward both the normal and the advance totals.
            for (DynamicObject entry : entries) {
                recAmt = recAmt.add(entry.getBigDecimal("e_amount"));
                unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                preUnsettleAmt = preUnsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
                preRecableAmt = preRecableAmt.add(entry.getBigDecimal("e_amount"));
                preBillIds.add(recedBill.getLong("id"));
            }
        }

        // All four totals are rounded half-up to the bill currency's amount precision before they
        // are formatted into the messages.
        int scale = currency.getInt("amtprecision");
        recAmt = recAmt.setScale(scale, RoundingMode.HALF_UP);
        unsettleAmt = unsettleAmt.setScale(scale, RoundingMode.HALF_UP);
        preRecableAmt = preRecableAmt.setScale(scale, RoundingMode.HALF_UP);
        preUnsettleAmt = preUnsettleAmt.setScale(scale, RoundingMode.HALF_UP);

        String msg = String.format(ResManager.loadKDString("已为您筛选出能够与本单结算的收款单%1$s笔，应收金额共计：%2$s，可结算金额：%3$s。", "FinArBillEdit_30", "fi-ar-formplugin", new Object[0]), count, recAmt, unsettleAmt);
        Label label = (Label) this.getView().getControl("settleinfo_labelap");
        label.setText(msg);

        // When advance receipts have an unsettled amount, the advance banner is shown and the main
        // banner's ignore button is hidden. Otherwise the ignore button is shown and the advance
        // banner stays hidden.
        if (preUnsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
            String preMsg = String.format(ResManager.loadKDString("已为您筛选出能够与本单结算的预收款单%1$s笔，应收金额共计：%2$s，可结算金额：%3$s。", "FinArBillEdit_44", "fi-ar-formplugin", new Object[0]), preBillIds.size(), preRecableAmt, preUnsettleAmt);
            Label prelabel = (Label) this.getView().getControl("presettleinfo_labelap");
            prelabel.setText(preMsg);
            getView().setVisible(Boolean.FALSE, new String[]{"settleinfo_ignore"});
            getView().setVisible(Boolean.TRUE, new String[]{"presettleinfoflex"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"settleinfo_ignore"});
            getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
        }
    }

    private FinArBillImportHelper getImportHelper() {
        if (importHelper == null) {
            // Created on the first import event and then kept for the rest of the import.
            this.importHelper = new FinArBillImportHelper(getModel(), getPageCache());
        }
        return importHelper;
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The duplicate banner starts hidden and is shown again only for bills at status A or B,
        // after the SZJK-PRE-0071 duplicate check runs on the full bill.
        this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
        Object billStatus = this.getModel().getValue("billstatus");

        if ("B".equals(billStatus) || "A".equals(billStatus)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0071", new HashMap<String, List<String>>(2), new Object[]{this.getModel().getDataEntity(true)});
            sameBillWarn(sameBillInfo);
        }
    }

    private void sameBillWarn(Map<String, List<String>> sameBillInfo) {
        // A null or empty result leaves the banner hidden.
        if (sameBillInfo == null || sameBillInfo.isEmpty()) {
            return;
        }

        this.getView().setVisible(Boolean.TRUE, new String[]{"sameinfoflex"});
        // Only the first list of bill numbers, in the map's iteration order, goes into the banner
        // text.
        List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
        Label label = (Label) this.getView().getControl("sameinfo_labelap");
        String message = ResManager.loadKDString("重复单据风险提醒：", "FinArBillEdit_45", "fi-ar-formplugin", new Object[0]);
        String billName = ResManager.loadKDString("财务应收", "FinArBillEdit_46", "fi-ar-formplugin", new Object[0]);
        label.setText(message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), billName)));
    }

}
