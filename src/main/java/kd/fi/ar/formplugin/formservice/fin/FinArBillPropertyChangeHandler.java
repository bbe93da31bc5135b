/*
 * Reacts to field edits on an accounts-receivable bill form by switching on the changed property's
 * name, then resetting dependent fields, recomputing amounts, narrowing date pickers or
 * re-splitting the receivable plan rows. propertyChanged is the single entry point. It first drops
 * the event when the bill status forbids changes, then runs the branch for that key. After that it
 * may re-match a split scheme, and it re-splits the plan when the key is a split dimension. Amount
 * arithmetic goes to a lazily built FinArBillAmtCalculateHandler, plan splitting goes to
 * FinArBillPlanEntryHelper with a lazily built extension proxy, and premium arithmetic goes to a
 * lazily built PremiumEditController; the org's init info and the candidate split schemes are
 * loaded once and then reused from fields.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.formplugin.formservice.PremiumEditController;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.arapcommon.form.AbstractBillEditHandler;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndFiller;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * Handles edits for the bill plugin passed to the constructor; every model and view call goes
 * through the accessors inherited from AbstractBillEditHandler.
 */
public class FinArBillPropertyChangeHandler extends AbstractBillEditHandler {

    /**
     * Stays null until loadInitInfo runs on a bizdate change; setDatePropRange and
     * setDatePropRangeForPeriod dereference it, so they may only run after loadInitInfo.
     */
    private InitHelper initInfo;

    /**
     * Decides from the billstatus value whether an edit is handled at all; propertyChanged returns
     * before any branch when it says no.
     */
    private final BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();
    private FinArBillAmtCalculateHandler amtCalculateHandler;
    /**
     * Holds the candidate schemes under the single key "matchSchemes". It is filled on the first
     * match and never refreshed, so later edits are matched against that first candidate list.
     */
    private Map<String, DynamicObject[]> splitSchemesCache;
    /**
     * Proxy to the plan-row split extension; it is built on first use by
     * getPlanSplitPluginProvider and reused for every later split.
     */
    private PluginProxy<IPlanRowSplit> planSplitPlugin;
    private PremiumEditController premiumEditController;

    public FinArBillPropertyChangeHandler(AbstractBillPlugIn billPlugIn) {
        super(billPlugIn);
    }

