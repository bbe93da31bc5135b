/*
 * Checks and completes imported receivable bills, working as the import plug-in behind a bill
 * form's data model and page cache. beforeImportData runs on each raw source row: it strips fields
 * the import must not set, picks the strip lists by whether the bill is new or an update of a bill
 * with a source bill, and checks required prices, core-bill row numbers and discount ranges row by
 * row. afterImportData runs once the row is in the model: it loads and checks the organisation's
 * receivable initialisation settings, then fills currency, rate and date defaults. It then
 * recomputes every entry amount and the header totals. Appending entry rows skips both hooks.
 */
package kd.fi.ar.formplugin.formservice.bus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.MaterialRow;

/**
 * @description 应收导入服务执行类
 */
public class BusArBillImportHelper extends AbstractBillImport {

    /**
     * Caches unit conversion rates by "material_fromUnit_toUnit" key for the life of this helper,
     * so repeated material and unit pairs across imported bills hit UnitConvertHelper only once.
     */
    private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);
    /**
     * The four strip lists are built once per instance; headFields and entryFields are declared
     * before the two update lists because headRemoveUpFields and entryRemoveUpFields call addAll
     * on them during field initialisation, and swapping the order would hand them null.
     */
    private final List<String> headFields = headRemoveFields();
    private final List<String> entryFields = entryRemoveFields();
    private final List<String> headUpdFields = headRemoveUpFields();
    private final List<String> entryUpdFields = entryRemoveUpFields();

    /**
     * Created on first use by getQuotationHelper and then reused for every later bill handled by
     * this helper.
     */
    private QuotationHelper quotationHelper;

    /**
     * Stores the form's data model and page cache in the inherited fields; every hook reads the
     * bill through model, and createByInit reads the isWebApi flag from pageCache.
     */
    public BusArBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }

    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Rows coming from the append-entry-rows action skip all stripping and checks here, and
        // afterImportData skips its work in the same way.
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        boolean includeTax;
        // The tax-inclusive and price-total flags come from the import row when present and fall
        // back to the model's current values, so later price checks follow what this row asks for.
        if (sourceData.containsKey("isincludetax")) {
            includeTax = (boolean) sourceData.get("isincludetax");
        } else {
            includeTax = (boolean) model.getValue("isincludetax");
        }
        boolean ispricetotal;
        if (sourceData.containsKey("ispricetotal")) {
            ispricetotal = (boolean) sourceData.get("ispricetotal");
        } else {
            ispricetotal = (boolean) model.getValue("ispricetotal");
        }

        boolean isNew = false;
        String importType = (String) e.getOption().get("importtype");
        // A missing import type is handled like "overridenew": the row counts as new only when it
        // carries no "_pkid_"; any type other than these two leaves isNew false.
        if ("overridenew".equals(importType) || importType == null) {
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }
        // An update of a bill that has a source bill drops the wider header update list, so
        // organisation, currency, bill type, status and all totals keep their stored values;
        // otherwise the settlement currency is required and only computed totals are dropped.
        if (!isNew && !EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
            removeNoAssignField(sourceData, headUpdFields);
        } else {
            checkNull("currency", ResManager.loadKDString("结算币", "BusArBillImportHelper_12", "fi-ar-formplugin"), sourceData);
            // 删除表头的不需要赋值的字段
            removeNoAssignField(sourceData, headFields);
        }
        // 删除冗余字段
        removeNoAssignField(sourceData, new String[] {"planentity"});
        // Entry rows arrive as a list of maps under "entry"; a missing list skips all row checks.
        List<Object> entryList = null;
        if (sourceData.get("entry") != null) {
            entryList = (List<Object>) sourceData.get("entry");
        }
        if (entryList != null) {
            for (int i = 0; i < entryList.size(); i++) {
                Map<String, Object> entry = (Map<String, Object>) entryList.get(i);
                // A row with no e_ispresent value is treated as a normal, non-gift row.
                boolean ispresent = entry.get("e_ispresent") != null ? (boolean) entry.get("e_ispresent") : false;
                // Same new-versus-update rule as the header: rows of an updated source-linked bill
                // also lose material, unit and core-bill fields, while other rows lose only
                // derived amounts.
                if (!isNew && !EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
                    removeNoAssignField(entry, entryUpdFields);
                } else {
                    // 删除表体的不需要赋值的字段
                    removeNoAssignField(entry, entryFields);
                }
                // 非赠品时：按是否含税、是否价税合计校验单价或金额必填
                checkPriceandAmount(ispresent, includeTax, ispricetotal, entry, i);
                // 删除冗余的字段
                removeNoAssignField(entry, new String[] {"subentryentity"});
                // Called with the zero-based loop index; the check reports it as a one-based row
                // number.
                checkCoreBillEntrySeq(entry, i);
                // 非赠品时：折扣方式校验
                checkDiscountMode(includeTax, entry, i);
            }
        }
        // 修改有源单的单据时，不导入是否含税
        if (!isNew && !EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
            removeNoAssignField(sourceData, new String[] {"isincludetax"});
        }
    }

    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // [追加单据体]的情况 不需要校验
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
        // A bill still marked as manually entered is relabelled as imported; other source types
        // are left alone.
        if (BillSrcTypeEnum.MANUAL.getValue().equals(model.getValue("billsrctype"))) {
            model.setValue("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
        }
        // 如果业务组织为空，直接结束
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an organisation nothing below can run, so the bill is left as filled by the
        // import.
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        Long orgPk = (Long) org.getPkValue();
        // InitHelper objects are reused per organisation id through the inherited initMap, so a
        // batch of bills for one organisation loads its receivable initialisation once.
        init = (InitHelper) initMap.get(orgPk);
        if (ObjectUtils.isEmpty(init)) {
            init = new InitHelper(orgPk, "ar_init");
            initMap.put(orgPk, init);
        }
        // An organisation without receivable initialisation settings stops the import with its
        // name in the message.
        if (ObjectUtils.isEmpty(init.getInit())) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("请维护%s组织的初始化设置。", "BusArBillImportHelper_1", "fi-ar-formplugin"),
                    org.getString("name")));
        }
        // 判断是否初始化
        init.checkInit();
        // 校验登账日期
        BookDateHelper.checkBookDate(model, true, cacheDateMap, init);
        // 币别
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Currency must be present here because createByInit compares it with the base currency
        // and setCalculatorAmt reads its amount precision.
        if (ObjectUtils.isEmpty(currency)) {
            throw new KDBizException(
                ResManager.loadKDString("结算币不能为空。", "BusArBillImportHelper_13", "fi-ar-formplugin"));
        }
        // 根据初始化设置补充本位币、汇率、日期等
        createByInit(sourceData);
        // 重算金额
        setCalculatorAmt((IBillModel)model);
    }

    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    /**
     * Recomputes every entry row of "entry" in three passes per row: fill material-derived fields
     * and discounts, compute the row amounts, then add the row amounts to running totals; the
     * totals are written to the header after the loop.
     */
    private void setCalculatorAmt(IBillModel m) {
        int count = m.getEntryEntity("entry").size();
        BigDecimal recamount = BigDecimal.ZERO, reclocalamt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO, localamt = BigDecimal.ZERO, tax = BigDecimal.ZERO, taxlocamt = BigDecimal.ZERO;
        BigDecimal invoicedamt = BigDecimal.ZERO, invoicedlocamt = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO, uninvoicedlocamt = BigDecimal.ZERO;
        BigDecimal unwoffamt = BigDecimal.ZERO, unwofflocamt = BigDecimal.ZERO;
        BigDecimal unrelateinvamt = BigDecimal.ZERO, unrelateinvlocamt = BigDecimal.ZERO;

        // Read once for the whole bill; every row is computed in the same tax-inclusive and
        // price-total mode.
        boolean includeTax = (boolean) m.getValue("isincludetax");
        boolean ispricetotal = (boolean) m.getValue("ispricetotal");
        DynamicObject currency = (DynamicObject) m.getValue("currency");
        int precision = currency.getInt("amtprecision");
        // Local amounts round to the base currency's amount precision, or to 2 when no base
        // currency is set.
        int localprecision = getLocalPrecision();
        BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // With quotation "1" local amounts are found by dividing by the rate, so a zero rate is
        // switched to the multiplying mode "0"; for example 30.00 then gives 0.00 instead of
        // failing on division by zero.
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        // Per-call cache of MaterialRow values keyed "materialId-unitId", so rows repeating the
        // same material and unit reuse one conversion lookup.
        Map<String, MaterialRow> rowMap = new HashMap<>(8);
        // 第一步 计算物料相关
        for (int i = 0; i < count; i++) {
            DynamicObject material = (DynamicObject) m.getValue("e_material", i);
            if (!ObjectUtils.isEmpty(material)) {
                //规格型号
                m.setValue("e_spectype", material.getString("modelnum"), i);
                // 获取基本单位
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                // A material with no base unit stops the import, since unit conversion and base
                // quantity need it.
                if (baseunit == null) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("请维护物料“%s”的基本单位。", "BusArBillImportHelper_0",
                            "fi-ar-formplugin"),
                        material.getString("name")));
                } else {
                    // 若物料单位未赋值，则使用物料基本单位
                    Object baseunitPk = baseunit.getPkValue();
                    m.setValue("e_baseunit", baseunitPk, i);
                    // The base unit only fills an empty measure unit; an imported unit is kept.
                    if (ObjectUtils.isEmpty(m.getValue("e_measureunit", i))) {
                        m.setValue("e_measureunit", baseunitPk, i);
                    }
                }

                // 赋值产品线
                DynamicObject productline = material.getDynamicObject("productline");
                if(null != productline &&
                    ObjectUtils.isEmpty(m.getValue("e_productline", i))) {
                    m.setValue("e_productline",productline.getPkValue(),i);
                }

                /* -------- 提升效率 begin -------- */
                DynamicObject measureUnit = (DynamicObject) m.getValue("e_measureunit", i);
                long materialID = (long) material.getPkValue();
                long measureUnitID = (long)measureUnit.getPkValue();
                String key = materialID + "-" + measureUnitID;
                MaterialRow row = null;
                if (!rowMap.containsKey(key)) {
                    row = buildMaterialRow(material, baseunit, measureUnitID);
                    rowMap.put(key, row);
                } else {
                    row = rowMap.get(key);
                }
                // 赋值操作
                setMaterialRow(m, row, i);
                /* -------- 提升效率 end -------- */

                BigDecimal quantity = (BigDecimal) m.getValue("e_quantity", i);
                // Base quantity converts the row quantity with the coefficient held in the cached
                // row.
                m.setValue("e_baseunitqty",
                    UnitConvertHelper.getBaseunitqty(quantity, row.getUnitCoefficient(),baseunit), i);
                // 税率，默认商品税率
                if (ObjectUtils.isEmpty(m.getValue("taxrateid",i)) &&
                    material.getDynamicObject("taxrate")!=null) {
                    Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                    m.setValue("taxrateid",taxrateId,i);
                }
            }
            // 赠品行
            Boolean isPresent = (Boolean) model.getValue("e_ispresent", i);
            if (isPresent) {
                //赠品行：单价与含税单价都为0时折扣方式为无，否则折扣方式为折扣率，折扣率为100%
                BigDecimal rice = (BigDecimal) m.getValue("e_unitprice", i);
                BigDecimal priceTax = (BigDecimal) m.getValue("e_taxunitprice", i);
                if (  BigDecimal.ZERO.compareTo(rice) == 0
                    &&   BigDecimal.ZERO.compareTo(priceTax) == 0
                ) {
                    m.setValue("e_discountmode", "NULL", i);// 无
                    m.setValue("e_discountrate", BigDecimal.ZERO, i);
                }else {
                    m.setValue("e_discountmode", "PERCENT", i);
                    m.setValue("e_discountrate",new BigDecimal(100), i);
                }

            }
            //根据税率带出来的税率
            DynamicObject taxrateid = (DynamicObject)m.getValue("taxrateid",i);
            if(!ObjectUtils.isEmpty(taxrateid) &&
                EmptyUtils.isEmpty(m.getValue("e_taxrate",i))){
                m.setValue("e_taxrate",
                    taxrateid.getBigDecimal("taxrate"),i);
            }
            //折扣方式
            Object disCountType=m.getValue("e_discountmode",i);
            //折扣额
            BigDecimal disCountAmt = (BigDecimal)m.getValue("e_discountamount",i);
            //数量
            BigDecimal qty=(BigDecimal)m.getValue("e_quantity",i);
            int pricePrecision=4;
            // The rate is recomputed only for an amount-type ("TOTAL") discount with a nonzero
            // amount and quantity; other active modes keep their imported rate, and mode "NULL" or
            // a zero "TOTAL" amount resets the rate to 0.
            if (!DiscountModeEnum.NULL.getValue().equals(m.getValue("e_discountmode", i))
                && (!DiscountModeEnum.TOTAL.getValue().equals(disCountType) || disCountAmt.compareTo(BigDecimal.ZERO) != 0)) {
                //折扣方式为折扣额
                if (DiscountModeEnum.TOTAL.getValue().equals(disCountType )
                    && disCountAmt.compareTo(BigDecimal.ZERO)!=0 && qty.compareTo(BigDecimal.ZERO)!=0) {
                    pricePrecision=currency.getInt("priceprecision");
                    BigDecimal taxRate=(BigDecimal)m.getValue("e_taxrate",i);
                    //百分比转化
                    taxRate=taxRate.divide(BigDecimal.valueOf(100));
                    BigDecimal discountRate;
                    // Worked example with a discount amount of 50, quantity 4 and price precision
                    // 2: tax-inclusive gives 50/4 = 12.50; otherwise 12.5 (kept to 10 places) /
                    // 1.13 at a 13% rate gives 11.06.
                    if(includeTax){
                        discountRate=disCountAmt.divide(qty,pricePrecision,
                            RoundingMode.HALF_UP);
                    }  else{
                        discountRate = disCountAmt.divide(qty, 10, RoundingMode.HALF_UP)
                            .divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
                    }
                    m.setValue("e_discountrate",discountRate,i);
                }
            }else {
                // 折扣率默认为0
                m.setValue("e_discountrate", BigDecimal.ZERO, i);
            }
            // 价税合计录入的赠品行单独处理
            if (ispricetotal && isPresent){
                resetEntryPropForPresent(m, includeTax, rate, precision, localprecision, i, quotation);
            }else {
                // 根据单价计算税额、金额、价税合计
                calculatorEntryAmt(m,includeTax,ispricetotal,quotation,rate,precision,localprecision,i);
            }


            // 第二步 累计表体金额
            // 应收金额
            recamount = recamount.add((BigDecimal) m.getValue("e_recamount", i));
            reclocalamt = reclocalamt.add((BigDecimal) m.getValue("e_reclocalamt", i));

            amount = amount.add((BigDecimal) m.getValue("e_amount", i));
            localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));
            tax = tax.add((BigDecimal) m.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));

            invoicedamt = invoicedamt.add((BigDecimal) m.getValue("e_invoicedamt", i));
            invoicedlocamt = invoicedlocamt.add((BigDecimal) m.getValue("e_invoicedlocamt", i));

            uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
            uninvoicedlocamt = uninvoicedlocamt.add((BigDecimal) m.getValue("e_uninvoicedlocamt", i));

            unwoffamt = unwoffamt.add((BigDecimal) m.getValue("e_unwoffamt", i));
            unwofflocamt = unwofflocamt.add((BigDecimal) m.getValue("e_unwofflocamt", i));

            unrelateinvamt = unrelateinvamt.add((BigDecimal) m.getValue("e_unrelateinvamt", i));
            unrelateinvlocamt = unrelateinvlocamt.add((BigDecimal) m.getValue("e_unrelateinvlocamt", i));
        }

        // 第三步 设置表头金额
        m.setValue("recamount", recamount);
        m.setValue("reclocalamt", reclocalamt);

        m.setValue("amount", amount);
        m.setValue("localamt", localamt);
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);

        m.setValue("invoicedamt", invoicedamt);
        m.setValue("invoicedlocamt", invoicedlocamt);
        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("uninvoicedlocamt", uninvoicedlocamt);

        m.setValue("unwoffamt", unwoffamt);
        m.setValue("unwofflocamt", unwofflocamt);

        // Header no-tax and tax unwritten-off amounts copy the summed amount and tax, because
        // nothing is written off yet on an imported bill.
        m.setValue("unwoffnotaxamt", amount);
        m.setValue("unwoffnotaxlocamt", localamt);
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxlocamt);

        m.setValue("unrelateinvamt", unrelateinvamt);
        m.setValue("unrelateinvlocamt", unrelateinvlocamt);
    }

    /**
     * Zeroes all amount and open-amount fields of a gift row entered by totals, copies the entered
     * price to both the with-tax and without-tax prices, sets all open quantities to the row
     * quantity and books the full value as discount.
     */
    private void resetEntryPropForPresent(IBillModel m, boolean includeTax, BigDecimal rate, int precision, int localprecision, int i, String quotation) {
        BigDecimal quantity = (BigDecimal) m.getValue("e_quantity", i);
        m.setValue("e_uninvoicedqty", quantity, i);
        m.setValue("e_unconfirmqty", quantity, i);
        m.setValue("e_unwoffqty", quantity, i);

        BigDecimal price;
        // Only the price that matches the tax mode is trusted; it overwrites the other price, so
        // both carry the same number.
        if (includeTax) {
            price = (BigDecimal) m.getValue("e_taxunitprice", i);
            m.setValue("e_unitprice", price, i);
        } else {
            price = (BigDecimal) m.getValue("e_unitprice", i);
            m.setValue("e_taxunitprice", price, i);
        }
        m.setValue("e_actunitprice", price, i);
        m.setValue("e_acttaxunitprice", price, i);
        m.setValue("e_tax", BigDecimal.ZERO, i);
        m.setValue("e_taxlocalamt", BigDecimal.ZERO, i);
        m.setValue("e_amount", BigDecimal.ZERO, i);
        m.setValue("e_localamt", BigDecimal.ZERO, i);

        m.setValue("e_recamount", BigDecimal.ZERO, i);
        m.setValue("e_reclocalamt", BigDecimal.ZERO, i);

        m.setValue("e_uninvoicedamt", BigDecimal.ZERO, i);
        m.setValue("e_uninvoicedlocamt", BigDecimal.ZERO, i);

        m.setValue("e_unconfirmamt", BigDecimal.ZERO, i);
        m.setValue("e_unwoffamt", BigDecimal.ZERO, i);
        m.setValue("e_unwofflocamt", BigDecimal.ZERO, i);
        m.setValue("e_unwoffnotaxamt", BigDecimal.ZERO, i);
        m.setValue("e_unwoffnotaxlocamt", BigDecimal.ZERO, i);

        m.setValue("e_unwofftax", BigDecimal.ZERO, i);
        m.setValue("e_unwofftaxlocal", BigDecimal.ZERO, i);
        m.setValue("e_uninvnotaxamt", BigDecimal.ZERO, i);
        m.setValue("e_uninvnotaxlocalamt", BigDecimal.ZERO, i);
        m.setValue("e_unrelateinvamt", BigDecimal.ZERO, i);
        m.setValue("e_unrelateinvlocamt", BigDecimal.ZERO, i);
        //若 赠品价税合计  触发折扣额 与 折扣额本位币
        BigDecimal discountAmout =  price.multiply(quantity).setScale(precision, RoundingMode.HALF_UP);
        BigDecimal discountLocalAmt="0".equals(quotation)
            ? discountAmout.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP)
            : discountAmout.divide(rate, localprecision, RoundingMode.HALF_UP);
        m.setValue("e_discountamount",discountAmout, i);
        m.setValue("e_discountlocalamt",discountLocalAmt, i);
    }

    /**
     * Copies cached material values onto a row; the tax rate from the cache is applied only when
     * taxrateid is still empty.
     */
    private void setMaterialRow(IBillModel m, MaterialRow row, int iRow) {
        m.setValue("e_spectype", row.getSpecType(), iRow);
        m.setValue("e_baseunit", row.getBaseUnitPk(), iRow);
        m.setValue("e_measureunit", row.getMeasureUnitPk(), iRow);
        m.setValue("e_unitcoefficient", row.getUnitCoefficient(), iRow);
        if (EmptyUtils.isNotEmpty(row.getTaxRatePk())
            && EmptyUtils.isEmpty(m.getValue("taxrateid",iRow))) {
            m.setValue("taxrateid", row.getTaxRatePk(), iRow);
        }
    }

    /**
     * Builds the cache entry for one material and measure unit: spec type, base unit, measure
     * unit, the measure-to-base conversion rate and the material's tax rate when it has one.
     */
    private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitID) {
        MaterialRow row = new MaterialRow();
        row.setMaterialPk((long) material.getPkValue());
        // 规格型号
        row.setSpecType(material.getString("modelnum"));
        // 基本单位
        row.setBaseUnitPk(baseunit != null ? (long) baseunit.getPkValue() : measureUnitID);
        // 物料单位
        row.setMeasureUnitPk(measureUnitID);
        // 换算率 物料单位-基本单位
        BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
        // When no conversion rate is found, the coefficient defaults to 1, treating both units as
        // equal.
        row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);
        // 税率，默认商品税率
        DynamicObject taxrate = material.getDynamicObject("taxrate");
        if (!ObjectUtils.isEmpty(taxrate)) {
            row.setTaxRatePk((long) taxrate.getPkValue());
        }
        return row;
    }

    /**
     * Picks one of four price calculators from the two flags: tax unit price, unit price, amount
     * or receivable amount is the entered driver. The chosen calculator is wrapped in
     * PriceLocalCalculator for the local-currency side and its results are written back by
     * resetEntryProp.
     */
    protected void calculatorEntryAmt(IDataModel m, boolean includeTax, boolean ispricetotal, String quotation, BigDecimal rate, int precision, int localprecision, int index) {
        Object o = null;
        BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
        String discountMode = (String) m.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
        BigDecimal discountAmt = (BigDecimal) m.getValue("e_discountamount", index);
        if (includeTax && !ispricetotal) {
            BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice",index);
            o=new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode,
                discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (!includeTax && !ispricetotal) {
            BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice",index);
            o=new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode,
                discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (!includeTax && ispricetotal) {
            BigDecimal amount = (BigDecimal) m.getValue("e_amount",index);
            o=new PriceTotalCalculator(qty, amount, taxRate, discountMode,
                discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (includeTax && ispricetotal) {
            BigDecimal recamount = (BigDecimal) m.getValue("e_recamount",index);
            o=new PriceTaxTotalCalculator(qty, recamount, taxRate, discountMode,
                discountRate, precision, BigDecimal.ZERO, discountAmt);
        }
        // Each flag combination sets the calculator, so it is never null when wrapped here.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate) o, rate, localprecision, quotation);
        localCalculator.calculate();
        // 根据计算结果更新表体字段
        resetEntryProp(m,localCalculator,index);
    }

    /**
     *
     * @description 重新计算更新表体金额数据
     * @param index 表体行索引
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator,int index){
        m.setValue("e_unitprice", localCalculator.getUnitprice(),index);
        m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(),index);
        m.setValue("e_actunitprice", localCalculator.getActunitprice(),index);
        m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(),index);
        BigDecimal amount = localCalculator.getAmount();
        m.setValue("e_tax", localCalculator.getTax(),index);
        m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(),index);
        m.setValue("e_discountamount",localCalculator.getDiscountamount(),index);
        m.setValue("e_discountlocalamt",localCalculator.getDiscountamountlocal(),index);
        m.setValue("e_amount", amount,index);
        m.setValue("e_localamt", localCalculator.getAmountlocal(),index);

        // 应收总金额
        BigDecimal recamount = localCalculator.getPricetaxtotal();
        m.setValue("e_recamount", recamount,index);
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        m.setValue("e_reclocalamt", reclocalamt,index);

        // 未开票 
        m.setValue("e_uninvoicedamt", recamount,index);
        m.setValue("e_uninvoicedlocamt", reclocalamt,index);

        // Unconfirmed amount uses the amount without tax, while uninvoiced and unwritten-off use
        // the receivable amount with tax.
        m.setValue("e_unconfirmamt", amount,index);
            // 数量
        BigDecimal quantity = (BigDecimal) m.getValue("e_quantity", index);
        m.setValue("e_uninvoicedqty", quantity,index);
        m.setValue("e_unconfirmqty", quantity,index);
        m.setValue("e_unwoffqty", quantity,index);

        // 未核销含税
        m.setValue("e_unwoffamt", recamount,index);
        m.setValue("e_unwofflocamt", reclocalamt,index);

        // 未核销无税
        m.setValue("e_unwoffnotaxamt", amount,index);
        m.setValue("e_unwoffnotaxlocamt", localCalculator.getAmountlocal(),index);

        // 未核销税额
        m.setValue("e_unwofftax", localCalculator.getTax(),index);
        m.setValue("e_unwofftaxlocal", localCalculator.getTaxlocal(),index);

        // 未开票无税金额
        m.setValue("e_uninvnotaxamt", amount,index);
        m.setValue("e_uninvnotaxlocalamt", localCalculator.getAmountlocal(),index);

        // 未关联发票
        m.setValue("e_unrelateinvqty", quantity,index);
        m.setValue("e_unrelateinvamt", recamount,index);
        m.setValue("e_unrelateinvlocamt", reclocalamt,index);
    }

    /**
     * Local precision comes from the base currency set on the model, defaulting to 2 when none is
     * set yet.
     */
    protected  int getLocalPrecision(){
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }

    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Key order is material, source unit, target unit, so a reversed pair of units is cached
        // as a separate entry.
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        BigDecimal value = convertRateMap.get(key);
        if (value != null)
            return value;
        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
        convertRateMap.put(key, unitRateConv);
        return unitRateConv;
    }

    /**
     * Non-gift rows must carry the value that drives pricing in the current mode: tax unit price,
     * unit price, amount or receivable amount; gift rows skip this check.
     */
    private void checkPriceandAmount(boolean ispresent, boolean includetax, boolean ispricetotal, Map entry, int index) {
        if (!ispresent) {
            if (includetax && !ispricetotal) {
                // index + 1 turns the zero-based loop index into the one-based row number shown to
                // the user.
                checkEntryNull(entry.get("e_taxunitprice"), ResManager.loadKDString("含税单价", "BusArBillImportHelper_2", "fi-ar-formplugin"), index + 1);
            } else if (!includetax && !ispricetotal) {
                checkEntryNull(entry.get("e_unitprice"), ResManager.loadKDString("单价", "BusArBillImportHelper_3", "fi-ar-formplugin"), index + 1);
            } else if (!includetax && ispricetotal) {
                checkEntryNull(entry.get("e_amount"), ResManager.loadKDString("金额", "BusArBillImportHelper_4", "fi-ar-formplugin"), index + 1);
            } else if (includetax && ispricetotal) {
                checkEntryNull(entry.get("e_recamount"), ResManager.loadKDString("应收金额", "BusArBillImportHelper_5", "fi-ar-formplugin"), index + 1);
            }
        }
    }

    /**
     * isNull returns true when the value carries content, so this throws when the field holds
     * nothing usable.
     */
    private void checkEntryNull(Object value, String title, int index) {
        if (!isNull(value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据体第%1$s行，请补充“%2$s”。", "BusArBillImportHelper_6", "fi-ar-formplugin"), index, title));
        }
    }

    /**
     * Returns true only for a non-empty value that is a String, BigDecimal, Double or Integer, or
     * a Map whose importprop key names a filled entry, or, failing that, whose number or name is
     * filled; any other type, such as Long or Boolean, returns false.
     */
    private boolean isNull(Object value) {
        boolean notNull = false;
        if (!ObjectUtils.isEmpty(value)) {
            if (value instanceof Map) {
                Map<String, Object> vData = (Map) value;
                String importprop = (String) vData.get("importprop");
                if (StringUtils.isNotEmpty(importprop) && StringUtils.isNotEmpty((String) vData.get(importprop))) {
                    notNull = true;
                } else {
                    String vNum = (String) vData.get("number");
                    String vName = (String) vData.get("name");
                    if (!StringUtils.isEmpty(vNum) || !StringUtils.isEmpty(vName)) {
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
            if (value instanceof Integer) {
                notNull = true;
            }

        }
        return notNull;
    }

    /**
     * Accepts a whole number, also written with a zero fraction: "5" and "5.0" pass, "5.5" fails
     * on its fraction and "-3" fails as negative. Text that is not numeric makes Integer.parseInt
     * throw NumberFormatException.
     */
    private void checkCoreBillEntrySeq(Map entry, int index) {
        if (EmptyUtils.isNotEmpty(entry.get("e_corebillentryseq"))) {
            String coreBillEntrySeq = entry.get("e_corebillentryseq") + "";
            if (coreBillEntrySeq.contains(".")) {
                int end = coreBillEntrySeq.length();
                coreBillEntrySeq = coreBillEntrySeq.substring(coreBillEntrySeq.lastIndexOf('.') + 1, end);
                if (coreBillEntrySeq != null && Integer.parseInt(coreBillEntrySeq) != 0)
                    throw new KDBizException(String.format(ResManager.loadKDString("“明细”第%1$d行，数值字段核心单据行号格式不正确：%2$s，请修改",
                        "BusArBillImportHelper_7", "fi-ar-formplugin"), index + 1, entry.get("e_corebillentryseq")));
            }
            // The original text is read again because the fraction check above may have shortened
            // the local variable.
            coreBillEntrySeq = entry.get("e_corebillentryseq") + "";
            if (Integer.parseInt(coreBillEntrySeq.split("\\.")[0]) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("明细第%d行，“核心单据行号”不允许为负数，请修改。",
                    "BusArBillImportHelper_8", "fi-ar-formplugin"), index + 1));
            }
        }
    }


    /**
     * Gift rows and rows missing a mode or rate are not checked. "PERCENT" rates must lie from 0
     * to 100; for "PERUNIT" the rate field holds a unit discount, which must lie from 0 to the tax
     * unit price or the unit price according to the tax mode.
     */
    private void checkDiscountMode(Boolean includetax,Map entry, int index) {
        boolean ispresent = entry.get("e_ispresent") != null? (boolean) entry.get("e_ispresent") : false;
        if (ispresent) {
            return;
        }
        String discountMode = (String) entry.get("e_discountmode");
        BigDecimal discountRate = getEntryBigDecimal(entry, "e_discountrate");
        if (discountMode != null && discountRate != null) {
            // 折扣率需要处于0~100范围内
            if ("PERCENT".equals(discountMode) && (discountRate.compareTo(BigDecimal.ZERO) < 0 || discountRate.compareTo(new BigDecimal(100)) > 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString("明细第%d行，折扣方式为“折扣率”，折扣率范围为0至100。",
                    "BusArBillImportHelper_9", "fi-ar-formplugin"), index + 1));
            } else if ("PERUNIT".equals(discountMode)) {
                if (includetax &&(discountRate.compareTo(BigDecimal.ZERO) < 0 || discountRate.compareTo(getEntryBigDecimal(entry,"e_taxunitprice")) > 0)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("录入含税单价为是时，须符合规则：0≤单位折扣额≤含税单价。",
                        "BusArBillImportHelper_10", "fi-ar-formplugin")));
                }else if(!includetax &&(discountRate.compareTo(BigDecimal.ZERO) < 0 || discountRate.compareTo(getEntryBigDecimal(entry,"e_unitprice")) > 0)){
                    throw new KDBizException(String.format(ResManager.loadKDString("录入含税单价为否时，须符合规则：0≤单位折扣额≤单价。",
                        "BusArBillImportHelper_11", "fi-ar-formplugin")));
                }
            }
        }
    }

    /**
     * Fills organisation-driven defaults after import: receiving org, base currency, exchange rate
     * and rate table, unit range check, the rate and quotation mode for the currency pair, and
     * dates moved into the open period.
     */
    private void createByInit(Map sourceData){
        DynamicObject headOrg = model.getDataEntity().getDynamicObject("org");
        boolean isBankOrg = headOrg.getBoolean("fisbankroll");
        // For an organisation flagged fisbankroll, an empty receiving org in the source row is
        // filled with the bill's own organisation.
        if(isBankOrg && EmptyUtils.isEmpty(sourceData.get("recorg"))){
            model.setValue("recorg",headOrg.getLong("id"));
        }
        // 本位币直接取组织本位币
        DynamicObject currency = init.getStandardCurrency();
        // Base currency is always overwritten with the initialisation's standard currency,
        // ignoring any imported value.
        model.setValue("basecurrency", currency.getPkValue());

        //汇率
        if(ObjectUtils.isEmpty(model.getValue("exchangerate"))) {
            model.setValue("exchangerate", 1);
        }
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }

        //单位校验
        FormServiceHelper.checkMeasureUnitRange(model,"entry","e_material","e_measureunit");

        //币别 & 汇率换算
        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject destCurrency = (DynamicObject) model.getValue("basecurrency");
        // Identical settlement and base currencies force rate 1 and quotation "0"; otherwise
        // QuotationHelper looks up the import rate.
        if (!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(destCurrency)
            && srcCurrency.getPkValue().equals(destCurrency.getPkValue())) {
            model.setValue("exchangerate", BigDecimal.ONE);
            model.setValue("quotation", "0");
        } else {
            getQuotationHelper().getExchangeRate4Import(model);
        }

        //处理日期
        if(!"true".equals(pageCache.get("isWebApi"))){
            Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate())?
                init.getStartDate() : init.getCurrentDate();
            Date bizDate = (Date) model.getValue("bizdate");
            if (currentDate.after(bizDate)){
                model.setValue("bizdate", currentDate);
                if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", currentDate);
                }
            }
        }

    }
    /**
     * 移除计算字段
     */
    private final List<String> headRemoveFields() {
        List<String> headFields = new ArrayList<>(21);
        headFields.add("recamount");
        headFields.add("reclocalamt");
        headFields.add("amount");
        headFields.add("localamt");
        headFields.add("tax");
        headFields.add("taxlocamt");
        headFields.add("uninvoicedamt");
        headFields.add("uninvoicedlocamt");
        headFields.add("invoicedamt");
        headFields.add("invoicedlocamt");
        headFields.add("invamt");
        headFields.add("invlocamt");
        headFields.add("unwoffamt");
        headFields.add("unwofflocamt");
        headFields.add("unwoffnotaxamt");
        headFields.add("unwoffnotaxlocamt");
        headFields.add("unwofftax");
        headFields.add("unwofftaxlocal");
        headFields.add("unrelateinvamt");
        headFields.add("unrelateinvlocamt");
        headFields.add("relateinvamt");
        headFields.add("relateinvlocamt");
        return headFields;
    }

    /**
     * Entry-level derived prices, invoiced, write-off and open amounts, plus the sub-entry list;
     * calculatorEntryAmt and resetEntryProp rebuild these for each row.
     */
    private final List<String> entryRemoveFields() {
        List<String> entryFields = new ArrayList<>(30);
        entryFields.add("e_actunitprice");
        entryFields.add("e_acttaxunitprice");
        entryFields.add("e_invoicedamt");
        entryFields.add("e_uninvoicedamt");
        entryFields.add("e_unconfirmamt");
        entryFields.add("e_invoicedqty");
        entryFields.add("e_uninvoicedqty");
        entryFields.add("e_invnotaxamt");
        entryFields.add("e_unconfirmqty");
        entryFields.add("e_relateinvlocamt");
        entryFields.add("e_unrelateinvlocamt");
        entryFields.add("e_invnotaxlocamt");
        entryFields.add("e_invoicedloctax");
        entryFields.add("e_invlocamt");
        entryFields.add("e_unwoffqty");
        entryFields.add("e_unwoffamt");
        entryFields.add("e_unwofflocamt");
        entryFields.add("e_unwoffnotaxamt");
        entryFields.add("e_unwoffnotaxlocamt");
        entryFields.add("e_unwofftax");
        entryFields.add("e_unwofftaxlocal");
        entryFields.add("e_invoicednotaxamt");
        entryFields.add("e_invnotaxlocalamt");
        entryFields.add("e_uninvnotaxamt");
        entryFields.add("e_uninvnotaxlocalamt");
        entryFields.add("e_uninvoicedlocamt");
        entryFields.add("e_unrelateinvqty");
        entryFields.add("e_relateinvqty");
        entryFields.add("e_unrelateinvamt");
        entryFields.add("e_relateinvamt");
        entryFields.add("subentryentity");
        return entryFields;
    }

    /**
     * For updates of bills with a source bill: identity, counterparty, currency, status and stored
     * totals, plus every header field in headFields, stay unchanged.
     */
    private final List<String> headRemoveUpFields() {
        List<String> headUpdFields = new ArrayList<>(24);
        headUpdFields.add("org");
        headUpdFields.add("billtype");
        headUpdFields.add("asstacttype");
        headUpdFields.add("asstact");
        headUpdFields.add("isadjust");
        headUpdFields.add("writeoffbusiness");
        headUpdFields.add("isvoucher");
        headUpdFields.add("isintertax");
        headUpdFields.add("imageno");
        headUpdFields.add("isarchive");
        headUpdFields.add("currency");

        headUpdFields.add("recamount");
        headUpdFields.add("reclocalamt");
        headUpdFields.add("amount");
        headUpdFields.add("localamt");
        headUpdFields.add("tax");
        headUpdFields.add("taxlocamt");
        headUpdFields.add("unwoffamt");
        headUpdFields.add("unwofflocamt");
        headUpdFields.add("invoicedamt");
        headUpdFields.add("invoicedlocamt");
        headUpdFields.add("uninvoicedamt");
        headUpdFields.add("uninvoicedlocamt");
        headUpdFields.add("billstatus");
        headUpdFields.addAll(headFields);
        return headUpdFields;
    }

    /**
     * For rows of updated source-linked bills: material, unit, expense item, core-bill references
     * and stored local, invoiced, write-off and confirmation values, plus every entryFields item,
     * are not overwritten.
     */
    private final List<String> entryRemoveUpFields() {
        List<String> entryUpdFields = new ArrayList<>(24);
        entryUpdFields.add("e_material");
        entryUpdFields.add("e_measureunit");
        entryUpdFields.add("e_expenseitem");
        entryUpdFields.add("e_corebilltype");
        entryUpdFields.add("e_corebillno");
        entryUpdFields.add("e_corebillentryseq");

        entryUpdFields.add("e_localamt");
        entryUpdFields.add("e_reclocalamt");
        entryUpdFields.add("e_tax");
        entryUpdFields.add("e_taxlocalamt");

        entryUpdFields.add("e_uninvoicedamt");
        entryUpdFields.add("e_uninvoicedlocamt");
        entryUpdFields.add("e_invoicedamt");
        entryUpdFields.add("e_invoicedlocamt");
        entryUpdFields.add("e_invoicedqty");
        entryUpdFields.add("e_uninvoicedqty");

        entryUpdFields.add("e_unwoffamt");
        entryUpdFields.add("e_unwofflocamt");
        entryUpdFields.add("e_unwoffqty");
        entryUpdFields.add("e_confirmedamt");
        entryUpdFields.add("e_unconfirmamt");
        entryUpdFields.add("e_iswriteoff");
        entryUpdFields.addAll(entryFields);
        return entryUpdFields;
    }
}
