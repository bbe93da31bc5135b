/*
 * Adjusts receivable bill imports in two passes. beforeImportData works on each raw source map: it
 * decides whether the record creates or updates a bill, checks that the column driving each row's
 * price calculation is filled, and screens head, entry and plan-entry keys against the lists built
 * at construction. afterImportData runs once the data sits in the model. It resolves the
 * organization's initialization, fills currency, exchange rate, organization and date defaults,
 * recalculates every entry row through the price calculators, writes the summed totals to the
 * head, then settles the plan rows. Per-instance maps cache unit conversion rates and organization
 * parameters across records. The two confirmation flags are set from each record's source before
 * the row recalculation reads them.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.form.FxLocalAmtHandler;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.MaterialRow;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;

/**
 * The model, pageCache, init, initMap and cacheDateMap fields used below are inherited from
 * AbstractBillImport. initMap is keyed by organization id, so an organization's InitHelper is
 * built once and reused while the map holds it.
 */
public class FinArBillImportHelper extends AbstractBillImport
  implements IAfterImportDataExt
{
  /**
   * Keyed by "materialId_srcUnitId_desUnitId" and filled by getConvertRate. A null lookup result
   * is stored too, but a null read counts as a miss, so that pair is queried again on the next
   * call.
   */
  private Map<String, BigDecimal> convertRateMap = new HashMap(8);

  /**
   * Built once at construction. beforeImportData passes it to removeNoAssignField for the head of
   * records judged to create a new bill.
   */
  private final List<String> headFields = headRemoveFields();

  /**
   * Used for every entry of a new bill and, in updates, for entries that carry neither e_srcid nor
   * e_srcentryid.
   */
  private final List<String> entryFields = entryRemoveFields();

  /**
   * Used for the head when the record updates an existing bill. Besides the totals it holds
   * identity fields such as org, billtype, currency and isincludetax.
   */
  private final List<String> headUpdFields = headRemoveUpFields();

  /**
   * Used in updates only for entries that carry a source id or source entry id and also their own
   * id.
   */
  private final List<String> entryUpdFields = entryRemoveUpFields();

  /**
   * Used for every plan row, whatever the import type.
   */
  private final List<String> planEntryFields = planEntryRemoveFields();

  /**
   * Created on first need in fxLocalCalculate, then reused for later rows and records.
   */
  private FxLocalAmtHandler fxLocalAmtHandler;

  /**
   * Stores the model and page cache the import acts on. The field lists are already built by the
   * field initializers before this body runs.
   */
  public FinArBillImportHelper(IDataModel model, IPageCache pageCache)
  {
    this.model = model;
    this.pageCache = pageCache;
  }

  public void initImportData(InitImportDataEventArgs e)
  {
    super.initImportData(e);
  }

  /**
   * Works on the raw map before it reaches the model. When the client URL contains
   * "appendentryrows", nothing is checked or screened, matching the early return in
   * afterImportData.
   */
  public void beforeImportData(BeforeImportDataEventArgs e)
  {
    super.beforeImportData(e);
    String url = RequestContext.get().getClientUrl();
    if ((ObjectUtils.isEmpty(url)) || (!url.contains("appendentryrows")))
    {
      Map sourceData = e.getSourceData();
      boolean isNew = false;
      // "overridenew" or no type counts as new only when the source has no "_pkid_"; "new" is
      // always new. Any other type, such as "override", is treated as an update. For example,
      // overridenew with a _pkid_ present is an update.
      String importType = (String)e.getOption().get("importtype");
      if ("overridenew".equals(importType) || (importType == null))
      {
        isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
      }
      else if ("new".equals(importType))
      {
        isNew = true;
      }

      boolean includetax = false;

      // A pricing switch missing from the source falls back to the model's current value, so
      // checkPriceandAmount uses the mode the model already holds. isperiod instead defaults to
      // false.
      if (sourceData.containsKey("isincludetax"))
      {
        includetax = ((Boolean)sourceData.get("isincludetax")).booleanValue();
      }
      else
      {
        includetax = ((Boolean)this.model.getValue("isincludetax")).booleanValue();
      }
      boolean ispricetotal = false;

      if (sourceData.containsKey("ispricetotal"))
      {
        ispricetotal = ((Boolean)sourceData.get("ispricetotal")).booleanValue();
      }
      else
      {
        ispricetotal = ((Boolean)this.model.getValue("ispricetotal")).booleanValue();
      }
      boolean isPeriod = sourceData.get("isperiod") != null ? ((Boolean)sourceData.get("isperiod")).booleanValue() : false;

      // Rejects the record up front if both isfx and isfxpricetaxtotal are on, before any field is
      // screened.
      checkIsFx(sourceData);
      if (isNew)
      {
        // Only a new bill must carry a currency in the source. Updates skip this check, and
        // currency is among the head keys screened for updates.
        checkNull("currency", 
          ResManager.loadKDString("结算币", "FinArBillImportHelper_8", "fi-ar-formplugin", new Object[0]), sourceData);
        removeNoAssignField(sourceData, this.headFields);
      }
      else
      {
        removeNoAssignField(sourceData, this.headUpdFields);
      }
      List<Object> entryList = null;
      if (sourceData.get("entry") != null)
      {
        entryList = (List)sourceData.get("entry");
      }
      if (entryList != null)
        for (int i = 0; i < entryList.size(); ++i)
        {
          Map entry = (Map)entryList.get(i);
          // A row with e_ispresent true is exempt from the price check; a missing flag counts as
          // false.
          boolean ispresent = entry.get("e_ispresent") != null ? ((Boolean)entry.get("e_ispresent")).booleanValue() : false;
          // i is zero-based. checkPriceandAmount adds one, so the error names the row as the user
          // counts it, e.g. i = 0 reports row 1.
          checkPriceandAmount(ispresent, includetax, ispricetotal, entry, i);

          // On a new bill that is not periodic, e_invoicedamt is screened as well. Periodic new
          // bills keep it, and resetEntryProp later derives the uninvoiced amount from it.
          if ((!isPeriod) && (isNew)) {
            removeNoAssignField(entry, new String[] { "e_invoicedamt" });
          }
          if (isNew) {
            removeNoAssignField(entry, this.entryFields);
          } else {
            String entry_id = (String)entry.get("id");
            String e_srcid = (String)entry.get("e_srcid");
            String e_srcentryid = (String)entry.get("e_srcentryid");
            // An update row with no source ids is handled like a new row. A row with either source
            // id must also carry its own id, otherwise the import stops with an error.
            if ((StringUtils.isEmpty(e_srcid)) && (StringUtils.isEmpty(e_srcentryid))) {
              removeNoAssignField(entry, this.entryFields);
            } else {
              if (StringUtils.isEmpty(entry_id)) {
                throw new KDBizException(
                  String.format(
                  ResManager.loadKDString(
                  "更新导入新增分录时，源单id、源单分录id必须为空。", 
                  "FinArBillImportHelper_0", "fi-ar-formplugin", new Object[0])));
              }

              removeNoAssignField(entry, this.entryUpdFields);
            }
          }
        }
      // Plan rows are screened the same way for every import type.
      List<Object> planEntryList = null;
      if (sourceData.get("planentity") != null)
        planEntryList = (List)sourceData.get("planentity");
      if (planEntryList != null)
        for (int i = 0; i < planEntryList.size(); ++i) {
          Map entry = (Map)planEntryList.get(i);
          removeNoAssignField(entry, this.planEntryFields);
        }
    }
  }

  /**
   * Set in afterImportData from the text of the whole source map and read by the row resets. It is
   * true when the key name appears anywhere in that text, including inside entry rows.
   */
  private boolean hasConfirmQty = false;

  /**
   * Decides whether an imported confirmed amount is kept and subtracted, or reset to zero.
   */
  private boolean hasConfirmAmt = false;

  /**
   * Created on first use by getQuotationHelper.
   */
  private QuotationHelper quotationHelper;

  /**
   * Steps run in this order: source type, then the initialization and book date checks, then
   * createByInit (sets base currency, quotation and exchange rate), createDefaultField,
   * setCalculatorAmt (needs that rate and quotation) and finally calPlanEntity. Any failed check
   * throws KDBizException and stops the record.
   */
  public void afterImportData(ImportDataEventArgs e, IDataModel dataModel)
  {
    super.afterImportData(e);
    Map sourceData = e.getSourceData();
    String url = RequestContext.get().getClientUrl();

    // The flags are computed before the appendentryrows check, so they are refreshed even for
    // records that skip the rest. The key text appearing as a value would also set them.
    String param = sourceData.toString();
    this.hasConfirmQty = param.contains("e_confirmedqty");
    this.hasConfirmAmt = param.contains("e_confirmedamt");
    if ((!(ObjectUtils.isEmpty(url))) && (url.contains("appendentryrows"))) {
      return;
    }
    Map opMap = e.getOption();
    // type is passed to setCalculatorAmt. There only "override" matters, as one condition of the
    // adjustment path in calculatorEntryAmt.
    String type = (String)opMap.get("importtype");

    boolean isNew = false;
    String importType = (String)e.getOption().get("importtype");
    if ("overridenew".equals(importType) || (importType == null))
      isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
    else if ("new".equals(importType)) {
      isNew = true;
    }

    // Only an empty or manual source type is relabelled as import; any other source type in the
    // data is kept.
    if ((EmptyUtils.isEmpty(this.model.getValue("billsrctype"))) || 
      (BillSrcTypeEnum.MANUAL.getValue().equals(this.model.getValue("billsrctype"))))
    {
      this.model.setValue("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
    }

    DynamicObject org = (DynamicObject)this.model.getValue("org");
    // Without an organization, nothing further is filled or recalculated for this record.
    if (ObjectUtils.isEmpty(org)) {
      return;
    }
    Long orgPk = (Long)org.getPkValue();
    // Reuses the InitHelper cached for this organization, building one against "ar_init" the first
    // time the organization is seen.
    this.init = ((InitHelper)initMap.get(orgPk));
    if (ObjectUtils.isEmpty(this.init)) {
      this.init = new InitHelper(orgPk, "ar_init");
      initMap.put(orgPk, this.init);
    }
    // An organization without initialization settings stops the import with a message naming it.
    if (ObjectUtils.isEmpty(this.init.getInit())) {
      throw new KDBizException(
        String.format(
        ResManager.loadKDString("请维护%s组织的初始化设置。", 
        "FinArBillImportHelper_1", "fi-ar-formplugin", new Object[0]), new Object[] { org
        .getString("name") }));
    }
    this.init.checkInit();

    // Validates the bill's book date against the initialization, with lookups cached in
    // cacheDateMap across records.
    BookDateHelper.checkBookDate(this.model, true, cacheDateMap, this.init);
    DynamicObject currency = (DynamicObject)this.model.getValue("currency");
    // Checked on the model because updates skip the source check in beforeImportData.
    // setCalculatorAmt reads its precisions.
    if (ObjectUtils.isEmpty(currency)) {
      throw new KDBizException(
        ResManager.loadKDString("结算币不能为空。", "FinArBillImportHelper_11", "fi-ar-formplugin", new Object[0]));
    }

    createByInit(sourceData);

    createDefaultField((IBillModel)this.model);

    setCalculatorAmt((IBillModel)this.model, type);

    calPlanEntity(isNew);
  }

  /**
   * Due date falls back to today only if createByInit left it empty. relationpay is recomputed on
   * every import from the counterparty.
   */
  private void createDefaultField(IBillModel model)
  {
    Object dueDate = model.getValue("duedate");
    if (ObjectUtils.isEmpty(dueDate)) {
      model.setValue("duedate", new Date());
    }
    DynamicObject asstact = (DynamicObject)model.getValue("asstact");
    model.setValue("relationpay", Boolean.valueOf(isBizPartner(asstact)));
  }

  /**
   * Returns true only for a supplier or customer whose internal_company is set. Any other entity
   * type, or a null counterparty, gives false. It loads just that one field, with one query per
   * call.
   */
  private boolean isBizPartner(DynamicObject custsupper) {
    boolean isBizPartner = false;
    if ((custsupper == null) || (
      (!(custsupper.getDataEntityType().getName().equals("bd_supplier"))) && 
      (!(custsupper.getDataEntityType().getName().equals("bd_customer")))))
    {
      return isBizPartner;
    }
    DynamicObject asstact = BusinessDataServiceHelper.loadSingle(custsupper.getPkValue(), 
      custsupper.getDynamicObjectType().getName(), "internal_company");
    DynamicObject intercompany = asstact.getDynamicObject("internal_company");
    if (intercompany != null) {
      isBizPartner = true;
    }
    return isBizPartner;
  }

  private QuotationHelper getQuotationHelper()
  {
    if (this.quotationHelper == null) {
      this.quotationHelper = new QuotationHelper();
    }
    return this.quotationHelper;
  }

  /**
   * Walks every entry row: fills units and material data, derives the discount rate and
   * recalculates the amounts in place. Each row's new figures are then added into running totals
   * that are written to the head. Example of derived head values: recamount 1130 and uninvoicedamt
   * 1000 give invoicedamt 130; unsettleamount copies recamount and unverifyamount copies amount.
   */
  private void setCalculatorAmt(IBillModel dataModel, String type)
  {
    int iCount = dataModel.getEntryEntity("entry").size();

    BigDecimal recamount = BigDecimal.ZERO;
    BigDecimal reclocalamt = BigDecimal.ZERO;
    BigDecimal amount = BigDecimal.ZERO;
    BigDecimal localamt = BigDecimal.ZERO;
    BigDecimal tax = BigDecimal.ZERO;
    BigDecimal taxlocamt = BigDecimal.ZERO;
    BigDecimal uninvoicedamt = BigDecimal.ZERO;
    BigDecimal uninvoiceLocaldamt = BigDecimal.ZERO;
    BigDecimal adjustamt = BigDecimal.ZERO;
    BigDecimal adjustamtlocal = BigDecimal.ZERO;
    boolean includeTax = ((Boolean)dataModel.getValue("isincludetax")).booleanValue();
    boolean ispricetotal = ((Boolean)dataModel.getValue("ispricetotal")).booleanValue();
    DynamicObject currency = (DynamicObject)dataModel.getValue("currency");
    // Amount precision of the bill currency; local precision comes from FinArBillFormHelper.
    int precision = currency.getInt("amtprecision");
    int localprecision = FinArBillFormHelper.getLocalPrecision(dataModel);
    BigDecimal rate = (BigDecimal)dataModel.getValue("exchangerate");
    // Caches a MaterialRow per "materialId-measureUnitId" within this call, so rows repeating the
    // same material and unit share one conversion lookup.
    Map rowMap = new HashMap(8);
    for (int i = 0; i < iCount; ++i) {
      DynamicObject material = (DynamicObject)dataModel.getValue("e_material", i);
      // Rows without a material skip unit handling but still go through the amount calculation
      // below.
      if (!(ObjectUtils.isEmpty(material)))
      {
        DynamicObject baseunit = material.getDynamicObject("baseunit");
        if (ObjectUtils.isEmpty(baseunit)) {
          throw new KDBizException(
            String.format(
            ResManager.loadKDString("请维护%s物料的基本单位。", 
            "FinArBillImportHelper_9", "fi-ar-formplugin", new Object[0]), new Object[] { material
            .getString("name") }));
        }

        Object baseunitPk = baseunit.getPkValue();
        // The base unit always comes from the material, overriding any imported value. The measure
        // unit only defaults to it when empty.
        dataModel.setValue("e_baseunit", baseunitPk, i);
        if (ObjectUtils.isEmpty(dataModel.getValue("e_measureunit", i))) {
          dataModel.setValue("e_measureunit", baseunitPk, i);
        }

        DynamicObject productline = material.getDynamicObject("productline");
        // Product line is filled from the material only when the row has none.
        if ((productline != null) && 
          (ObjectUtils.isEmpty(dataModel.getValue("e_productline", i)))) {
          dataModel.setValue("e_productline", productline.getPkValue(), i);
        }

        DynamicObject measureUnit = (DynamicObject)dataModel.getValue("e_measureunit", i);
        long materialID = ((Long)material.getPkValue()).longValue();
        long measureUnitID = ((Long)measureUnit.getPkValue()).longValue();
        String key = materialID + "-" + measureUnitID;
        MaterialRow row = null;
        if (!(rowMap.containsKey(key))) {
          row = buildMaterialRow(material, baseunit, measureUnitID);
          rowMap.put(key, row);
        } else {
          row = (MaterialRow)rowMap.get(key);
        }
        setMaterialRow(dataModel, row, i);
        BigDecimal quantity = (BigDecimal)dataModel.getValue("e_quantity", i);
        // Base quantity is derived from the row quantity and the conversion coefficient held in
        // the MaterialRow.
        dataModel.setValue("e_baseunitqty", 
          UnitConvertHelper.getBaseunitqty(quantity, row.getUnitCoefficient(), baseunit), i);
      }

      // A row with e_ispresent true gets its discount set here. A zero unit price and zero tax
      // unit price give mode "NULL" with rate 0; any price gives "PERCENT" at 100.
      Boolean isPresent = (Boolean)model.getValue("e_ispresent", i);
      if (isPresent.booleanValue()) {
        BigDecimal rice = (BigDecimal)dataModel.getValue("e_unitprice", i);
        BigDecimal priceTax = (BigDecimal)dataModel.getValue("e_taxunitprice", i);
        if ((BigDecimal.ZERO.compareTo(rice) == 0) && 
          (BigDecimal.ZERO.compareTo(priceTax) == 0)) {
          dataModel.setValue("e_discountmode", "NULL", i);
          dataModel.setValue("e_discountrate", BigDecimal.ZERO, i);
        } else {
          dataModel.setValue("e_discountmode", "PERCENT", i);
          dataModel.setValue("e_discountrate", new BigDecimal(100), i);
        }
      }
      // The row tax rate is taken from the tax code only when no rate was imported.
      DynamicObject taxrateid = (DynamicObject)dataModel.getValue("taxrateid", i);
      if ((!(ObjectUtils.isEmpty(taxrateid))) && 
        (EmptyUtils.isEmpty(dataModel.getValue("e_taxrate", i)))) {
        dataModel.setValue("e_taxrate", taxrateid.getBigDecimal("taxrate"), i);
      }

      Object disCountType = dataModel.getValue("e_discountmode", i);
      BigDecimal disCountAmt = 
        (BigDecimal)dataModel.getValue("e_discountamount", i);
      BigDecimal qty = (BigDecimal)dataModel.getValue("e_quantity", i);

      int pricePrecision = 4;
      // The discount rate is cleared for mode NULL, and for TOTAL with a zero amount. TOTAL with
      // an amount and a non-zero quantity turns the total discount into a per-unit discount at the
      // currency's price precision. A zero quantity leaves the imported rate untouched.
      if ((DiscountModeEnum.NULL.getValue().equals(dataModel.getValue("e_discountmode", i)))
        || ((DiscountModeEnum.TOTAL.getValue().equals(disCountType)) && (
        (disCountAmt.compareTo(BigDecimal.ZERO) == 0)))) {
        dataModel.setValue("e_discountrate", BigDecimal.ZERO, i);
      } else if ((DiscountModeEnum.TOTAL.getValue().equals(disCountType)) && 
        (disCountAmt.compareTo(BigDecimal.ZERO) != 0) && (qty.compareTo(BigDecimal.ZERO) != 0)) {
        pricePrecision = currency.getInt("priceprecision");
        BigDecimal taxRate = (BigDecimal)dataModel.getValue("e_taxrate", i);

        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
        BigDecimal discountRate = BigDecimal.ZERO;
        // Example with discount 113, quantity 10, tax rate 13 and price precision 2: tax-inclusive
        // gives 11.30. Tax-exclusive divides 11.3 (kept at 10 decimals) by 1.13, giving 10.00.
        if (includeTax)
          discountRate = disCountAmt.divide(qty, pricePrecision, RoundingMode.HALF_UP);
        else {
          discountRate = disCountAmt.divide(qty, 10, RoundingMode.HALF_UP).divide(
            BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
        }
        dataModel.setValue("e_discountrate", discountRate, i);
      }

      // Only a row with e_ispresent true on a price-total bill bypasses the calculators. Every
      // other row is recalculated, including such rows on unit-price bills.
      if ((!(ispricetotal)) || (!(isPresent.booleanValue())))
      {
        calculatorEntryAmt(dataModel, includeTax, ispricetotal, rate, precision, 
          localprecision, i, type);
      }
      else {
        resetEntryPropForPresent(dataModel, i, includeTax, precision, 
          localprecision, rate);
      }

      // Totals are read after the row was rewritten, so they reflect the recalculated values.
      amount = amount.add((BigDecimal)dataModel.getValue("e_amount", i));
      localamt = localamt.add((BigDecimal)dataModel.getValue("e_localamt", i));
      tax = tax.add((BigDecimal)dataModel.getValue("e_tax", i));
      taxlocamt = taxlocamt.add((BigDecimal)dataModel.getValue("e_taxlocalamt", i));
      recamount = recamount.add((BigDecimal)dataModel.getValue("e_recamount", i));
      reclocalamt = reclocalamt.add((BigDecimal)dataModel.getValue("e_reclocalamt", i));
      uninvoicedamt = uninvoicedamt.add((BigDecimal)dataModel.getValue("e_uninvoicedamt", i));
      uninvoiceLocaldamt = uninvoiceLocaldamt.add((BigDecimal)dataModel.getValue("e_uninvoicedlocalamt", i));
      adjustamt = adjustamt.add((BigDecimal)dataModel.getValue("e_adjustamount", i));
      adjustamtlocal = adjustamtlocal.add((BigDecimal)dataModel.getValue("e_adjustlocalamt", i));
    }

    dataModel.setValue("amount", amount);
    dataModel.setValue("tax", tax);
    dataModel.setValue("taxlocamt", taxlocamt);
    dataModel.setValue("localamt", localamt);
    dataModel.setValue("recamount", recamount);
    dataModel.setValue("reclocalamt", reclocalamt);
    dataModel.setValue("unsettleamount", recamount);
    dataModel.setValue("unsettlelocalamt", reclocalamt);
    dataModel.setValue("unverifyamount", amount);
    dataModel.setValue("uninvoicedamt", uninvoicedamt);
    dataModel.setValue("uninvoicedlocalamt", uninvoiceLocaldamt);
    dataModel.setValue("invoicedamt", recamount.subtract(uninvoicedamt));
    dataModel.setValue("invoicedlocalamt", reclocalamt.subtract(uninvoiceLocaldamt));
    dataModel.setValue("adjustamount", adjustamt);
    dataModel.setValue("adjustlocalamt", adjustamtlocal);
  }

  /**
   * Handles a row with e_ispresent true on a price-total bill. Quantities stay open and every
   * money field becomes zero. Both unit prices take the price of the bill's tax mode, and the full
   * value, price × quantity, is recorded as the discount.
   */
  private void resetEntryPropForPresent(IDataModel dataModel, int i, boolean includeTax, int precision, int localprecision, BigDecimal rate)
  {
    BigDecimal confirmQty = (BigDecimal)dataModel.getValue("e_confirmedqty", i);

    BigDecimal quantity = (BigDecimal)dataModel.getValue("e_quantity", i);
    BigDecimal baseQty = (BigDecimal)dataModel.getValue("e_baseunitqty", i);
    BigDecimal unitcoefficient = (BigDecimal)this.model.getValue("e_unitcoefficient", i);

    // Unverified quantities start at the full quantity; uninvoiced quantity subtracts the imported
    // invoiced quantity.
    dataModel.setValue("e_unverifyqty", quantity, i);
    dataModel.setValue("e_unverifybaseqty", baseQty, i);

    BigDecimal uninvoicedqty = quantity.subtract((BigDecimal)dataModel.getValue("e_invoicedqty", i));
    dataModel.setValue("e_uninvoicedqty", uninvoicedqty, i);

    BigDecimal price;
    boolean isPeriod = ((Boolean)dataModel.getValue("isperiod")).booleanValue();
    // Non-periodic bills reset to nothing confirmed. Periodic bills keep an imported confirmed
    // quantity only when the source carried e_confirmedqty. Example: quantity 10, confirmed 4,
    // coefficient 12 and base 120 give unconfirmed 6, confirmed base 48 and unconfirmed base 72.
    if (!(isPeriod))
    {
      dataModel.setValue("e_confirmedqty", BigDecimal.ZERO, i);
      dataModel.setValue("e_unconfirmqty", quantity, i);

    }
    else if (this.hasConfirmQty)
    {
      dataModel.setValue("e_unconfirmqty", quantity.subtract(confirmQty), i);
      dataModel.setValue("e_confirmedbaseqty", unitcoefficient.multiply(confirmQty), i);
      dataModel.setValue("e_unconfirmbaseqty", baseQty.subtract(unitcoefficient.multiply(confirmQty)), i);
    }
    else
    {
      dataModel.setValue("e_confirmedqty", BigDecimal.ZERO, i);
      dataModel.setValue("e_unconfirmqty", quantity, i);

      dataModel.setValue("e_confirmedbaseqty", Integer.valueOf(0), i);
      dataModel.setValue("e_unconfirmbaseqty", baseQty, i);
    }

    if (includeTax) {
      price = (BigDecimal)dataModel.getValue("e_taxunitprice", i);
      dataModel.setValue("e_unitprice", price, i);
    } else {
      price = (BigDecimal)dataModel.getValue("e_unitprice", i);
      dataModel.setValue("e_taxunitprice", price, i);
    }
    dataModel.setValue("e_actunitprice", price, i);
    dataModel.setValue("e_acttaxunitprice", price, i);
    dataModel.setValue("e_amount", BigDecimal.ZERO, i);
    dataModel.setValue("e_localamt", BigDecimal.ZERO, i);

    dataModel.setValue("e_tax", BigDecimal.ZERO, i);
    dataModel.setValue("e_taxlocalamt", BigDecimal.ZERO, i);
    dataModel.setValue("e_recamount", BigDecimal.ZERO, i);
    dataModel.setValue("e_reclocalamt", BigDecimal.ZERO, i);

    dataModel.setValue("e_unverifyamt", BigDecimal.ZERO, i);
    dataModel.setValue("e_unlockamt", BigDecimal.ZERO, i);

    dataModel.setValue("e_unsettleamt", BigDecimal.ZERO, i);
    dataModel.setValue("e_unsettlelocalamt", BigDecimal.ZERO, i);

    dataModel.setValue("e_invoicedlocalamt", BigDecimal.ZERO, i);
    dataModel.setValue("e_uninvoicedamt", BigDecimal.ZERO, i);
    dataModel.setValue("e_uninvoicedlocalamt", BigDecimal.ZERO, i);
    dataModel.setValue("e_confirmedamt", BigDecimal.ZERO, i);
    dataModel.setValue("e_unconfirmamt", BigDecimal.ZERO, i);

    String quotation = (String)this.model.getValue("quotation");
    // Quotation "1" divides by the rate. With a zero rate it is switched to "0", which multiplies
    // instead, so a BigDecimal division by zero is avoided.
    if (("1".equals(quotation)) && (rate.compareTo(BigDecimal.ZERO) == 0)) {
      quotation = "0";
    }
    // Example: price 5, quantity 4 and precision 2 give a discount of 20.00. With rate 7 and local
    // precision 2, quotation "0" gives a local discount of 140.00; quotation "1" gives 2.86.
    BigDecimal discountAmout = price.multiply(quantity).setScale(precision, 
      RoundingMode.HALF_UP);
    BigDecimal discountLocalAmt = "0".equals(quotation) ? 
      discountAmout.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP) : 
      discountAmout.divide(rate, localprecision, RoundingMode.HALF_UP);
    dataModel.setValue("e_discountamount", discountAmout, i);
    dataModel.setValue("e_discountlocalamt", discountLocalAmt, i);
  }

  /**
   * Builds the cached unit data for one material and measure unit. The coefficient converts the
   * measure unit to the base unit and defaults to 1 when no conversion is found.
   */
  private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitPk)
  {
    MaterialRow row = new MaterialRow();
    row.setMaterialPk((Long)material.getPkValue());
    row.setSpecType(material.getString("modelnum"));
    // Falls back to the measure unit when no base unit is given.
    row.setBaseUnitPk((baseunit != null) ? ((Long)baseunit
      .getPkValue()).longValue() : measureUnitPk);
    row.setMeasureUnitPk(measureUnitPk);

    BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), 
      row.getBaseUnitPk());

    row.setUnitCoefficient((convertRate != null) ? convertRate : BigDecimal.ONE);

    // Keeps the material's tax code so setMaterialRow can fill taxrateid on rows that lack one.
    DynamicObject taxrate = material.getDynamicObject("taxrate");
    if (!(ObjectUtils.isEmpty(taxrate)))
      row.setTaxRatePk((Long)taxrate.getPkValue());
    return row;
  }

  /**
   * Writes the shared MaterialRow into row iRow. Imported spec type, units and coefficient are
   * overwritten, while an imported tax code is kept.
   */
  private void setMaterialRow(IBillModel dataModel, MaterialRow row, int iRow)
  {
    dataModel.setValue("e_spectype", row.getSpecType(), iRow);
    dataModel.setValue("e_baseunit", Long.valueOf(row.getBaseUnitPk()), iRow);
    dataModel.setValue("e_measureunit", Long.valueOf(row.getMeasureUnitPk()), iRow);
    dataModel.setValue("e_unitcoefficient", row.getUnitCoefficient(), iRow);
    if ((EmptyUtils.isNotEmpty(row.getTaxRatePk())) && 
      (EmptyUtils.isEmpty(dataModel.getValue("taxrateid", iRow))))
      dataModel.setValue("taxrateid", Long.valueOf(row.getTaxRatePk()), iRow);
  }

  /**
   * Chooses the calculator by the tax and price-total switches: the tax unit price, unit price,
   * amount or receivable amount drives the others. The four branches cover every combination, so a
   * calculator is always built and isCalculate ends up false. The result then goes through
   * local-currency conversion and is written back, unless the row takes the adjustment path.
   */
  protected void calculatorEntryAmt(IDataModel dataModel, boolean includeTax, boolean ispricetotal, BigDecimal rate, int precision, int localprecision, int index, String type)
  {
    BigDecimal qty = 
      (BigDecimal)dataModel.getValue("e_quantity", index);

    BigDecimal taxRate = 
      (BigDecimal)dataModel.getValue("e_taxrate", index);
    String discountMode = (String)dataModel.getValue("e_discountmode", index);
    BigDecimal discountRate = 
      (BigDecimal)dataModel.getValue("e_discountrate", index);
    BigDecimal adjustAmount = 
      (BigDecimal)dataModel.getValue("e_adjustamount", index);
    BigDecimal discountAmt = 
      (BigDecimal)dataModel.getValue("e_discountamount", index);
    // tax and amount are read before any recalculation, so they hold the imported figures that the
    // adjustment path rebuilds from.
    BigDecimal tax = (BigDecimal)dataModel.getValue("e_tax", index);
    BigDecimal amount = 
      (BigDecimal)dataModel.getValue("e_amount", index);

    Object calculator = null;
    if ((includeTax) && (!(ispricetotal))) {
      BigDecimal taxUnitPrice = 
        (BigDecimal)dataModel.getValue("e_taxunitprice", index);
      calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, 
        discountRate, precision, adjustAmount, discountAmt);
    }
    else if ((!(includeTax)) && (!(ispricetotal)))
    {
      BigDecimal unitPrice = 
        (BigDecimal)dataModel.getValue("e_unitprice", index);
      calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, 
        discountRate, precision, adjustAmount, discountAmt);
    }
    else if ((!(includeTax)) && (ispricetotal))
    {
      calculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, 
        discountRate, precision, adjustAmount, discountAmt);
    }
    else if ((includeTax) && (ispricetotal))
    {
      BigDecimal recamount = (BigDecimal)dataModel
        .getValue("e_recamount", index);
      calculator = new PriceTaxTotalCalculator(qty, recamount, taxRate, discountMode, 
        discountRate, precision, adjustAmount, discountAmt);
    }

    DynamicObject billtype = (DynamicObject)dataModel.getValue("billtype");
    String srcType = (String)dataModel.getValue("sourcebilltype");
    String srcId = (String)dataModel.getValue("sourcebillid");
    // The adjustment path applies only when all three hold: the bill was sourced from another
    // ar_finarbill, its type number is "arfin_borrowar_BT_S", and the import type is "override".
    boolean isAdujst = ((srcId != null) && (!("".equals(srcId))) && 
      ("ar_finarbill".equals(srcType))) && (
      ("arfin_borrowar_BT_S".equals(billtype.getString("number"))) && 
      ("override".equals(type)));

    boolean isCalculate = true;
    if (calculator != null) {
      ((AbstractPriceCalculator)calculator).calculate();
      // Lets the imported tax and amount replace the computed ones when the switches allow it.
      // This happens before local conversion reads the calculator.
      checkAmountRange(dataModel, (AbstractPriceCalculator)calculator, index);
      isCalculate = false;
    }
    String quotation = (String)this.model.getValue("quotation");
    if (("1".equals(quotation)) && (rate.compareTo(BigDecimal.ZERO) == 0)) {
      quotation = "0";
    }
    // On this path the price calculator's results are not written back. Instead the row is rebuilt
    // from the imported tax, amount and adjustment amount through FXPriceLocalCalculator.
    if (isAdujst) {
      BigDecimal e_adjustamount = (BigDecimal)dataModel.getValue("e_adjustamount", index);

      FxCalculator fxCalculator = new FxCalculator(tax, amount, tax.add(amount), e_adjustamount, 
        false, false, false, false, false, true);
      BigDecimal exchangeRate = (BigDecimal)dataModel.getValue("exchangerate");
      FXPriceLocalCalculator fxPriceLocalCalculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate, 
        precision, quotation);
      fxPriceLocalCalculator.calculate();
      adjustResetEntryProp(dataModel, fxPriceLocalCalculator, index);

    }
    else
    {
      // PriceLocalCalculator derives local amounts from the rate and quotation. fxLocalCalculate
      // may then override them with imported local figures, and resetEntryProp writes everything
      // to the row, in that order.
      PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate)calculator, rate, 
        localprecision, isCalculate, quotation);
      localCalculator.calculate();

      fxLocalCalculate(dataModel, localCalculator, index);

      resetEntryProp(dataModel, localCalculator, index);
    }
  }

  /**
   * Writes the adjustment results. The row counts as not invoiced at all, so invoiced amounts
   * become zero and uninvoiced amounts take the full totals.
   */
  private void adjustResetEntryProp(IDataModel dataModel, FXPriceLocalCalculator fxPriceLocalCalculator, int index)
  {
    BigDecimal amount = fxPriceLocalCalculator.getAmount();
    BigDecimal locAmount = fxPriceLocalCalculator.getAmountLocal();

    BigDecimal tax = fxPriceLocalCalculator.getTax();
    BigDecimal locTax = fxPriceLocalCalculator.getTaxLocal();

    BigDecimal pricetaxTotal = fxPriceLocalCalculator.getPricetaxtotal();
    BigDecimal locPriceTaxTotal = fxPriceLocalCalculator.getPriceTaxTotalLocal();

    BigDecimal adjustAmt = fxPriceLocalCalculator.getAdjustamt();
    BigDecimal locAdjustAmt = fxPriceLocalCalculator.getAdjustamtlocal();

    dataModel.setValue("e_amount", amount, index);
    dataModel.setValue("e_localamt", locAmount, index);
    dataModel.setValue("e_tax", tax, index);
    dataModel.setValue("e_taxlocalamt", locTax, index);
    dataModel.setValue("e_recamount", pricetaxTotal, index);
    dataModel.setValue("e_reclocalamt", locPriceTaxTotal, index);
    dataModel.setValue("e_adjustamount", adjustAmt, index);
    dataModel.setValue("e_adjustlocalamt", locAdjustAmt, index);

    dataModel.setValue("e_uninvoicedamt", pricetaxTotal, index);
    dataModel.setValue("e_invoicedamt", BigDecimal.ZERO, index);
    dataModel.setValue("e_uninvoicedlocalamt", locPriceTaxTotal, index);
    dataModel.setValue("e_invoicedlocalamt", BigDecimal.ZERO, index);
    dataModel.setValue("e_discountamount", fxPriceLocalCalculator.getDiscountamount(), index);
    dataModel.setValue("e_unverifyamt", amount, index);
    dataModel.setValue("e_unlockamt", pricetaxTotal, index);

    dataModel.setValue("e_unsettleamt", pricetaxTotal, index);
    dataModel.setValue("e_unsettlelocalamt", locPriceTaxTotal, index);
    dataModel.setValue("e_discountlocalamt", fxPriceLocalCalculator.getDiscountamountLocal(), index);

    boolean isPeriod = ((Boolean)dataModel.getValue("isperiod")).booleanValue();

    BigDecimal confirmAmt = (BigDecimal)dataModel.getValue("e_confirmedamt", index);

    boolean isPresent = ((Boolean)dataModel.getValue("e_ispresent", index)).booleanValue();
    // Non-periodic bills, and rows whose source lacked e_confirmedamt, reset to nothing confirmed.
    // On periodic bills, rows with e_ispresent true get zero in both fields. Otherwise the
    // imported confirmed amount stays and the rest is unconfirmed, e.g. amount 1000 with 300
    // confirmed leaves 700.
    if (!(isPeriod))
    {
      dataModel.setValue("e_confirmedamt", BigDecimal.ZERO, index);
      dataModel.setValue("e_unconfirmamt", amount, index);
    }
    else if (isPresent)
    {
      dataModel.setValue("e_confirmedamt", BigDecimal.ZERO, index);
      dataModel.setValue("e_unconfirmamt", BigDecimal.ZERO, index);
    }
    else if (this.hasConfirmAmt)
    {
      dataModel.setValue("e_unconfirmamt", amount.subtract(confirmAmt), index);
    } else {
      dataModel.setValue("e_confirmedamt", BigDecimal.ZERO, index);
      dataModel.setValue("e_unconfirmamt", amount, index);
    }
  }

  /**
   * Copies the calculator's prices and amounts into the row and opens the unsettled, unlocked and
   * unverified figures at their full values. It then derives invoicing and confirmation figures
   * from the imported invoiced and confirmed values.
   */
  private void resetEntryProp(IDataModel dataModel, PriceLocalCalculator localCalculator, int index)
  {
    dataModel.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
    dataModel.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
    dataModel.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);

    BigDecimal amount = localCalculator.getAmount();
    dataModel.setValue("e_amount", amount, index);
    dataModel.setValue("e_localamt", localCalculator.getAmountlocal(), index);

    dataModel.setValue("e_tax", localCalculator.getTax(), index);
    dataModel.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
    dataModel.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
    BigDecimal recamount = localCalculator.getPricetaxtotal();
    dataModel.setValue("e_recamount", recamount, index);
    BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
    dataModel.setValue("e_reclocalamt", reclocalamt, index);
    dataModel.setValue("e_unverifyamt", amount, index);
    dataModel.setValue("e_unlockamt", recamount, index);
    dataModel.setValue("e_unsettleamt", recamount, index);
    dataModel.setValue("e_unsettlelocalamt", reclocalamt, index);
    dataModel.setValue("e_unitprice", localCalculator.getUnitprice(), index);
    dataModel.setValue("e_discountlocalamt", localCalculator.getDiscountamountlocal(), index);
    dataModel.setValue("e_unverifyqty", dataModel.getValue("e_quantity", index), index);
    dataModel.setValue("e_unverifybaseqty", dataModel.getValue("e_baseunitqty", index), index);

    BigDecimal rate = (BigDecimal)dataModel.getValue("exchangerate");
    String quotation = (String)this.model.getValue("quotation");
    if (("1".equals(quotation)) && (rate.compareTo(BigDecimal.ZERO) == 0)) {
      quotation = "0";
    }
    // The invoiced local amount converts the imported e_invoicedamt with the same quotation rule.
    // Example: recamount 1130, invoiced 130, rate 7, quotation "0" and local precision 2 give
    // invoiced local 910.00 and uninvoiced 1000. With receivable local 7910.00, uninvoiced local
    // is 7000.00.
    BigDecimal e_invoicedamt = 
      (BigDecimal)dataModel.getValue("e_invoicedamt", index);
    BigDecimal uninvoicedamt = recamount.subtract(e_invoicedamt);
    BigDecimal e_invoicedLocalamt;
    if ("1".equals(quotation))
      e_invoicedLocalamt = e_invoicedamt.divide(rate, localCalculator.getLocalCurrencyPrecison(), RoundingMode.HALF_UP);
    else {
      e_invoicedLocalamt = e_invoicedamt.multiply(rate).setScale(localCalculator.getLocalCurrencyPrecison(), 
        RoundingMode.HALF_UP);
    }
    dataModel.setValue("e_invoicedlocalamt", e_invoicedLocalamt, index);
    dataModel.setValue("e_uninvoicedamt", uninvoicedamt, index);
    BigDecimal uninvoicedLocalamt = reclocalamt.subtract((BigDecimal)dataModel.getValue("e_invoicedlocalamt", index));
    dataModel.setValue("e_uninvoicedlocalamt", uninvoicedLocalamt, index);

    BigDecimal uninvoicedqty = ((BigDecimal)dataModel
      .getValue("e_quantity", index))
      .subtract((BigDecimal)dataModel.getValue("e_invoicedqty", index));
    dataModel.setValue("e_uninvoicedqty", uninvoicedqty, index);

    boolean isPeriod = ((Boolean)dataModel.getValue("isperiod")).booleanValue();

    BigDecimal confirmAmt = (BigDecimal)dataModel.getValue("e_confirmedamt", index);
    BigDecimal confirmQty = (BigDecimal)dataModel.getValue("e_confirmedqty", index);
    BigDecimal quantity = (BigDecimal)dataModel.getValue("e_quantity", index);
    boolean isPresent = ((Boolean)dataModel.getValue("e_ispresent", index)).booleanValue();

    BigDecimal unitcoefficient = (BigDecimal)this.model.getValue("e_unitcoefficient", index);

    BigDecimal baseQty = (BigDecimal)dataModel.getValue("e_baseunitqty", index);
    // Non-periodic bills reset to nothing confirmed. Periodic bills handle amounts and quantities
    // separately, each keeping imported confirmed values only when the source carried the matching
    // key. Rows with e_ispresent true carry zero confirmable amount.
    if (!(isPeriod))
    {
      dataModel.setValue("e_confirmedqty", BigDecimal.ZERO, index);
      dataModel.setValue("e_confirmedamt", BigDecimal.ZERO, index);
      dataModel.setValue("e_unconfirmamt", amount, index);
      dataModel.setValue("e_unconfirmqty", quantity, index);
    }
    else {
      if (isPresent)
      {
        dataModel.setValue("e_confirmedamt", BigDecimal.ZERO, index);
        dataModel.setValue("e_unconfirmamt", BigDecimal.ZERO, index);
      }
      else if (this.hasConfirmAmt)
      {
        dataModel.setValue("e_unconfirmamt", amount.subtract(confirmAmt), index);
      } else {
        dataModel.setValue("e_confirmedamt", BigDecimal.ZERO, index);
        dataModel.setValue("e_unconfirmamt", amount, index);
      }

      if (this.hasConfirmQty)
      {
        dataModel.setValue("e_unconfirmqty", quantity.subtract(confirmQty), index);
        dataModel.setValue("e_confirmedbaseqty", unitcoefficient.multiply(confirmQty), index);
        dataModel.setValue("e_unconfirmbaseqty", baseQty.subtract(unitcoefficient.multiply(confirmQty)), index);
      } else {
        dataModel.setValue("e_confirmedqty", BigDecimal.ZERO, index);
        dataModel.setValue("e_unconfirmqty", quantity, index);

        dataModel.setValue("e_confirmedbaseqty", Integer.valueOf(0), index);
        dataModel.setValue("e_unconfirmbaseqty", baseQty, index);
      }
    }

  }

  /**
   * The plan counts as empty when it has no rows, or when every row's planpricetax is null or
   * zero. One non-zero amount makes it non-empty.
   */
  private boolean isPlanEntryEmpty(DynamicObjectCollection planEntry)
  {
    if ((planEntry == null) || (planEntry.isEmpty())) {
      return true;
    }
    for (Iterator it = planEntry.iterator(); it.hasNext(); ) { DynamicObject planRow = (DynamicObject)it.next();
      BigDecimal planAmt = planRow.getBigDecimal("planpricetax");
      if ((planAmt != null) && (planAmt.compareTo(BigDecimal.ZERO) != 0))
        return false; }

    return true;
  }

  /**
   * Example key: material 1001 with units 2 and 3 gives "1001_2_3". The first call queries
   * UnitConvertHelper; later calls read the map.
   */
  private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId)
  {
    String key = materialId.longValue() + "_" + srcUnitId.longValue() + 
      "_" + desUnitId.longValue();
    BigDecimal value = (BigDecimal)this.convertRateMap.get(key);
    if (value != null) {
      return value;
    }
    value = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
    this.convertRateMap.put(key, value);
    return value;
  }

  /**
   * Per organization, whether parameter "ar_022" enables the range check; read once per
   * organization.
   */
  private Map<Long, Boolean> isFxCheckMap = new HashMap(8);

  /**
   * Per-organization tolerance from "ar022_condition". It is filled only when the check is
   * enabled, and a missing value is stored as zero.
   */
  private Map<Long, BigDecimal> fxRangeMap = new HashMap(8);

  /**
   * Runs after calculate() but before anything is written, so the model still holds the imported
   * e_tax, e_amount and e_recamount. When isfx or isfxpricetaxtotal is on and the imported figures
   * pass, they replace the computed ones in the calculator. With the range check enabled, any
   * difference beyond the tolerance keeps the computed values.
   */
  private void checkAmountRange(IDataModel dataModel, AbstractPriceCalculator priceCalculator, int index)
  {
    boolean isfx = ((Boolean)dataModel.getValue("isfx")).booleanValue();
    boolean isfxpricetaxtotal = ((Boolean)dataModel.getValue("isfxpricetaxtotal")).booleanValue();
    if ((!(isfx)) && (!(isfxpricetaxtotal))) {
      return;
    }
    BigDecimal tax = (BigDecimal)dataModel.getValue("e_tax", index);
    BigDecimal amount = (BigDecimal)dataModel.getValue("e_amount", index);
    BigDecimal recamount = (BigDecimal)dataModel.getValue("e_recamount", index);
    DynamicObject org = (DynamicObject)dataModel.getValue("org");
    Boolean isCheck = (Boolean)this.isFxCheckMap.get(Long.valueOf(org.getLong("id")));
    if (isCheck == null) {
      isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ar_022");

      this.isFxCheckMap.put(Long.valueOf(org.getLong("id")), isCheck);
    }
    BigDecimal fxRange = null;
    if (isCheck.booleanValue()) {
      fxRange = (BigDecimal)this.fxRangeMap.get(Long.valueOf(org.getLong("id")));
      if (fxRange == null) {
        fxRange = (BigDecimal)kd.fi.arapcommon.helper.SystemParameterHelper.getARAppParameter(
          org.getLong("id"), "ar022_condition");
      }
      if (fxRange == null) {
        fxRange = BigDecimal.ZERO;
      }
      this.fxRangeMap.put(Long.valueOf(org.getLong("id")), fxRange);
    }
    BigDecimal taxRange;
    // The isfx path needs the imported tax plus amount to equal the computed price-tax total.
    // Example: computed tax 13.00 and amount 100.00; imported 13.01 and 99.99 also sum to 113.00.
    // Each differs by 0.01, so tolerance 0.05 uses the imported pair and tolerance 0 does not.
    if ((isfx) && 
      (tax.add(amount).compareTo(priceCalculator.getPricetaxtotal()) == 0)) {
      if (isCheck.booleanValue())
      {
        taxRange = tax.subtract(priceCalculator.getTax()).abs();
        BigDecimal amountRange = amount.subtract(priceCalculator.getAmount()).abs();
        if ((taxRange.compareTo(fxRange) > 0) || (amountRange.compareTo(fxRange) > 0)) {
          return;
        }
      }
      priceCalculator.setTax(tax);
      priceCalculator.setAmount(amount);

    }
    else if (isfxpricetaxtotal)
    {
      // On the isfxpricetaxtotal path, a zero imported receivable amount leaves the computed
      // figures. Otherwise amount is derived as receivable minus tax, e.g. 113.00 − 13.01 = 99.99.
      if (BigDecimal.ZERO.compareTo(recamount) == 0)
        return;
      if (isCheck.booleanValue()) {
        BigDecimal priceTaxTotalRange = recamount.subtract(priceCalculator.getPricetaxtotal()).abs();

        taxRange = tax.subtract(priceCalculator.getTax()).abs();
        if ((taxRange.compareTo(fxRange) > 0) || (priceTaxTotalRange.compareTo(fxRange) > 0)) {
          return;
        }
      }
      priceCalculator.setTax(tax);
      priceCalculator.setPricetaxtotal(recamount);
      priceCalculator.setAmount(recamount.subtract(tax));
    }
  }

  /**
   * Missing or false switches pass; both switches set in the source stop the import.
   */
  private void checkIsFx(Map sourceData)
  {
    boolean isfx = (sourceData.get("isfx") != null) && (((Boolean)sourceData.get("isfx")).booleanValue());
    boolean isfxpricetaxtotal = (sourceData
      .get("isfxpricetaxtotal") != null) && (((Boolean)sourceData
      .get("isfxpricetaxtotal")).booleanValue());

    if ((isfx) && (isfxpricetaxtotal))
      throw new KDBizException(
        ResManager.loadKDString("微调金额与微调应收金额开关不可同时打开，请修改后重新导入。", 
        "FinArBillImportHelper_2", "fi-ar-formplugin", new Object[0]));
  }

  /**
   * Requires the one column that drives the row's calculator in calculatorEntryAmt, chosen by the
   * same two switches: tax unit price, unit price, amount or receivable amount. Rows with
   * e_ispresent true are not checked.
   */
  private void checkPriceandAmount(boolean ispresent, boolean includetax, boolean ispricetotal, Map entry, int index)
  {
    if (ispresent) {
      return;
    }
    if ((includetax) && (!(ispricetotal)))
    {
      checkEntryNull(entry.get("e_taxunitprice"), ResManager.loadKDString("含税单价", "FinArBillImportHelper_3", "fi-ar-formplugin", new Object[0]), index + 1);
    }
    else if ((!(includetax)) && (!(ispricetotal)))
    {
      checkEntryNull(entry.get("e_unitprice"), ResManager.loadKDString("单价", "FinArBillImportHelper_4", "fi-ar-formplugin", new Object[0]), index + 1);
    }
    else if ((!(includetax)) && (ispricetotal))
    {
      checkEntryNull(entry.get("e_amount"), ResManager.loadKDString("金额", "FinArBillImportHelper_5", "fi-ar-formplugin", new Object[0]), index + 1);
    }
    else if ((includetax) && (ispricetotal))
    {
      checkEntryNull(entry.get("e_recamount"), ResManager
        .loadKDString("应收金额", "FinArBillImportHelper_6", 
        "fi-ar-formplugin", new Object[0]), 
        index + 1);
    }
  }

  /**
   * Throws when isNull returns false, that is, when the value is absent. index is already
   * one-based.
   */
  private void checkEntryNull(Object value, String title, int index)
  {
    if (!(isNull(value)))
      throw new KDBizException(
        String.format(
        ResManager.loadKDString("“单据体”第%1$s行，%2$s不能为空。", 
        "FinArBillImportHelper_7", "fi-ar-formplugin", new Object[0]), new Object[] { Integer.valueOf(index), 
        title }));
  }

  /**
   * Returns true when the value is present. A reference map counts when its importprop names a
   * non-empty entry, or when it has a number or name. Non-empty String, BigDecimal, Double and
   * Integer values count. Any other type, such as Long or Boolean, is treated as absent.
   */
  private boolean isNull(Object value)
  {
    boolean notNull = false;
    if (!(ObjectUtils.isEmpty(value))) {
      if (value instanceof Map) {
        Map vData = (Map)value;
        String importprop = (String)vData.get("importprop");
        if ((kd.fi.arapcommon.util.StringUtils.isNotEmpty(importprop)) && 
          (kd.fi.arapcommon.util.StringUtils.isNotEmpty((String)vData.get(importprop)))) {
          notNull = true;
        } else {
          String vNum = (String)vData.get("number");
          String vName = (String)vData.get("name");
          if ((!(kd.fi.arapcommon.util.StringUtils.isEmpty(vNum))) || 
            (!(kd.fi.arapcommon.util.StringUtils.isEmpty(vName)))) {
            notNull = true;
          }
        }
      }

      if (value instanceof String) {
        notNull = true;
      }
      if (value instanceof BigDecimal) {
        notNull = true;
      }
      if (value instanceof Double) {
        notNull = true;
      }
      if (value instanceof Integer)
        notNull = true;
    }
    return notNull;
  }

  /**
   * Fills currency and organization defaults from the initialization. Base currency is always set;
   * exchange rate 1 and the init's rate table are set only when empty. A fresh rate lookup follows
   * whenever the bill currency and base currency differ, while equal currencies force quotation
   * "0" and rate 1.
   */
  private void createByInit(Map sourceData) {
    DynamicObject currency = this.init.getStandardCurrency();
    this.model.setValue("basecurrency", currency.getPkValue());

    if (ObjectUtils.isEmpty(this.model.getValue("exchangerate"))) {
      this.model.setValue("exchangerate", Integer.valueOf(1));
    }
    if (ObjectUtils.isEmpty(this.model.getValue("exratetable"))) {
      this.model.setValue("exratetable", this.init.getExrateTable().getPkValue());
    }

    FormServiceHelper.checkMeasureUnitRange(this.model, 
      "entry", "e_material", "e_measureunit");

    DynamicObject srcCurrency = 
      (DynamicObject)this.model.getValue("currency");
    DynamicObject baseCurrency = 
      (DynamicObject)this.model.getValue("basecurrency");
    if ((ObjectUtils.isEmpty(srcCurrency)) || (ObjectUtils.isEmpty(baseCurrency)) || 
      (!(srcCurrency.getPkValue().equals(baseCurrency.getPkValue())))) {
      getQuotationHelper().getExchangeRate4Import(this.model);
    }
    else {
      this.model.setValue("quotation", "0");
      this.model.setValue("exchangerate", BigDecimal.ONE);
    }
    // recorg and salesorg default to the bill's organization only when the source left them empty
    // and the organization has the matching role flag.
    DynamicObject headOrg = this.model.getDataEntity().getDynamicObject("org");
    boolean isBankOrg = headOrg.getBoolean("fisbankroll");
    if ((ObjectUtils.isEmpty(sourceData.get("recorg"))) && (isBankOrg)) {
      this.model.setValue("recorg", Long.valueOf(headOrg.getLong("id")));
    }
    boolean isSale = headOrg.getBoolean("fissale");
    if ((ObjectUtils.isEmpty(sourceData.get("salesorg"))) && (isSale)) {
      this.model.setValue("salesorg", Long.valueOf(headOrg.getLong("id")));
    }

    // Outside web API calls, a business date earlier than the init's current date is moved up to
    // it (or to the start date when there is no current date). An empty due date then takes the
    // same date. Web API imports keep their dates.
    if (!("true".equals(this.pageCache.get("isWebApi"))))
    {
      Date currentDate = ObjectUtils.isEmpty(this.init.getCurrentDate()) ? 
        this.init.getStartDate() : this.init.getCurrentDate();

      Date bizDate = (Date)this.model.getValue("bizdate");
      if (currentDate.after(bizDate)) {
        this.model.setValue("bizdate", currentDate);
        if (ObjectUtils.isEmpty(this.model.getValue("duedate")))
          this.model.setValue("duedate", currentDate);
      }
    }
  }

  /**
   * Updates always hand the model to FinArBillFormHelper.calculateAllPlanRow. For new bills, an
   * empty plan goes there only if no stored bill has this primary key. A plan that has amounts
   * keeps them and only gets its local and open figures.
   */
  private void calPlanEntity(boolean isNew)
  {
    if (!(isNew)) {
      FinArBillFormHelper.calculateAllPlanRow((IBillModel)this.model);
    } else {
      DynamicObjectCollection planEntry = 
        this.model.getEntryEntity("planentity");
      if (isPlanEntryEmpty(planEntry)) {
        if (!(QueryServiceHelper.exists("ar_finarbill", ((IBillModel)this.model).getPKValue())))
          FinArBillFormHelper.calculateAllPlanRow((IBillModel)this.model);
      }
      else
      {
        String quotation = (String)this.model.getValue("quotation");
        BigDecimal exchangeRate = (BigDecimal)this.model.getValue("exchangerate");
        if (("1".equals(quotation)) && (exchangeRate.compareTo(BigDecimal.ZERO) == 0)) {
          quotation = "0";
        }
        int localPrecision = FinArBillFormHelper.getLocalPrecision((IBillModel)this.model);
        // Example: planpricetax 500, rate 7, quotation "0" and local precision 2 give 3500.00 for
        // planpricetaxloc and unplansettlelocamt. The unsettled and unlocked amounts stay 500.
        for (int i = 0; i < planEntry.size(); ++i) {
          BigDecimal recamount = (BigDecimal)this.model.getValue("planpricetax", i);
          BigDecimal reclocalamt = BigDecimal.ZERO;
          if ("0".equals(quotation))
            reclocalamt = recamount.multiply(exchangeRate).setScale(localPrecision, 
              RoundingMode.HALF_UP);
          else {
            reclocalamt = recamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
          }
          this.model.setValue("planpricetaxloc", reclocalamt, i);
          this.model.setValue("unplansettlelocamt", reclocalamt, i);
          this.model.setValue("unplansettleamt", recamount, i);
          this.model.setValue("unplanlockamt", recamount, i);
        }
      }
    }
  }

  /**
   * Acts only when isfxlocal is on together with isfx or isfxpricetaxtotal. The imported local
   * figures are checked against the tolerance through FxLocalAmtHandler, failing with the bill
   * number and one-based row, and are then pushed into the calculator. The model still holds them
   * here because resetEntryProp runs afterwards.
   */
  private void fxLocalCalculate(IDataModel dataModel, PriceLocalCalculator priceCalculator, int index)
  {
    boolean isFx = ((Boolean)dataModel.getValue("isfx")).booleanValue();
    boolean isFxPriceTaxTotal = ((Boolean)dataModel.getValue(
      "isfxpricetaxtotal")).booleanValue();

    boolean isFxLocal = ((Boolean)dataModel.getValue("isfxlocal")).booleanValue();

    BigDecimal taxLocal = (BigDecimal)dataModel.getValue("e_taxlocalamt", index);
    BigDecimal amtLocal = (BigDecimal)dataModel.getValue("e_localamt", index);
    BigDecimal priceTaxLocal = (BigDecimal)dataModel.getValue("e_reclocalamt", index);
    if ((isFxLocal) && ((isFxPriceTaxTotal) || (isFx))) {
      if (this.fxLocalAmtHandler == null) {
        this.fxLocalAmtHandler = new FxLocalAmtHandler("ar_finarbill");
      }
      boolean overRange = this.fxLocalAmtHandler.getImportToleranceServiceResult(index, dataModel);
      if (overRange) {
        throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，金额本位币、税额本位币、应收金额本位币与按汇率计算的值差异超过容差范围，请修改（路径：基础服务云>基础资料>财务数据>容差方案）。", "FinArBillImportHelper_10", "fi-ar-formplugin", new Object[0]), new Object[] { (String)dataModel.getValue("billno"), Integer.valueOf(index + 1) }));
      }

      // If the three local figures add up, they are used as given. Otherwise local amount is
      // derived from the total, e.g. tax 91, amount 700 and total 792 give amount 701.
      if (taxLocal.add(amtLocal).compareTo(priceTaxLocal) == 0) {
        priceCalculator.setTaxlocal(taxLocal);
        priceCalculator.setAmountlocal(amtLocal);
        priceCalculator.setPricetaxtotallocal(priceTaxLocal); } else {
        priceCalculator.setTaxlocal(taxLocal);
        priceCalculator.setAmountlocal(priceTaxLocal.subtract(taxLocal));
        priceCalculator.setPricetaxtotallocal(priceTaxLocal);
      }
    }
  }

  /**
   * Header totals, statuses and quotation for new bills. setCalculatorAmt rewrites most of these
   * totals after import, and createByInit sets quotation.
   */
  private final List<String> headRemoveFields()
  {
    List headFields = new ArrayList(22);
    headFields.add("verifystatus");
    headFields.add("settlestatus");
    headFields.add("billstatus");

    headFields.add("quotation");

    headFields.add("recamount");
    headFields.add("reclocalamt");
    headFields.add("amount");
    headFields.add("localamt");
    headFields.add("tax");
    headFields.add("taxlocamt");

    headFields.add("unverifyamount");
    headFields.add("unsettleamount");
    headFields.add("unsettlelocalamt");
    headFields.add("settleamount");
    headFields.add("settlelocalamt");

    headFields.add("uninvoicedamt");
    headFields.add("uninvoicedlocalamt");
    headFields.add("invoicedamt");
    headFields.add("invoicedlocalamt");

    headFields.add("adjustamount");
    headFields.add("adjustlocalamt");

    headFields.add("issueinvrecamt");
    headFields.add("issueinvreclocalamt");
    return headFields;
  }

  /**
   * Entry fields tracking open, settled, verified, locked and confirmed amounts and quantities,
   * plus the sub-entry collection. resetEntryProp writes the open ones from the row's own figures.
   */
  private final List<String> entryRemoveFields() {
    List entryFields = new ArrayList(21);
    entryFields.add("e_actunitprice");

    entryFields.add("e_acttaxunitprice");
    entryFields.add("e_verifiedamt");
    entryFields.add("e_unverifyamt");
    entryFields.add("e_lockedamt");
    entryFields.add("e_unlockamt");

    entryFields.add("e_settledamt");
    entryFields.add("e_settledlocalamt");
    entryFields.add("e_unsettleamt");
    entryFields.add("e_unsettlelocalamt");

    entryFields.add("e_verifiedqty");
    entryFields.add("e_unverifyqty");

    entryFields.add("e_verifybaseqty");
    entryFields.add("e_unverifybaseqty");

    entryFields.add("e_uninvoicedamt");

    entryFields.add("e_fixlockedamt");
    entryFields.add("e_fixsettleedamt");

    entryFields.add("e_unconfirmamt");
    entryFields.add("e_unconfirmqty");

    entryFields.add("e_confirmedbaseqty");
    entryFields.add("e_unconfirmbaseqty");
    entryFields.add("subentryentity");

    return entryFields;
  }

  /**
   * Settled, unsettled and locked plan amounts. calPlanEntity writes the unsettled and unlocked
   * ones for plans that carry amounts.
   */
  private final List<String> planEntryRemoveFields() {
    List entryFields = new ArrayList(29);
    entryFields.add("unplansettleamt");
    entryFields.add("unplansettlelocamt");
    entryFields.add("plansettledamt");
    entryFields.add("plansettledlocamt");
    entryFields.add("unplanlockamt");

    entryFields.add("planlockedamt");

    return entryFields;
  }

  /**
   * For updates: counterparty, organization, bill type, currency, tax mode, statuses, archive and
   * write-off flags, and header totals.
   */
  private final List<String> headRemoveUpFields()
  {
    List headUpdFields = new ArrayList(29);
    headUpdFields.add("asstacttype");
    headUpdFields.add("asstact");
    headUpdFields.add("org");
    headUpdFields.add("billtype");

    headUpdFields.add("billstatus");
    headUpdFields.add("salesgroup");
    headUpdFields.add("verifystatus");
    headUpdFields.add("settlestatus");

    headUpdFields.add("istransfer");
    headUpdFields.add("imageno");
    headUpdFields.add("isarchive");
    headUpdFields.add("iswrittenoff");
    headUpdFields.add("hadwrittenoff");

    headUpdFields.add("relationpay");
    headUpdFields.add("bookdate");
    headUpdFields.add("currency");

    headUpdFields.add("recamount");
    headUpdFields.add("amount");
    headUpdFields.add("tax");
    headUpdFields.add("reclocalamt");
    headUpdFields.add("localamt");

    headUpdFields.add("invoicedamt");
    headUpdFields.add("unsettleamount");
    headUpdFields.add("unsettlelocalamt");
    headUpdFields.add("settleamount");
    headUpdFields.add("settlelocalamt");

    headUpdFields.add("adjustamount");
    headUpdFields.add("adjustlocalamt");

    headUpdFields.add("isincludetax");
    return headUpdFields;
  }

  /**
   * For update rows tied to a source: material, units, coefficient, the present flag, core bill
   * references, invoicing, settlement, lock and verification fields, and the expense item.
   */
  private final List<String> entryRemoveUpFields()
  {
    List entryUpdFields = new ArrayList(22);
    entryUpdFields.add("e_material");
    entryUpdFields.add("e_measureunit");

    entryUpdFields.add("e_ispresent");

    entryUpdFields.add("e_corebilltype");
    entryUpdFields.add("e_corebillno");
    entryUpdFields.add("e_corebillentryseq");

    entryUpdFields.add("e_baseunit");
    entryUpdFields.add("e_baseunitqty");
    entryUpdFields.add("e_unitcoefficient");

    entryUpdFields.add("e_invoicedqty");
    entryUpdFields.add("e_invoicedamt");
    entryUpdFields.add("e_uninvoicedamt");

    entryUpdFields.add("e_lockedamt");
    entryUpdFields.add("e_unlockamt");
    entryUpdFields.add("e_settledamt");
    entryUpdFields.add("e_settledlocalamt");
    entryUpdFields.add("e_unsettleamt");

    entryUpdFields.add("e_unsettlelocalamt");
    entryUpdFields.add("e_verifiedqty");
    entryUpdFields.add("e_verifiedamt");

    entryUpdFields.add("e_acttaxunitprice");
    entryUpdFields.add("e_expenseitem");
    return entryUpdFields;
  }
}