    /**
     * Only the first ChangeData is read, so the old value, new value and row index all come from
     * changeDatas[0], even when the change set holds several rows.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        Object oldValue = changeDatas[0].getOldValue();
        Object newValue = changeDatas[0].getNewValue();
        int currentIndex = changeDatas[0].getRowIndex();
        IDataModel model = getModel();
        String billStatus = (String) model.getValue("billstatus");
        // This gate returns before the switch and before the split-scheme matching and plan
        // splitting at the end of the method.
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }

        switch (key) {
            case "splitscheme":
                // A manually changed scheme re-splits the plan here; the automatic matching below
                // skips this key, so the user's choice is not replaced straight away.
                calculatePlanEntryAndSetHeadDueDate();
                break;
            case "currency":
                // A cleared currency is put back to its old value; the early return also skips the
                // scheme matching and plan splitting at the end.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                }
                // When there was no previous currency there is no precision to compare, so the
                // method returns before the discount-precision refresh and the tail logic.
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }
                int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
                int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
                // Only a change in amount precision forces a recalculation, for example from 2
                // decimals to 0; the discount precision below is refreshed even when the precision
                // is the same.
                if (oldPrecision != newPrecision) {
                    calculateAllAmtByHead();
                    //结算币别的金额精度发生变化，则重新精算应收计划
                    calculatePlanEntryAndSetHeadDueDate();
                }
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "billtype":
                if (newValue == null) {
                    //必录界面临时方案
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                break;
            case "exratetable":
            case "exratedate":
                // A cleared rate table or rate date is restored. A first-time value (old null)
                // returns early, and any other change does nothing locally and goes on only to the
                // tail logic.
                if (newValue == null) {
                    //必录界面临时方案
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                if (oldValue == null) {
                    return;
                }
                break;
            case "exchangerate":
                // An empty old rate is treated as zero. An empty new rate raises the notification
                // and stops, unless the old rate was exactly -1; so old 6.5 with new empty stops,
                // while old -1 with new empty goes on to the recalculation.
                BigDecimal oldExrate = BigDecimal.ZERO;
                if (!EmptyUtils.isEmpty(oldValue)) {
                    oldExrate = (BigDecimal) oldValue;
                }
                if (EmptyUtils.isEmpty(newValue) && (oldExrate.compareTo(BigDecimal.valueOf(-1L)) != 0)) {
                    getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。",
                            "FinArBillEdit_2",
                            "fi-ar-formplugin", new Object[0]));
                    return;
                }
                calculateAllAmtByHead();
                //汇率变化，重新精算应收计划
                calculatePlanEntryAndSetHeadDueDate();
                break;
            case "e_material":
                // The material-dependent row fields are cleared before materialChanged runs, so a
                // new material without a product line leaves e_productline empty and does not keep
                // the previous material's value.
                getModel().setValue("e_materialversion", null, currentIndex);

                // 清除配置号、跟踪号
                model.setValue("configuredcode", null, currentIndex);
                model.setValue("tracknumber", null, currentIndex);

                model.setValue("e_productline", null, currentIndex);
                //物料变化
                materialChanged(changeDatas);
                break;
            case "asstact":
                // 往来户关联收款条件
                setReceivingcond(newValue);
                // setReceivingcond has already run above, so clearing the counterparty also clears
                // paycond before the null check below.
                String asstactType = (String) model.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) model.getValue("asstact");
                // 往来户为空清空往来户关联的客户
                if (asstact == null) {
                    // Clearing the counterparty also clears the payment customer and the row
                    // customers; returning here skips the settlement-type lookup and the tail
                    // logic.
                    clearAssLinkcustomer();
                    return; // 需提前返回，否则影响后续逻辑
                }
                if ("bd_customer".equals(asstactType)) {
                    // 查询往来户上关联的开票客户、交货客户
                    Map<String, Object> customersMap = FinArBillHelper.setCustomersToViewCash(getModel(),
                            getView().getPageCache());
                    // The looked-up invoice and delivery customer ids are copied to every detail
                    // row, including null ids present in the map; an empty map leaves the rows
                    // untouched.
                    if (customersMap.size() > 0) {
                        int count = model.getEntryRowCount("entry");
                        Object invCustomerId = customersMap.get("invoiceCustomerId");
                        Object deliverCustomerId = customersMap.get("deliverCustomerId");
                        for (int i = 0; i < count; i++) {
                            model.setValue("e_invoicecustomerid", invCustomerId, i);
                            model.setValue("e_delivercustomerid", deliverCustomerId, i);
                        }
                    }
                }
                boolean isBizPartner = isBizPartner(asstact);// 是否业务往来
                // relationpay is set true only when the counterparty record has an
                // internal_company value (see isBizPartner).
                model.setValue("relationpay", isBizPartner);

                // 根据往来户获取结算方式带出来
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                // A result of 0 means no settlement type was found for this counterparty. The
                // existing head value is kept, and the return skips the scheme matching and plan
                // splitting.
                if (asstactSettleTypeId == 0) {
                    return;
                }
                model.setValue("settlementtype", asstactSettleTypeId);

                break;
            case "settlementtype":
                // 结算方式记录
                DynamicObject headSettleType = (DynamicObject) model.getValue("settlementtype");
                if (!ObjectUtils.isEmpty(headSettleType)) {
                    // Every plan row gets the head settlement type id; clearing the head value
                    // leaves the plan rows unchanged.
                    int planCount = model.getEntryRowCount("planentity");
                    for (int j = 0; j < planCount; j++) {
                        model.setValue("plansettletype", headSettleType.getLong("id"), j);
                    }

                }
                break;
            case "e_measureunit":
                // 计量单位
                calculateBaseQty(currentIndex);
                // The base quantity is derived first from the quantity as it stands, and only then
                // does calculateQty round the quantity to the new unit's precision.
                calculateQty(currentIndex);
                break;
            case "e_discountamount":
                // Only the row's discount rate and the rate precision are refreshed here; no
                // amounts are recalculated for a discount-amount edit.
                DiscountAmtHelper discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(currentIndex, this.getModel(), key,
                        BillModelFactory.getModel("ar_finarbill"));
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "e_discountmode":
                // Any mode change zeroes the rate, and the TOTAL mode also zeroes the discount
                // amount, before the row amounts are recalculated with the new mode.
                model.setValue("e_discountrate", BigDecimal.ZERO, currentIndex);
                //总金额折扣时，设置折扣额为0
                if ("TOTAL".equals(newValue)) {
                    model.setValue("e_discountamount", BigDecimal.ZERO, currentIndex);
                }
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                break;
            case "e_discountrate":
                // 设置扣点比例精度范围
            case "e_taxrate":
                // e_discountrate falls through to here, so both a rate edit and a tax-rate edit
                // refresh the row discount rate and then recalculate the row amounts.
                discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(currentIndex, this.getModel(), key,
                        BillModelFactory.getModel("ar_finarbill"));
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                break;
            case "e_ispresent":
                // A gift row needs a non-zero price. If both prices are 0, or the gift box is
                // unticked, the discount is reset; otherwise the row gets a 100 percent discount,
                // so price 10 with the box ticked gives mode PERCENT and rate 100.
                boolean isPriceTotal = (Boolean) getModel().getValue("ispricetotal");
                boolean curIsPresent = (Boolean) newValue;
                BigDecimal rice = (BigDecimal) model.getValue("e_unitprice", currentIndex);
                BigDecimal priceTax = (BigDecimal) model.getValue("e_taxunitprice", currentIndex);
                if (isPriceTotal) {
                    // The resets run between beginInit and endInit, so these writes do not start
                    // their own change handling. The gift-specific calculation and the explicit
                    // entry refresh after endInit then bring the amounts and the grid up to date.
                    getModel().beginInit();
                    // 含税、不含税单价同时为0不能赠送商品
                    if ((BigDecimal.ZERO.compareTo(rice) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0)
                            || (!curIsPresent)) {
                        model.setValue("e_discountmode", "NULL", currentIndex);
                        model.setValue("e_discountrate", BigDecimal.ZERO, currentIndex);
                        model.setValue("e_discountamount", BigDecimal.ZERO, currentIndex);
                    } else {
                        model.setValue("e_discountmode", "PERCENT", currentIndex);
                        model.setValue("e_discountrate", new BigDecimal(100), currentIndex);
                    }
                    getModel().endInit();
                    getAmtCalculateHandler().calculateAllAmtByDetailEntryPresent(currentIndex, key, oldValue);
                    this.getView().updateView("entry");
                } else {
                    // 含税、不含税单价同时为0不能赠送商品
                    if ((BigDecimal.ZERO.compareTo(rice) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0)
                            || (!curIsPresent)) {
                        // In the non-price-total path the writes go through normal change
                        // handling, and unticking resets only the mode, not the rate or the
                        // amount.
                        model.setValue("e_discountmode", "NULL", currentIndex);
                    } else {
                        model.setValue("e_discountmode", "PERCENT", currentIndex);
                        model.setValue("e_discountrate", new BigDecimal(100), currentIndex);
                    }
                }
                break;
            case "e_quantity":
                // The open quantities follow the new quantity. Rows sourced from ar_invoice count
                // it as invoiced and other rows as uninvoiced; unconfirmed is the new quantity
                // minus the confirmed quantity, so 10 minus 4 gives 6.
                model.setValue("e_unverifyqty", newValue, currentIndex);
                if ("ar_invoice".equals(getModel().getValue("sourcebilltype"))) {
                    model.setValue("e_invoicedqty", newValue, currentIndex);
                } else {
                    model.setValue("e_uninvoicedqty", newValue, currentIndex);
                }
                model.setValue("e_unconfirmqty", ((BigDecimal) newValue)
                        .subtract((BigDecimal) model.getValue("e_confirmedqty", currentIndex)), currentIndex);
                // 设置扣点比例精度范围
                discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(currentIndex, this.getModel(), key,
                        BillModelFactory.getModel("ar_finarbill"));
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                // 计算基本计量单位
                calculateBaseQty(currentIndex);
                // The base quantity is refreshed before the row amounts are recalculated from the
                // edited quantity.
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                break;
            case "e_unitprice":
            case "e_taxunitprice":
                // On a gift row only the edited price is checked: a zero value resets the mode to
                // NULL, and any other value restores a 100 percent discount.
                boolean isPresent = (Boolean) getModel().getValue("e_ispresent", currentIndex);
                if (isPresent) {
                    // 含税、不含税单价同时为0不能赠送商品
                    BigDecimal price = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        model.setValue("e_discountmode", "NULL", currentIndex);
                    } else {
                        model.setValue("e_discountmode", "PERCENT", currentIndex);
                        model.setValue("e_discountrate", new BigDecimal(100), currentIndex);
                    }
                }
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                break;
            case "isbaddebt":
                // 是否坏账
                boolean isBaddebt = (boolean) newValue;
                if (!isBaddebt) {
                    getModel().setValue("baddebtamt", null);
                }
                // 设置坏账金额录入必填
                FieldEdit baddebt = (FieldEdit) this.getView().getControl("baddebtamt");
                baddebt.setMustInput(isBaddebt);
                // 设置坏账金额录入可编辑
                getView().setEnable(isBaddebt, "baddebtamt");
                break;
            case "e_recamount":
            case "e_amount":
                // Without either foreign-currency flag, and unless the bill is an
                // arfin_borrowar_BT_S adjustment with a source bill type, the row is recalculated
                // as a normal detail edit; in every other case control falls through to the
                // foreign-currency path used by e_tax and e_adjustamount.
                String billTypeNo = ((DynamicObject) model.getValue("billtype")).getString("number");
                String srcBillType = ((String) model.getValue("sourcebilltype"));
                // 非外币录入且不是有来源单据的调账单时按明细行精算，否则按外币精算
                if ((!(Boolean) this.getModel().getValue("isfx")) && !(Boolean) this.getModel().getValue("isfxpricetaxtotal")
                        && (!("arfin_borrowar_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)))) {
                    calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                    break;
                }
            case "e_tax":
            case "e_adjustamount":
                // The old value goes to the foreign-currency calculation, and the handler receives
                // null as its fourth argument.
                ifFxCalculate(currentIndex, key, (BigDecimal) oldValue);
                break;
            case "recamount":
                // Any change to the head total also re-splits the plan, whether or not the premium
                // controller ran.
                recAmountChanged((BigDecimal) newValue);
                break;
            case "planpricetax":
                // 收款计划中的价税合计改变
                entryAmtChanged((BigDecimal) newValue, currentIndex);
                // The plan row's local and unsettled amounts are derived first, and then the
                // plan's split amounts are refreshed for the same row.
                PlanSplitAndFiller.calAmountPlanForView(getView(), currentIndex);
                break;
            case "e_localamt":
            case "e_taxlocalamt":
                // Local-amount edits are handled only when isfxlocal is set; otherwise the key
                // falls through to the tail logic without any calculation.
                boolean isFxLocal = (boolean) getModel().getValue("isfxlocal");
                if (isFxLocal) {
                    boolean isTansfer = (boolean) getModel().getValue("istransfer");
                    boolean isPremium = (boolean) getModel().getValue("ispremium");
                    //外币账龄调账单
                    DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
                    String sourceBillType = (String) getModel().getValue("sourcebilltype");
                    boolean isAdjustType = "arfin_borrowar_BT_S".equals(billType.getString("number")) && "ar_finarbill".equals(sourceBillType);
                    // The pre-edit amounts must be captured before the calculation below
                    // overwrites the row, because updateHeadValue uses them to adjust the head
                    // totals.
                    Map<String, BigDecimal> amountMap = getAmountMap(currentIndex, oldValue, key);
                    // Premium, transfer, and arfin_borrowar_BT_S bills sourced from ar_finarbill
                    // use the special-type calculation; all other bills use the plain
                    // local-currency calculation.
                    if (!isPremium && !isTansfer && !isAdjustType) {
                        getAmtCalculateHandler().ifFxLocalCalculate(currentIndex, key, (BigDecimal) newValue);
                    } else {
                        getAmtCalculateHandler().ifFxLocalCalculateToSpecialType(currentIndex, key, (BigDecimal) newValue);
                    }
                    // 刷新明细行本位币金额
                    updateViewEntry(currentIndex);
                    // 更新单头相关金额
                    getAmtCalculateHandler().updateHeadValue(currentIndex, amountMap);
                    //计算 计划汇总值
                    FinArBillPlanEntryHelper.calculatePlanEntry(getView(), getPlanSplitPluginProvider());
                }
                break;
            case "bizdate":
                // A cleared business date is restored, and the return skips the date ranges and
                // the plan re-split.
                if (newValue == null) {
                    //必录界面临时方案
                    FormServiceHelper.recoverOldValue(getView(), key, oldValue);
                    return;
                }
                // 计算业务日期和入账范围
                BookDateHelper.setBookDateAndRange(this.getView(), true);
                // loadInitInfo has to run before either range method, because both read initInfo.
                loadInitInfo();
                // 计算到期日控制范围
                Boolean isPeriod = (Boolean) getModel().getValue("isperiod");
                if (isPeriod) {
                    setDatePropRangeForPeriod();
                } else {
                    setDatePropRange();
                }
                // 重新精算应收计划
                calculatePlanEntryAndSetHeadDueDate();
                break;
            case "paycond":
                // Without a payment condition the head due date falls back to the business date
                // before the plan is re-split.
                if (newValue == null) {
                    // 到期日=业务日期
                    this.getModel().setValue("duedate", getModel().getValue("bizdate"));
                }
                // 重新精算应收计划
                calculatePlanEntryAndSetHeadDueDate();
                break;
            case "duedate":
                // The plan due-date maximum is set from the due date as it stands, and an empty
                // due date is then replaced by the business date.
                setPlanDuedateRange();
                if (newValue == null) {
                    this.getModel().setValue("duedate", getModel().getValue("bizdate"));
                }
                break;
            case "payproperty":
                //商品属性的值变化
                DynamicObject billtye = (DynamicObject) model.getValue("billtype");
                Object srcbillType = model.getValue("sourcebilltype");
                // arfin_borrowar_BT_S bills sourced from ar_finarbill skip the payproperty
                // recalculation; for all other bills FormServiceHelper.paypropertyChanged works
                // over the entry rows and their e_quantity field.
                if ("arfin_borrowar_BT_S".equals(billtye.getString("number")) &&
                        "ar_finarbill".equals(srcbillType)) {
                    //来源于应收单的调账单，不处理商品属性的值变化
                } else {
                    FormServiceHelper.paypropertyChanged(model, "entry", "e_quantity");
                }
                break;
            case "e_corebilltype":
                // A new core bill type clears the row's core bill number and entry sequence.
                model.setValue("e_corebillno", null, currentIndex);
                model.setValue("e_corebillentryseq", null, currentIndex);
                break;
            case "isfx":
                // isfx and isfxpricetaxtotal exclude each other: ticking one unticks the other,
                // and unticking either leaves the other alone.
                if ((Boolean) newValue) {
                    model.setValue("isfxpricetaxtotal", Boolean.FALSE);
                }
                break;
            case "isfxpricetaxtotal":
                if ((Boolean) newValue) {
                    model.setValue("isfx", Boolean.FALSE);
                }
                break;
            case "biztype":
                // 往来户类型为供应商时，未启用VMI的供应商不能选择VMI业务类型
                if (!Objects.equals(newValue, oldValue)) {

                    // 切换业务类型时，校验与往来户类型是否匹配。
                    DynamicObject oldBizType = (DynamicObject) oldValue;
                    // 先获取当前往来户类型
                    String type = (String) model.getValue("asstacttype");
                    // 业务类型切换提示文案
                    String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？",
                            "FinArBillEdit_31", "fi-ar-formplugin");
                    if ("bd_supplier".equals(type)) {
                        DynamicObject supplier = (DynamicObject) model.getValue("asstact");
                        if (!isVmi((DynamicObject) newValue, supplier)) {
                            message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？",
                                    "FinArBillEdit_33", "fi-ar-formplugin");
                        }
                    }
                    // The old type's primary key, or "0" when there was no old type, is kept in
                    // the page cache for the confirm callback.
                    getView().getPageCache().put("OLDBIZTYPEID", String.valueOf(oldValue == null ? Long.valueOf(0) : oldBizType.getPkValue()));
                    getView().showConfirm(message, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(key, getBillPlugIn()));
                }

                break;
            case "asstacttype":
                // 往来户类型变化时, 重置往来户标题
                setAsstactCaption();
                // A new counterparty type also clears the payment customer and every row's invoice
                // and delivery customers.
                clearAssLinkcustomer();
                break;
            case "ispreentry":
                // Any change, ticked or unticked, empties the preentry rows and leaves exactly one
                // new blank row.
                getModel().deleteEntryData("preentry");
                getModel().createNewEntryRow("preentry");
                break;
            case "p_recrate":
                // A changed plan rate refreshes the split amounts of that plan row only.
                PlanSplitAndFiller.calAmountPlanForView(getView(), currentIndex);
                break;
            case "planduedate":
                // The head due date is derived from the plan rows, and then the head due-date
                // picker may not go earlier than that derived value.
                FinArBillPlanEntryHelper.setHeadDueDate(getModel());
                DateEdit headDueDateControl = (DateEdit) this.getView().getControl("duedate");
                headDueDateControl.setMinDate((Date) this.getView().getModel().getValue("duedate"));
                break;
            case "premiumamt":
                premiumAmountChanged(newValue);
                break;
            case "premiumrate":
                premiumRateChanged(newValue);
                break;
            default:
                break;
        }
        // Automatic scheme matching runs only in these cases: the key is returned by getProperty
        // on the main entity type and is a basedata, text, combo or boolean property; it is not
        // splitscheme or billno; the status is A; and the bill is neither written off nor a
        // transfer.
        MainEntityType mainEntityType = model.getDataEntityType();
        IDataEntityProperty property = mainEntityType.findProperty(key);
        // 非核销 和 非调账 自动匹配清分方案
        if (mainEntityType.getProperty(key) != null && (property instanceof BasedataProp || property instanceof TextProp
                || property instanceof ComboProp || property instanceof BooleanProp)
                && !"splitscheme".equals(key) && !"billno".equals(key) && "A".equals(getModel().getValue("billstatus")) && !(Boolean) getModel().getValue("iswrittenoff")
                && !(Boolean) getModel().getValue("istransfer")) {
            // 匹配清分方案
            matchSplitSchemeAndSplitPlan();
        }
        // 既核销又调账的单据不再拆分应收计划
        if ((Boolean) getModel().getValue("iswrittenoff") && (Boolean) getModel().getValue("istransfer")) {
            return;
        }
        // 关键字段变化拆分应收计划
        DynamicObject splitScheme = (DynamicObject) model.getValue("splitscheme");
        // The changed key is a split dimension when it is one of the core-bill fields and
        // core-bill splitting is on, or when it appears in the current scheme's dimension map; for
        // example e_corebillno re-splits the plan when core-bill splitting is on.
        Map<String, String> dimensionMappings = new HashMap<>(2);
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            dimensionMappings.put("e_corebillno", "plancorebillno");
            dimensionMappings.put("corebillid", "plancorebillid");
        }
        if (splitScheme != null) {
            dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitScheme.getLong("id"), splitScheme.getDynamicObjectType()));
        }
        if (dimensionMappings.get(key) != null) {
            calculatePlanEntryAndSetHeadDueDate();
        }
    }

    /**
     * Built once, from the org on the bill at that moment with the key ar_init; a later org change
     * does not rebuild it.
     */
    private void loadInitInfo() {
        if (initInfo == null) {
            IBillModel model = getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            long orgId = (long) org.getPkValue();
            initInfo = new InitHelper(orgId, "ar_init");
        }
    }

    /**
     * The candidate schemes are loaded on the first call and reused afterwards. The chosen scheme
     * is written in init mode, so the splitscheme branch above does not run, and the view is
     * refreshed by hand. The plan is re-split only when the scheme's identity changes: null to a
     * scheme, a scheme to null, or a different id. Matching the same id again, or null again, does
     * nothing.
     */
    private void matchSplitSchemeAndSplitPlan() {
        IDataModel model = getModel();
        DynamicObject finBill = model.getDataEntity(true);
        DynamicObject[] matchSchemes;
        if (splitSchemesCache == null) {
            splitSchemesCache = new HashMap<>();
            matchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBill);
            splitSchemesCache.put("matchSchemes", matchSchemes);
        } else {
            matchSchemes = splitSchemesCache.get("matchSchemes");
        }
        DynamicObject oldSplitScheme = (DynamicObject) getModel().getValue("splitscheme");
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, matchSchemes);
        model.beginInit();
        getModel().setValue("splitscheme", splitScheme);
        model.endInit();
        getView().updateView("splitscheme");
        if (oldSplitScheme == null) {
            if (splitScheme != null) {
                // 清分方案字段变化,重算应收计划
                calculatePlanEntryAndSetHeadDueDate();
            }
        } else if (splitScheme == null) {
            // 清分方案字段变化,重算应收计划
            calculatePlanEntryAndSetHeadDueDate();
        } else if (oldSplitScheme.getLong("id") != (splitScheme.getLong("id"))) {
            // 清分方案字段变化,重算应收计划
            calculatePlanEntryAndSetHeadDueDate();
        }
    }

    /**
     * Returns without touching any picker when no init id is loaded. The book date may not be
     * earlier than the later of the current date (or the start date when there is none) and
     * bizdate: a current day 5 and a bizdate of day 12 give a minimum of day 12. An empty bizdate
     * counts as today.
     */
    private void setDatePropRange() {
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            return;
        }
        //入账日期不早于当前日期和业务日期，到期日范围：>=业务日期
        Date currentDate = initInfo.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = initInfo.getStartDate();
        }

        DateEdit bookDate = (DateEdit) this.getView().getControl("bookdate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        if (bizDate == null) {
            bizDate = new Date();
        }
        bookDate.setMinDate(currentDate.before(bizDate) ? bizDate : currentDate);

        DateEdit premDueDate = (DateEdit) this.getView().getControl("premduedate");
        premDueDate.setMinDate(bizDate);

        DateEdit headDueDate = (DateEdit) this.getView().getControl("duedate");
        headDueDate.setMinDate(bizDate);

        DateEdit planDueDate = (DateEdit) this.getView().getControl("planduedate");
        planDueDate.setMinDate(bizDate);
        planDueDate.setMaxDate((Date) this.getModel().getValue("duedate"));
    }

    /**
     * For period bills, bizdate and bookdate are capped at the date DateUtils.getLastDay derives
     * from the init start date. The minimum dates use bizdate as read, without the today fallback
     * of the non-period variant.
     */
    private void setDatePropRangeForPeriod() {
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            return;
        }
        //入账日期、业务日期范围：开始日期所在期间的最后一天；到期日范围：>=业务日期的到期日；
        Date startDate = initInfo.getStartDate();
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        DateEdit bizdate = (DateEdit) this.getView().getControl("bizdate");
        bizdate.setMaxDate(lastDay);

        DateEdit bookDate = (DateEdit) this.getView().getControl("bookdate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        bookDate.setMinDate(bizDate);
        bookDate.setMaxDate(lastDay);

        DateEdit premDueDate = (DateEdit) this.getView().getControl("premduedate");
        premDueDate.setMinDate(bizDate);

        DateEdit headDueDate = (DateEdit) this.getView().getControl("duedate");
        headDueDate.setMinDate(bizDate);

        DateEdit planDueDate = (DateEdit) this.getView().getControl("planduedate");
        planDueDate.setMinDate(bizDate);
        planDueDate.setMaxDate((Date) this.getModel().getValue("duedate"));
    }

    /**
     * 含税总金额修改
     *
     * @param amount
     */
    private void recAmountChanged(BigDecimal amount) {
        //非保费单据时，根据保费模式精算其他金额
        boolean ispremium = (Boolean) getModel().getValue("ispremium");
        // Only bills that are not premium bills let the premium controller re-derive the other
        // amounts from the new total.
        if (!ispremium) {
            getPremiumEditController().amountChanged(amount);
        }
        // 重新精算应收计划
        calculatePlanEntryAndSetHeadDueDate();
    }

    /**
     * 计算基本计量单位及数量、无核销基本数量
     *
     * @param rowIndex
     */
    private void calculateBaseQty(int rowIndex) {
        // Returns without changes when the unit or the material is missing. An empty base unit is
        // filled from the material's base unit. With a rate of 12 and a quantity of 3, the base,
        // unverified and unconfirmed base quantities start from 36, and the confirmed base
        // quantity is subtracted for the last one; a null rate leaves every field, including the
        // coefficient, as it was.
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

        long baseUnitID = (long) baseUnit.getPkValue();
        long measureUnitID = (long) measureUnit.getPkValue();
        long materialID = (long) material.getPkValue();
        BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);

        if (convertRate != null) {
            model.setValue("e_unitcoefficient", convertRate, rowIndex);
            if (quantity != null) {
                BigDecimal baseQty = convertRate.multiply(quantity);
                model.setValue("e_baseunitqty", baseQty, rowIndex);
                model.setValue("e_unverifybaseqty", baseQty, rowIndex);
                model.setValue("e_unconfirmbaseqty", baseQty.subtract((BigDecimal) model.getValue("e_confirmedbaseqty", rowIndex)), rowIndex);
            }
        }
    }

    /**
     * 计算数量
     *
     * @param rowIndex
     */
    private void calculateQty(int rowIndex) {
        // Rounds the quantity half-up to the unit's precision, so 2.5 with precision 0 becomes 3;
        // it does nothing when the unit or the quantity is empty.
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        if (quantity != null) {
            model.setValue("e_quantity", quantity.setScale(measureUnit.getInt("precision"), BigDecimal.ROUND_HALF_UP),
                    rowIndex);
        }
    }

    /**
     * 物料变化
     *
     * @param changeDatas
     */
    private void materialChanged(ChangeData[] changeDatas) {
        // Uses the first changed row only. With a base unit, the measure unit is set to the base
        // unit, the coefficient to 1, and all base quantities to the current quantity. Clearing
        // the material clears only the spec type; the other row fields were reset by the caller.
        int row = changeDatas[0].getRowIndex();
        Object newValue = changeDatas[0].getNewValue();
        if (newValue != null) {
            IDataModel model = this.getModel();
            DynamicObject material = (DynamicObject) newValue;
            model.setValue("e_spectype", material.getString("modelnum"), row);
            // 基本单位
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            if (baseunit != null) {
                Object baseunitPk = baseunit.getPkValue();
                model.setValue("e_baseunit", baseunitPk, row);
                model.setValue("e_measureunit", baseunitPk, row);
                model.setValue("e_baseunitqty", model.getValue("e_quantity", row), row);
                model.setValue("e_unitcoefficient", BigDecimal.ONE, row);
                model.setValue("e_unverifybaseqty", model.getValue("e_baseunitqty", row), row);
                model.setValue("e_unconfirmbaseqty", model.getValue("e_baseunitqty", row), row);
            }
            //获取物料上的货源信息（产品线）
            DynamicObject productline = material.getDynamicObject("productline");
            if (productline != null) {
                this.getModel().setValue("e_productline", productline.getPkValue(), row);
            }
            // 获取税率
            if (material.getDynamicObject("taxrate") != null) {
                // The material's tax rate goes into the row field taxrateid, not into e_taxrate.
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                model.setValue("taxrateid", taxrateId, row);
            }
        } else {
            this.getModel().setValue("e_spectype", null, row);
        }
    }

    /**
     * Quote mode "1" divides by the rate and every other mode multiplies: 100 at rate 7 gives
     * 700.00, and 100 in mode "1" at rate 4 gives 25.00. A zero rate in mode "1" switches to
     * multiplying so that no division by zero happens, and the local precision defaults to 2 when
     * the bill has no base currency.
     */
    private void entryAmtChanged(BigDecimal newValue, int currentIndex) {
        IDataModel m = this.getModel();
        BigDecimal exchangeRate = (BigDecimal) m.getValue("exchangerate");
        String quotation = "0";
        if (m.getProperty("quotation") != null) {
            quotation = (String) m.getValue("quotation");
        }
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) m.getValue("basecurrency");
        if (baseCurrency != null) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        BigDecimal localamount;
        if ("1".equals(quotation)) {
            localamount = newValue.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        } else {
            localamount = newValue.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
        }

        // The plan row's local amount and unsettled local amount take the converted value, while
        // its unsettled and unlocked amounts take the entered value unchanged.
        m.setValue("planpricetaxloc", localamount, currentIndex);
        m.setValue("unplansettlelocamt", localamount, currentIndex);
        m.setValue("unplansettleamt", newValue, currentIndex);
        m.setValue("unplanlockamt", newValue, currentIndex);
    }

    /**
     * Clears the head payment customer and both customer fields on every detail row; an empty
     * entry list leaves only the head cleared.
     */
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


    /**
     * 判断是否为业务往来（往来户是否关联内部公司）
     *
     * @param custsupper 客户或供应商
     * @return
     */
    private boolean isBizPartner(DynamicObject custsupper) {
        // Any record that is not a customer or a supplier is never a business partner. For those
        // two types the internal_company field is loaded by primary key, and a non-null value
        // makes the result true.
        boolean isBizPartner = false;
        // 只有是客户和供应商才有必要执行下面的逻辑
        if (custsupper != null && (custsupper.getDataEntityType().getName().equals("bd_supplier")
                || custsupper.getDataEntityType().getName().equals("bd_customer"))) {
            // 往来户是否内部交易，暂时从公司信息中查找
            DynamicObject asstact = BusinessDataServiceHelper.loadSingle(custsupper.getPkValue(),
                    custsupper.getDynamicObjectType().getName(), "internal_company");
            // 获取内部交易值
            DynamicObject intercompany = asstact.getDynamicObject("internal_company");
            if (intercompany != null) {
                isBizPartner = true;
            }
        }
        return isBizPartner;
    }

    /**
     * Returns true when either argument is empty. The result is false only when the supplier,
     * loaded from cache by id, has enablevmi off and the business type's domain is "6".
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
            return true;
        }
        boolean isMatch = true;
        String domain = bizType.getString("domain");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
                new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
        boolean enableVmi = supplier.getBoolean("enablevmi");

        if (!enableVmi && "6".equals(domain)) {
            isMatch = false;
        }
        return isMatch;
    }

    /**
     * 往来户类型变化时, 重置往来户标题
     */
    private void setAsstactCaption() {
        // Changes the caption only while the field still shows the localized default counterparty
        // caption: customer types get the settlement-customer caption, and every other type gets
        // the default caption back.
        String asstactType = (String) getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算客户", "FinArBillEdit_36",
                "fi-ar-formplugin");
        String asstactCaption = ResManager.loadKDString("往来户", "FinArBillEdit_37",
                "fi-ar-formplugin");
        ItemClassEdit asstact = (ItemClassEdit) this.getView().getControl("asstact");
        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        // 当前往来户字段标题不是“往来户”，默认不做控制
        if (!asstactCaption.equals(asstName)) {
            return;
        }
        if ("bd_customer".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }

    }

    /**
     * 到期日最大值即为单据的到期日
     */
    private void setPlanDuedateRange() {
        // An empty head due date leaves the plan due-date maximum as it was.
        DateEdit plandutedate = (DateEdit) this.getView().getControl("planduedate");
        Date maxDate = (Date) this.getModel().getValue("duedate");
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }
    }

    /**
     * 设置单据头"收款条件"值
     *
     * @param newValue
     */
    private void setReceivingcond(Object newValue) {
        // The counterparty is always looked up in bd_customer by its id, so an id with no
        // bd_customer row clears paycond. A stored condition id of 0, or a condition that does not
        // exist or is disabled, also clears it.
        if (newValue == null) {
            getModel().setValue("paycond", null);
        } else {
            DynamicObject asstact = (DynamicObject) newValue;
            DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_customer", "receivingcondid",
                    new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
            if (asstactFieldValue == null) {
                getModel().setValue("paycond", null);
                return;
            }
            long paycondId = asstactFieldValue.getLong("receivingcondid");
            if (paycondId == 0) {
                getModel().setValue("paycond", null);
                return;
            }
            // 判断收款条件是否存在且不能被禁用
            boolean exists = QueryServiceHelper
                    .exists("bd_reccondition", new QFilter[]{new QFilter("id", "=", paycondId),
                            new QFilter("enable", "=", true)});
            if (exists) {
                getModel().setValue("paycond", paycondId);
            } else {
                getModel().setValue("paycond", null);
            }
        }

    }

    // =========================================金额精算===========================================
    private void calculateAllAmtByHead() {
        getAmtCalculateHandler().calculateAllAmtByHead();
    }

    /**
     * The foreign-currency calculation receives null as its fourth argument.
     */
    private void ifFxCalculate(int detailIndex, String key, BigDecimal oldValue) {
        getAmtCalculateHandler().ifFxCalculate(detailIndex, key, oldValue, null);
    }

    private void calculateAllAmtByDetailEntry(int entryIndex, String changeKey, Object oldValue) {
        getAmtCalculateHandler().calculateAllAmtByDetailEntry(entryIndex, changeKey, oldValue);
    }

    /**
     * One calculator bound to the view is built on first use and shared by every amount
     * calculation in this handler.
     */
    private FinArBillAmtCalculateHandler getAmtCalculateHandler() {
        if (amtCalculateHandler == null) {
            amtCalculateHandler = new FinArBillAmtCalculateHandler(this.getView());
        }
        return amtCalculateHandler;
    }

    // ===============================应收计划拆分===========================================
    private void calculatePlanEntryAndSetHeadDueDate() {
        // Re-splits the plan rows and resets the head due date through the shared helper, with the
        // extension proxy passed in.
        FinArBillPlanEntryHelper.calculatePlanEntryAndSetHeadDueDate(getView(), getPlanSplitPluginProvider());
    }

    private PluginProxy<IPlanRowSplit> getPlanSplitPluginProvider() {

        if (planSplitPlugin == null) {
            // 获取应收计划明细行拆分插件
            planSplitPlugin = PluginProxy.create(PlanRowSplitService.getInstance(), IPlanRowSplit.class, "FI_AR_PLANENTRY_SPLIT");
        }

        return planSplitPlugin;
    }

    // 保费模式修改
    private void premiumRateChanged(Object premiumRate) {
        (getPremiumEditController()).premiumRateChanged((BigDecimal) premiumRate);
    }

    // 保费金额修改
    private void premiumAmountChanged(Object permissionAmount) {
        (getPremiumEditController()).premiumAmountChanged((BigDecimal) permissionAmount);
    }

    /**
     * Bound to the model on first use and reused for amount, rate and total changes.
     */
    private PremiumEditController getPremiumEditController() {
        if (premiumEditController == null) {
            premiumEditController = new PremiumEditController(getModel());
        }
        return premiumEditController;
    }

    /**
     * The model already holds the new value for the edited key, so that key's pre-edit value comes
     * from oldValue, treated as zero when empty. Editing e_localamt from 80 to 90 records 80 as
     * oldAmountLocal and reads the other four amounts from the row.
     */
    private Map<String, BigDecimal> getAmountMap(int currentIndex, Object oldValue, String key) {
        if (EmptyUtils.isEmpty(oldValue)) {
            oldValue = BigDecimal.ZERO;
        }
        boolean inputTax = "e_taxlocalamt".equals(key);
        boolean inputAmount = "e_localamt".equals(key);
        BigDecimal taxLocal = inputTax ? (BigDecimal) oldValue : (BigDecimal) this.getModel().getValue("e_taxlocalamt", currentIndex);
        BigDecimal amountLocal = inputAmount ? (BigDecimal) oldValue : (BigDecimal) this.getModel().getValue("e_localamt", currentIndex);
        BigDecimal priceTaxLocal = (BigDecimal) this.getModel().getValue("e_reclocalamt", currentIndex);
        BigDecimal unSettleAmountLocal = (BigDecimal) this.getModel().getValue("e_unsettlelocalamt", currentIndex);
        BigDecimal unInvoiceAmountLocal = (BigDecimal) this.getModel().getValue("e_uninvoicedlocalamt", currentIndex);

        Map<String, BigDecimal> amountMap = new HashMap<>(4);
        amountMap.put("oldTaxLocal", taxLocal);
        amountMap.put("oldAmountLocal", amountLocal);
        amountMap.put("oldPriceTaxLocal", priceTaxLocal);
        amountMap.put("oldUnSettleAmountLocal", unSettleAmountLocal);
        amountMap.put("oldUnInvoiceAmountLocal", unInvoiceAmountLocal);
        return amountMap;
    }

    /**
     * Refreshes the five local-amount fields of the edited row after the local-currency
     * calculation.
     */
    private void updateViewEntry(int currentIndex) {
        this.getView().updateView("e_taxlocalamt", currentIndex);
        this.getView().updateView("e_localamt", currentIndex);
        this.getView().updateView("e_reclocalamt", currentIndex);
        this.getView().updateView("unsettleamtbase", currentIndex);
        this.getView().updateView("e_uninvoicedlocalamt", currentIndex);
    }

}
