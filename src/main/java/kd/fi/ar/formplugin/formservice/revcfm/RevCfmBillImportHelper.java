/*
 * Imports revenue confirmation bills: it checks each raw source record, removes fields it computes
 * itself, and, once the data model is filled, derives exchange rates, row amounts, confirmation
 * figures and header totals. beforeImportData works on the raw maps, checking currency,
 * organization, confirmation way, per-row required prices and discount limits. afterImportData
 * needs the organization on the model, loads that organization's initialization settings and
 * checks the book date. It then calls createByInit before calculatorAmt, because the row
 * arithmetic reads the base currency, exchange rate and quotation mode that createByInit writes.
 * calculatorAmt drives each row through calculatorEntryAmt, setRowValue and buildCalculator, then
 * sums the rows onto the header.
 */
package kd.fi.ar.formplugin.formservice.revcfm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description: 导入的类
 */
public class RevCfmBillImportHelper extends AbstractBillImport{

    protected Map<Long,Date>    cachedDate	= new HashMap<Long,Date>(8);
    /**
     * Created only on first use by getQuotationHelper, and only needed when the bill currency
     * differs from the base currency.
     */
    private QuotationHelper 	quotationHelper;//报价工具类
    protected String isMaterial = "null";

    /**
     * 获取报价工具类。
     */
    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    /**
     * Stores the model and page cache in fields inherited from the base import class; every
     * calculation below reads and writes through this model.
     */
    public RevCfmBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // Any value under the "importtype" option, whatever its content, marks the run as an Excel
        // import through the inherited isExcel flag.
        if(e.getOption().get("importtype") != null){
            isExcel = true;
        }
    }

    /**
     * Field initializers run before the constructor body, so both strip lists are built once per
     * instance and shared by every record this helper handles.
     */
    private final List<String> headFields   = headRemoveFields();
    private final List<String> entryFields  = entryRemoveFields();

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // A missing flag counts as false; a present value must be a Boolean, or the cast throws
        // ClassCastException. Both flags decide which price or amount column each row must supply.
        boolean includetax = sourceData.get("isincludetax")!=null?(Boolean)sourceData.get("isincludetax"):false;
        boolean ispricetotal = sourceData.get("ispricetotal")!=null?(Boolean)sourceData.get("ispricetotal"):false;
        //校验结算币
        this.checkNull("currency",ResManager.loadKDString("结算币", "RevCfmBillImportHelper_13", "fi-ar-formplugin"), sourceData);

        // Drops the header totals and quotation flag from the source record; afterImportData
        // recomputes these, so imported values for them would only be overwritten.
        removeNoAssignField(sourceData, headFields);//去除不需要的字段

        //校验结算组织
        checkOrgF7NULL("org",
                ResManager.loadKDString("结算组织", "RevCfmBillImportHelper_0", "fi-ar-formplugin"), true, sourceData);
        //校验确认方式
        checkConfirmWay(sourceData);

        //校验每一行的数据
        List<Object> entryList = null;
        if(sourceData.get("entry")!=null){
            entryList = (List<Object>)sourceData.get("entry");
        }

        if(entryList!=null){
            // Per row, the required-price check runs before the computed entry fields are
            // stripped, and the discount check runs after. Row numbers in messages are the 0-based
            // index plus one.
            for(int i = 0;i<entryList.size();i++){
                Map<String, Object> entry = (Map<String, Object>)entryList.get(i);
                // A row with no gift flag is treated as a normal line; gift rows skip the
                // required-price check.
                boolean ispresent = entry.get("e_ispresent")!=null?(Boolean)entry.get("e_ispresent"):false;
                // 校验价格或者金额是否必填
                checkPriceandAmount(ispresent,includetax,ispricetotal,entry,i);
                removeNoAssignField(entry, entryFields);	//去除不需要的字段
                //校验折扣方式和折扣金额
                checkDiscountmode(entry,i);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // Without an organization the method returns quietly, so no rate, amount or confirmation
        // field is computed for this record.
        DynamicObject org = (DynamicObject)this.model.getValue("org");
        if(ObjectUtils.isEmpty(org)){
            return;
        }
        Long orgPk = (Long) org.getPkValue();
        // Initialization settings are cached per organization key in the inherited initMap, so
        // bills of the same organization reuse one InitHelper built for "ar_init".
        init = initMap.get(orgPk);
        if(ObjectUtils.isEmpty(init)){
            init = new InitHelper(orgPk, "ar_init");
            initMap.put(orgPk, init);
        }

        // An organization with no initialization record stops the import with its name in the
        // message, before any book-date or currency work.
        if(ObjectUtils.isEmpty(init.getInit())){
            throw new KDBizException(String.format(ResManager.loadKDString("请维护%s组织的初始化设置。", "RevCfmBillImportHelper_1", "fi-ar-formplugin"), org.getString("name")));
        }

        // 进行账期的校验
        init.checkInit();
        // The book-date check runs with the inherited date cache and the settings just resolved;
        // the true flag is passed through unchanged.
        BookDateHelper.checkBookDate(model, true, cacheDateMap,init);

        // The currency was checked in the raw record, but it must also resolve to a model value
        // here, since every precision and rate step reads it.
        DynamicObject currency = (DynamicObject)this.model.getValue("currency");
        if(ObjectUtils.isEmpty(currency)){
            throw new KDBizException(ResManager.loadKDString("结算币不能为空。", "RevCfmBillImportHelper_15", "fi-ar-formplugin"));
        }

        //先设置汇率，因为计算要用到汇率
        createByInit();

        // 对金额，本位币等金额相关字段进行计算；
        calculatorAmt(model);
    }

    /**
     * Limits on discounts keyed by mode: PERCENT allows a rate up to 100 inclusive; PERUNIT needs
     * e_unitprice at least e_discountrate (unit price 8 with discount 10 fails); the literal
     * "NULL" mode is removed from the row instead of imported.
     */
    private void checkDiscountmode(Map entry, int index) {
        String discountMode = (String) entry.get("e_discountmode");
        if ("PERCENT".equals(discountMode)) {
            BigDecimal discountRate = getEntryBigDecimal(entry, "e_discountrate");
            if (discountRate.compareTo(BigDecimal.valueOf(100)) > 0) {
                throw new KDBizException(ResManager.loadKDString("第%s行分录，折扣方式为“折扣率”时，折扣率不能超过100。", "RevCfmBillImportHelper_2", "fi-ar-formplugin", index+1));
            }
        }
        else if ("PERUNIT".equals(discountMode)) {
            BigDecimal discountRate = getEntryBigDecimal(entry, "e_discountrate");
            BigDecimal unitPrice = getEntryBigDecimal(entry, "e_unitprice");
            if (unitPrice.compareTo(discountRate) < 0) {
                throw new KDBizException(ResManager.loadKDString("第%s行分录，折扣方式为“单位折扣额”时，单位折扣（率）应小于或等于单价。", "RevCfmBillImportHelper_3", "fi-ar-formplugin",index+1));
            }
        }else if("NULL".equals(discountMode)){
            entry.remove("e_discountmode");
        }
    }

    /**
     * 校验F7不能为NUll
     * @param key			键
     * @param title		标题
     * @param required		是否必填
     * @param data			行数据
     */
    private String checkOrgF7NULL(String key,String title,boolean required,Map data){
        // Passes only when the key holds a map with a number or a name. A missing key, a
        // non-map-free null, or a map with neither throws with the given title; on success it
        // returns null.
        Map<String,Object> value = null;
        if(data.get(key)!=null){
            value  = (Map<String,Object>)data.get(key);
        }
        if(value != null && (value.get("number")!=null || value.get("name")!=null)){
            return null;
        }
        throw new KDBizException(ResManager.loadKDString("请补充%s。", "RevCfmBillImportHelper_4", "fi-ar-formplugin", title));
    }

    /**
     * 初始化获取的基本信息
     *
     */
    private void createByInit() {
        // The base currency always comes from the organization's initialization settings, not from
        // the imported record.
        DynamicObject cur = init.getStandardCurrency();	        //根据初始化设置本位币

        model.setValue("basecurrency",cur.getPkValue());
        // An empty or zero imported rate is replaced by 1 so later steps never start from zero; it
        // may still be overwritten below.
        if(ObjectUtils.isEmpty(model.getValue("exchangerate")) || BigDecimal.ZERO.compareTo((BigDecimal)model.getValue("exchangerate"))==0){
            model.setValue("exchangerate",1);    //当前汇率默认是1
        }

        // The exchange-rate table is filled from the initialization settings only when the import
        // left it empty.
        if(ObjectUtils.isEmpty(model.getValue("exratetable"))){
            model.setValue("exratetable",init.getExrateTable().getPkValue());
        }

        //校验物料单位范围
        FormServiceHelper.checkMeasureUnitRange(model, "entry", "e_material", "e_measureunit");

        //设置汇率，重新读一下，避免丢掉
        DynamicObject srcCurrency = (DynamicObject)model.getValue("currency");
        // Currencies are re-read from the model after the writes above, so the comparison sees the
        // base currency just set.
        DynamicObject destCurrency = (DynamicObject)model.getValue("basecurrency");
        // Same currency on both sides: rate 1 and quotation "0", the direct mode, which makes
        // getLocalAmt multiply by 1.
        if(!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(destCurrency)
                && srcCurrency.getPkValue().equals(destCurrency.getPkValue())){

            model.setValue("exchangerate", BigDecimal.ONE);
            model.setValue("quotation", "0"); 	//直接将是否间接报价，设置为“直接报价”
        }else{
            // Different currencies: the quotation helper supplies the rate and quotation mode;
            // this must run after basecurrency is set.
            getQuotationHelper().getExchangeRate4Import(model);	//获取汇率和是否间接报价。注意放置的位置。
        }
    }

    /**
     * 校验确认方式
     * @param data
     */
    private void checkConfirmWay(Map data) {
        // Only the "RATE" way keeps a header rate: a missing value defaults to 100, and the value
        // must lie in 0 to 100 inclusive (101 or -1 throws). A non-numeric value makes new
        // BigDecimal throw NumberFormatException. Every other way drops confirmrate from the
        // source record.
        String confirmWay = (String) data.get("confirmway");
        if("RATE".equals(confirmWay)){
            BigDecimal confirmRate = BigDecimal.valueOf(100);
            if(data.get("confirmrate") != null){
                confirmRate = new BigDecimal(data.get("confirmrate").toString());
            }
            if(confirmRate.compareTo(BigDecimal.ZERO)<0||confirmRate.compareTo(new BigDecimal("100"))>0){
                throw new KDBizException(ResManager.loadKDString("“确认比率%”超出数值范围，请输入0至100之间的数值。", "RevCfmBillImportHelper_5", "fi-ar-formplugin"));
            }
        }else{
            data.remove("confirmrate");
        }
    }

    /**
     * 计算各个分录上的金额。
     *
     * @param model
     */
    private void calculatorAmt(IDataModel model) {
        // Eight running totals, one per row field summed at the end of each loop pass and written
        // to the header after the loop.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal confirmAmt = BigDecimal.ZERO;
        BigDecimal confirmLocAmt = BigDecimal.ZERO;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int iCount = model.getEntryEntity("entry").size();
        Boolean includeTax = (Boolean) model.getValue("isincludetax");

        for (int i = 0; i < iCount; i++) {
            //折扣方式
            Object disCountType = model.getValue("e_discountmode", i);
            BigDecimal disCountAmt = (BigDecimal) model.getValue("e_discountamount", i);
            BigDecimal qty = (BigDecimal) model.getValue("e_quantity", i);
            BigDecimal taxRate = (BigDecimal) model.getValue("e_taxrate", i);
            // Converts a percentage to a fraction, e.g. 13 becomes 0.13; division by 100 always
            // terminates, so no scale is needed.
            taxRate = taxRate.divide(BigDecimal.valueOf(100));
            //如果折扣方式为【无折扣】，置为0
            int pricePrecision = 4;
            // "No discount", or a whole-amount discount of zero, forces the discount rate to 0 so
            // the calculator applies no discount.
            if(DiscountModeEnum.NULL.getValue().equals(model.getValue("e_discountmode",i)) || (DiscountModeEnum.TOTAL.getValue().equals(disCountType) && disCountAmt.compareTo(BigDecimal.ZERO) == 0)){
                model.setValue("e_discountrate",BigDecimal.ZERO,i);
            } else if(DiscountModeEnum.TOTAL.getValue().equals(disCountType) && disCountAmt.compareTo(BigDecimal.ZERO) != 0){
                if (currency != null) {
                    pricePrecision = currency.getInt("priceprecision");
                }
                BigDecimal discountRate;
                // Zero quantity yields a zero rate instead of a division by zero.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    discountRate = BigDecimal.ZERO;
                } else if (includeTax) {
                    discountRate = disCountAmt.divide(qty,pricePrecision,RoundingMode.HALF_UP);
                } else {
                    discountRate = disCountAmt.divide(qty, 10, RoundingMode.HALF_UP ).divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
                }
                model.setValue("e_discountrate", discountRate,i);
            }
            Boolean isPresent = (Boolean)model.getValue("e_ispresent",i);
            //赠品，折扣率和折扣方式特殊赋值
            if (isPresent != null && isPresent) {
                BigDecimal unitPrice = (BigDecimal)model.getValue("e_unitprice",i);
                if(BigDecimal.ZERO.compareTo(unitPrice)==0){  //单价为0，则无折扣
                    model.setValue("e_discountmode","NULL",i);
                    model.setValue("e_discountrate",BigDecimal.ZERO,i);
                }else{
                    model.setValue("e_discountmode","PERCENT",i);
                    model.setValue("e_discountrate",new BigDecimal(100),i);
                }
            }
            // Row amounts must be computed before they are read back and added to the totals.
            calculatorEntryAmt(model, i);
            amount = amount.add((BigDecimal) model.getValue("e_amount", i));
            localAmt = localAmt.add((BigDecimal) model.getValue("e_localamt", i));
            tax = tax.add((BigDecimal) model.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal) model.getValue("e_taxlocalamt", i));
            pricetaxtotal = pricetaxtotal.add((BigDecimal) model.getValue("e_pricetaxtotal", i));
            pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) model.getValue("e_pricetaxtotalbase", i));
            confirmAmt = confirmAmt.add((BigDecimal) model.getValue("e_confirmamt", i));
            confirmLocAmt = confirmLocAmt.add((BigDecimal) model.getValue("e_confirmlocamt", i));
        }
        model.setValue("amount", amount);
        model.setValue("localamt", localAmt);
        model.setValue("tax", tax);
        model.setValue("taxlocamt", taxlocamt);
        model.setValue("pricetaxtotal", pricetaxtotal);
        model.setValue("pricetaxtotalbase", pricetaxtotalbase);
        model.setValue("confirmamt", confirmAmt);
        model.setValue("confirmlocamt", confirmLocAmt);
        // Header unverified amount starts equal to the confirmed amount.
        model.setValue("unverifyamt", confirmAmt);
        //设置当前的确认比率
        BigDecimal confirmRate;
        // Header confirmation rate is confirmed over total times 100, 2 decimals, mode 4
        // (half-up): 30 of 120 gives 25.00. A zero total gives 100. This runs after all rows, so
        // setRowValue read the imported header rate.
        if(!(amount.compareTo(BigDecimal.ZERO) == 0)){
            confirmRate = confirmAmt.multiply(BigDecimal.valueOf(100)).divide(amount,2,4);
        }else{
            confirmRate = BigDecimal.valueOf(100);
        }
        model.setValue("confirmrate",confirmRate);
    }

    /**
     * 计算分录上的金额。
     *
     * @param model
     * @param index
     */
    private void calculatorEntryAmt(IDataModel model, int index) {
        //获取物料
        DynamicObject matertialJson = (DynamicObject) model.getValue("e_material", index);
        // Unit, conversion and product-line work needs a material; rows without one go straight to
        // setRowValue.
        if (!(matertialJson == null)) {
            //获取单位
            DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", index);//用本单位进行计算
            // An empty unit defaults to the material's base unit and is written back so later
            // reads see it.
            if (ObjectUtils.isEmpty(measureUnit)){//单位为空，默认取值基本单位
                measureUnit = matertialJson.getDynamicObject("baseunit");
                model.setValue("e_measureunit", measureUnit,index);
            }
            // The primary keys are cast to long, so they must be Long values.
            long materialID = (long)matertialJson.getPkValue();
            long measureUnitID = (long)measureUnit.getPkValue();

            //换算率等于1是要主动设置出来，而不是不设置，避免后面的changeset取到了旧值
            DynamicObject baseunit = matertialJson.getDynamicObject("baseunit");
            // The material's base unit is required; a material without one stops the import with
            // its name in the message.
            if (ObjectUtils.isEmpty(baseunit)){
                throw new KDBizException(String.format(ResManager.loadKDString("请维护%s物料的基本单位。", "RevCfmBillImportHelper_14", "fi-ar-formplugin"),matertialJson.getString("name")));
            }
            long baseUnitID = (long) baseunit.getPkValue();

            // Field names for this step come from the bill model registered for "ar_revcfmbill".
            BillModel billModel = BillModelFactory.getModel("ar_revcfmbill");
            //设置基本单位
            model.setValue(billModel.E_BASEUNIT, baseUnitID,index);
            //获取换算率
            BigDecimal convertRate = BigDecimal.ONE;
            // Conversion is only looked up when the row unit differs from the base unit; otherwise
            // the rate stays exactly 1 and is still written out.
            if(measureUnitID!=baseUnitID){
                convertRate = getConvertRate(materialID,measureUnitID,baseUnitID);
            }
            //获取数量
            BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", index);

            // Coefficient, base quantity and unverified base quantity are stored here; setRowValue
            // later reads the coefficient and rewrites the unverified base quantity from the
            // confirmed quantity.
            model.setValue("e_unitcoefficient",convertRate,index);
            model.setValue("e_baseunitqty",UnitConvertHelper.getBaseunitqty(quantity, convertRate, baseunit),index);
            model.setValue("e_unverifybaseqty",convertRate.multiply((BigDecimal) model.getValue("e_unverifyqty", index)),index);

            //设置产品线  如果物料的产品线有值
            DynamicObject productline = matertialJson.getDynamicObject("productline");
            // The material's product line fills the row only when the row has none, so an imported
            // product line is kept.
            if(productline !=null && ObjectUtils.isEmpty(model.getValue("e_productline",index)))
                model.setValue("e_productline",productline.getPkValue(),index);

        }
        // Always called with true, so each row gets a full amount recalculation before its
        // confirmation fields are derived.
        setRowValue(model,index,true);    //计算金额
    }

    /**
     * 构建分录行的金额计算器
     * @param model
     * @param index
     * @return
     */
    private PriceLocalCalculator buildCalculator(IDataModel model, int index) {
        //获取当前状态
        boolean includeTax = (Boolean) model.getValue("isincludetax");
        //是否单总价
        boolean isPriceTotal = (Boolean) model.getValue("ispricetotal");
        //获取数量
        BigDecimal qty = (BigDecimal) model.getValue("e_quantity", index);
        //获取税率
        BigDecimal taxRate = (BigDecimal) model.getValue("e_taxrate", index);
        //获取折扣方式
        String discountMode = (String) model.getValue("e_discountmode", index);
        //获取折扣率
        BigDecimal discountRate = (BigDecimal) model.getValue("e_discountrate", index);
        //获取汇率
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        //折扣额
        BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamount", index);
        //是否赠品
        boolean ispresent = (Boolean) model.getValue("e_ispresent", index);
        //获取调价金额
        boolean existProperty  = EntityMetadataUtils.isExistProperty(model.getDataEntity(), "adjustamount");
        // Adjustment stays zero unless the entity declares "adjustamount"; only then is the row
        // value e_adjustamount read.
        BigDecimal adjustamount = BigDecimal.ZERO;
        if (existProperty) {
            adjustamount = (BigDecimal) model.getValue("e_adjustamount", index);
        }
        // Amount precision defaults to 2 and follows the bill currency's amtprecision when one is
        // set.
        int precision = 2;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        //获取本位币的精度，根据本位币
        int localPrecision = getLocalPrecision(model);
        AbstractPriceCalculator calculator = null;
        // Four calculators, chosen by two flags. The tax-inclusive price total is driven by
        // e_pricetaxtotal, tax-inclusive unit price by e_taxunitprice, tax-exclusive total by
        // e_amount, tax-exclusive unit price by e_unitprice. Gift rows always use the unit-price
        // form, since checkPriceandAmount did not require a total for them.
        if (includeTax) {
            if(isPriceTotal&&!ispresent){
                // 含税+单总价+非赠品
                BigDecimal recamount = (BigDecimal) model.getValue("e_pricetaxtotal", index);
                calculator = new PriceTaxTotalCalculator(qty, recamount, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
            }else{
                // 含税+单单价或赠品
                BigDecimal taxUnitPrice = (BigDecimal) model.getValue("e_taxunitprice", index);
                calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
            }
        } else {
            if(isPriceTotal&&!ispresent) {
                // 未含税+单总价+非赠品
                BigDecimal amount = (BigDecimal) model.getValue("e_amount", index);
                calculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
            }else{
                // 未含税+单单价或赠品
                BigDecimal unitPrice = (BigDecimal) model.getValue("e_unitprice", index);
                calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
            }
        }

        // 计算原币和本位币金额，quotation：1为间接报价；0为直接报价
        String quotation = (String) model.getValue("quotation");
        //如果当前汇率为0，间接报价用0
        if("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO)==0){
            quotation="0";
        }

        // Wraps the bill-currency calculator with rate, base precision and mode; calculate() runs
        // before returning, so the getters hold results.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, localPrecision, quotation);
        localCalculator.calculate();
        return localCalculator;
    }

    /**
     * 获取本位币金额
     * quotation=0是直接，quotation=1是间接
     *
     * @param amount
     *            原币金额
     * @param quotation
     * @return
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {

        // Indirect ("1") divides: 100 at rate 7 gives 14.29 with precision 2. Any other value
        // multiplies: 100 at rate 7 gives 700.00. A zero rate under "1" would throw
        // ArithmeticException, which is why callers switch to "0" first.
        if ("1".equals(quotation)) {// 间接报价 除法
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 行赋值，计算分录金额及确认相关字段。
     *
     * @param model
     * @param index
     * @param isCalculatorAmtField
     */
    private void setRowValue(IDataModel model, int index, boolean isCalculatorAmtField) {
        // 计算单据体的各个金额
        if(isCalculatorAmtField) {// 为了性能，只在必要时调用
            // 取得计算器；注意 原币/本位币都在 PriceLocalCalculator 里进行了处理。
            PriceLocalCalculator localCalculator = buildCalculator(model, index);

            // 把计算结果反写到单据模型中。
            model.setValue("e_unitprice", localCalculator.getUnitprice(), index);// 单价
            // Calculator results replace the imported row prices and amounts, so the values read
            // further down are the recomputed ones.
            model.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);// 含税单价
            model.setValue("e_discountamount", localCalculator.getDiscountamount(), index);// 折扣额
            model.setValue("e_amount", localCalculator.getAmount(), index);// 未税金额
            model.setValue("e_pricetaxtotal", localCalculator.getPricetaxtotal(), index);// 价税合计
            model.setValue("e_tax", localCalculator.getTax(), index);// 税额
            model.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);// 本位币税额
            model.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);// 本位币价税合计
            // 以下是实际计算出来的
            model.setValue("e_actunitprice", localCalculator.getActunitprice(), index);// 实际单价
            model.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);// 实际含税单价
            model.setValue("e_localamt", localCalculator.getAmountlocal(), index);// 本位币未税金额
        }

        // 反写确认数量/金额相关的字段
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        // Same zero-rate guard as in buildCalculator, since getLocalAmt is called below with this
        // mode.
        if("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO)==0){
            quotation="0";
        }
        String confirmWay = (String) model.getValue("confirmway");
        DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
        // A missing payment property counts as not amount-based.
        boolean isBaseonAmt = payproperty != null && payproperty.getBoolean("isbasedonamt");
        // Way and payment property must agree: amount-based forbids confirming by quantity, and
        // not amount-based forbids confirming by amount. Either mismatch stops the import at this
        // row.
        if(isBaseonAmt && "QUANTITY".equals(confirmWay)){
            throw new KDBizException(String.format(ResManager.loadKDString("款项性质“是否金额基准”为是，确认方式不允许为“按数量”。", "RevCfmBillImportHelper_12", "fi-ar-formplugin")));
        }
        if(!isBaseonAmt && "AMOUNT".equals(confirmWay)){//基准不是金额才能提示
            throw new KDBizException(String.format(ResManager.loadKDString("款项性质“是否金额基准”为否，确认方式不允许为“按金额”。", "RevCfmBillImportHelper_11", "fi-ar-formplugin")));
        }
        //获取页面上展示的确认数量、确认金额等
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", index);
        BigDecimal amount = (BigDecimal) model.getValue("e_amount", index);
        BigDecimal pricetaxtotal = (BigDecimal) model.getValue("e_pricetaxtotal", index);
        BigDecimal actunitprice = (BigDecimal) model.getValue("e_actunitprice", index);
        BigDecimal acttaxunitprice = (BigDecimal) model.getValue("e_acttaxunitprice", index);
        boolean includeTax = (Boolean) model.getValue("isincludetax");
        // Converts the row tax percentage to a fraction, e.g. 13 to 0.13.
        BigDecimal taxrate = ((BigDecimal)model.getValue("e_taxrate", index)).divide(new BigDecimal("100"));
        int precision = getPrecision(model);
        int localCurrencyPrecison = getLocalPrecision(model);

        BigDecimal confirmQty,confirmRate,confirmTax,confirmLocTax,confirmPriceTaxTotal,confirmLocPriceTaxTotal;//确认比率、确认数量等
        BigDecimal confirmAmt = BigDecimal.ZERO;
        BigDecimal confirmLocAmt= BigDecimal.ZERO;
        //按金额确认时，需要单独处理
        if("AMOUNT".equals(confirmWay)){
            boolean isPresent = (boolean) model.getValue("e_ispresent", index);
            if (includeTax) {
                confirmPriceTaxTotal = (BigDecimal) model.getValue("e_cfmpricetax", index);
                //如果确认金额为负数，要判断正负号是否跟金额相同
                if(pricetaxtotal.signum()!=confirmPriceTaxTotal.signum() || confirmPriceTaxTotal.abs().compareTo(pricetaxtotal.abs())>0 ){
                    confirmPriceTaxTotal = pricetaxtotal;
                }
                //e_cfmpricetax的精度是变化的，所以税额取决于e_cfpricetax
                confirmTax = (confirmPriceTaxTotal).multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                // Base-currency total and tax are converted separately and their difference taken,
                // so the three base figures add up exactly.
                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal,quotation,rate,localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax,quotation,rate,localCurrencyPrecison);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);
            } else {
                confirmAmt = (BigDecimal) model.getValue("e_confirmamt", index);//确认金额
                //如果确认金额为负数，要判断正负号是否跟金额相同
                if(amount.signum()!=confirmAmt.signum() || confirmAmt.abs().compareTo(amount.abs())>0 ){
                    confirmAmt = amount;
                }
                //e_revconfirmamt的精度是变化的，所以税额取决于e_confirmamt
                confirmTax = (confirmAmt).multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt,quotation,rate,localCurrencyPrecison);
                confirmLocTax =  getLocalAmt(confirmTax,quotation,rate,localCurrencyPrecison);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
            //计算比率；如果是赠品，比率置为100
            if (isPresent) {
                confirmRate = BigDecimal.valueOf(100);
            }else{
                if(amount.compareTo(BigDecimal.ZERO)==0) {
                    confirmRate = new BigDecimal(100);
                }else {
                    confirmRate = (confirmAmt).multiply(BigDecimal.valueOf(100)).divide(amount, 2, 4);
                }
            }

            // Quantity follows the rate without rescaling: 10 at 25.00 gives 2.5; amount-based
            // rows keep the full quantity.
            confirmQty = quantity.multiply(confirmRate).divide(BigDecimal.valueOf(100));//根据比率算数量
            if(isBaseonAmt){//基于金额
                confirmQty = quantity;
            }
        }else if("QUANTITY".equals(confirmWay)){//按数量
            //按数量确认时，需要单独处理，确认金额根据确认数量
            confirmQty = (BigDecimal) model.getValue("e_confirmqty", index);
            //如果确认数量为负数，要判断正负号是否跟数量相同
            if(quantity.signum() != confirmQty.signum() || confirmQty.abs().compareTo(quantity.abs())>0){
                confirmQty = quantity;
            }
            // A zero row quantity gives rate 100 with nothing confirmed; otherwise 3 of 12 gives
            // 25.00.
            if(quantity.compareTo(BigDecimal.ZERO)==0) {
                confirmRate = new BigDecimal(100);
                confirmQty = BigDecimal.ZERO;
            }else {
                confirmRate = (confirmQty).multiply(BigDecimal.valueOf(100)).divide(quantity, 2, 4);
            }
            if (includeTax) {
                // Tax-inclusive: quantity times actual tax-inclusive price, rounded to amount
                // precision, then tax extracted as in the amount branch.
                confirmPriceTaxTotal = confirmQty.multiply(acttaxunitprice).setScale(precision, RoundingMode.HALF_UP);
                confirmTax = (confirmPriceTaxTotal).multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal,quotation,rate,localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax,quotation,rate,localCurrencyPrecison);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);
            } else {
                // Tax-exclusive: quantity times actual unit price, then tax added on top.
                confirmAmt = confirmQty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP);
                confirmTax = (confirmAmt).multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt,quotation,rate,localCurrencyPrecison);
                confirmLocTax =  getLocalAmt(confirmTax,quotation,rate,localCurrencyPrecison);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
        }else{
            //获取确认比率
            confirmRate = (BigDecimal) model.getValue("confirmrate");
            BigDecimal cfmRate = confirmRate.divide(new BigDecimal("100"));
            DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", index);
            //如果有基准是金额，则数量为单据体的数量
            confirmQty = isBaseonAmt? quantity : quantity.multiply(cfmRate).setScale(UnitConvertHelper.getPrecision(measureUnit), UnitConvertHelper.getPrecisionType(measureUnit));

            if (includeTax) {
                //金额基准，按金额不一定有数量，所以此时不能直接乘单价。但按数量确认方式，必须有数量。
                confirmPriceTaxTotal = (isBaseonAmt || quantity.compareTo(BigDecimal.ZERO)==0)?(pricetaxtotal.multiply(cfmRate).setScale(precision, RoundingMode.HALF_UP)):(confirmQty.multiply(acttaxunitprice).setScale(precision,RoundingMode.HALF_UP));
                confirmTax = (confirmPriceTaxTotal).multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal,quotation,rate,localCurrencyPrecison);
                confirmLocTax = getLocalAmt(confirmTax,quotation,rate,localCurrencyPrecison);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);
            } else {
                // Same rule for tax-exclusive rows, applied to the row amount instead of the
                // price-tax total.
                confirmAmt = (isBaseonAmt || quantity.compareTo(BigDecimal.ZERO)==0)?(amount.multiply(cfmRate).setScale(precision, RoundingMode.HALF_UP)):(confirmQty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP));
                confirmTax = (confirmAmt).multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt,quotation,rate,localCurrencyPrecison);
                confirmLocTax =  getLocalAmt(confirmTax,quotation,rate,localCurrencyPrecison);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
        }
        // Every branch assigns all confirmation values, so one write-back serves all three ways.
        model.setValue("e_confirmqty", confirmQty,index);//确认数量
        model.setValue("e_confirmrate", confirmRate,index);//确认比率
        // 反写字段
        model.setValue("e_confirmamt", confirmAmt,index);//原币-未税确认金额
        model.setValue("e_confirmtax", confirmTax,index);//原币-确认税额原币
        model.setValue("e_cfmpricetax", confirmPriceTaxTotal,index);//原币-确认价税合计
        model.setValue("e_confirmlocamt", confirmLocAmt,index);//本位币-未税确认金额
        model.setValue("e_confirmloctax", confirmLocTax,index);//本位币-确认税额本位币
        model.setValue("e_cfmpricetaxbase", confirmLocPriceTaxTotal,index);//本位币-确认价税合计

        //反写未核销数量、金额
        model.setValue("e_unverifyamt", confirmAmt, index);
        model.setValue("e_unverifyqty", confirmQty, index);
        model.setValue("e_unverifybaseqty",confirmQty.multiply((BigDecimal) model.getValue("e_unitcoefficient",index)),index);

        //获取确认的基本单位数量
        DynamicObject baseunit = (DynamicObject)model.getValue("e_baseunitid",index);
        BigDecimal unitcoefficient = (BigDecimal)model.getValue("e_unitcoefficient",index);
        // The confirmed quantity converts to base units with the row coefficient and the unit read
        // from e_baseunitid.
        BigDecimal confirmBaseQty = UnitConvertHelper.getBaseunitqty(confirmQty, unitcoefficient, baseunit);
        //源单为财务应收单时，确认数量/金额记为已加计入账，否则记为未加计入账
        String sourceBillType = (String)model.getValue("sourcebilltype");
        // Confirmations sourced from "ar_finarbill" are booked as already recorded; any other
        // source leaves them all unrecorded, with the opposite side set to zero.
        if("ar_finarbill".equals(sourceBillType)){
            model.setValue("e_unrecqty",BigDecimal.ZERO,index);//未加计入账数量
            model.setValue("e_unrecbaseqty",BigDecimal.ZERO,index);//未加计入账基本数量
            model.setValue("e_recqty",confirmQty,index);//已加计入账数量
            model.setValue("e_recbaseqty",confirmBaseQty,index);//已加计入账基本数量

            model.setValue("e_unrecamt",BigDecimal.ZERO,index);//未加计入账金额
            model.setValue("e_recamt",confirmAmt,index);//已加计入账金额
        }else{
            model.setValue("e_unrecqty",confirmQty,index);//未加计入账数量
            model.setValue("e_unrecbaseqty",confirmBaseQty,index);//未加计入账基本数量
            model.setValue("e_recqty",BigDecimal.ZERO,index);//已加计入账数量
            model.setValue("e_recbaseqty",BigDecimal.ZERO,index);//已加计入账基本数量

            model.setValue("e_unrecamt",confirmAmt,index);//未加计入账金额
            model.setValue("e_recamt",BigDecimal.ZERO,index);//已加计入账金额
        }
        model.setValue("e_confirmbaseqty",confirmBaseQty,index);//确认基本数量
        // Written last, so the unverified base quantity ends up equal to the confirmed base
        // quantity, replacing the earlier writes.
        model.setValue("e_unverifybaseqty",confirmBaseQty,index);//未核销基本数量
    }

    /**
     * 获取原币的精度
     * @param model
     * @return
     */
    protected int getPrecision(IDataModel model) {
        // Bill-currency amount precision, 2 when no currency is set.
        int precision = 2;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * 获取本位币的精度
     * @param model
     * @return
     */
    private int getLocalPrecision(IDataModel model) {
        // Reads basecurrency, which createByInit sets, so it falls back to 2 only if that step has
        // not run.
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }

    /**
     * Per-instance cache of unit conversion rates keyed "material_source_target"; entries are
     * never removed.
     */
    private Map<String, BigDecimal> convertRateMap = new HashMap<String, BigDecimal>(8);

    /**
     * 获取选中的物料和单位之间的换算率
     * @param materialId           选中的物料id
     * @param srcUnitId               选中的物料单位id
     * @param desUnitId              基本单位id
     * @return
     */
    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Key example: material 5, unit 7 to base 3 gives "5_7_3".
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        BigDecimal value = convertRateMap.get(key);
        // Only non-null cached values short-circuit; a null result is looked up again on the next
        // call.
        if (value != null) {
            return value;
        }
        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);

        convertRateMap.put(key, unitRateConv);
        return unitRateConv;
    }

    /**
     * 校验价格或者金额是否必填
     * @param ispresent
     * @param includetax
     * @param ispricetotal
     * @param entry
     * @param index
     */
    private void checkPriceandAmount(boolean ispresent, boolean includetax, boolean ispricetotal, Map entry, int index){
        // Gift rows need no price. For others the two flags pick the one required column:
        // tax-inclusive unit price, unit price, amount, or price-tax total.
        if(!ispresent){
            if (includetax && !ispricetotal) {
                checkEntryNull(entry.get("e_taxunitprice"),
                        ResManager.loadKDString("含税单价", "RevCfmBillImportHelper_6", "fi-ar-formplugin"), index+1);
            } else if (!includetax && !ispricetotal) {
                checkEntryNull(entry.get("e_unitprice"), ResManager.loadKDString("单价", "RevCfmBillImportHelper_7", "fi-ar-formplugin"),
                        index+1);
            } else if(!includetax && ispricetotal) {
                checkEntryNull(entry.get("e_amount"), ResManager.loadKDString("金额", "RevCfmBillImportHelper_8", "fi-ar-formplugin"),
                        index+1);
            }else if (includetax && ispricetotal) {
                checkEntryNull(entry.get("e_pricetaxtotal"), ResManager.loadKDString("价税合计", "RevCfmBillImportHelper_9", "fi-ar-formplugin"),
                        index+1);
            }
        }
    }

    /**
     * 校验不能为空。
     *
     * @param value
     * @param title
     * @param index
     */
    private void checkEntryNull(Object value, String title, int index) {
        // Throws when isNull reports no content; the row number given is already 1-based.
        if (!isNull(value)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“单据体”第%1$s行，%2$s不能为空。", "RevCfmBillImportHelper_10", "fi-ar-formplugin"), index, title));
        }
    }

    /**
     * 判断是否不为空
     *
     * @param value
     * @return
     */
    private boolean isNull(Object value) {
        // Returns true when the value has content, despite its name. A map counts when the key
        // named by "importprop" holds a non-empty string, or else when number or name is
        // non-empty. A String, BigDecimal, Double or Integer counts as present; values of any
        // other type, such as Long, count as absent.
        boolean notNull = false;
        if (!ObjectUtils.isEmpty(value)) {
            if (value instanceof Map) {
                Map<String, Object> vData = (Map<String, Object>) value;
                String importprop = (String)vData.get("importprop");

                if(StringUtils.isNotEmpty(importprop) && StringUtils.isNotEmpty((String) vData.get(importprop))){
                    notNull = true;
                }
                else {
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
     * 头部去除不需要的字段
     * @return
     */
    private final List<String> headRemoveFields(){
        // Header values set again in afterImportData: totals and confirmed amounts in
        // calculatorAmt, quotation in createByInit or the quotation helper.
        List<String> headFields = new ArrayList<>(9);
        headFields.add("pricetaxtotal");    //价税合计
        headFields.add("pricetaxtotalbase");//本位币价税合计
        headFields.add("amount");           //未税金额
        headFields.add("localamt");         //未税金额（本位币）
        headFields.add("tax");              //税额
        headFields.add("taxlocamt");        //本位币税额
        headFields.add("unverifyamt");      //未核销金额
        headFields.add("confirmamt");       //确认未税金额
        headFields.add("confirmlocamt");    //本位币-未税确认金额
        headFields.add("quotation");        //是否间接报价

        return headFields;
    }

    /**
     * 分录去除不需要的字段
     * @return
     */
    private final List<String> entryRemoveFields(){

        // Entry fields removed from raw rows; setRowValue writes most of them again, except the
        // three verified figures, which get no value here. e_confirmamt, e_cfmpricetax and
        // e_confirmqty are left on purpose, as they feed the amount- and quantity-based
        // confirmations.
        List<String> entryFields = new ArrayList<>(18);
        entryFields.add("e_actunitprice");      //实际单价
        entryFields.add("e_acttaxunitprice");   //实际含税单价
        entryFields.add("e_verifiedamt");       //已核销金额
        entryFields.add("e_unverifyamt");       //未核销金额
        entryFields.add("e_verifiedqty");       //已核销数量
        entryFields.add("e_unverifyqty");       //未核销数量
        entryFields.add("e_verifybaseqty");     //已核销基本数量
        entryFields.add("e_unverifybaseqty");   //未核销基本数量
        entryFields.add("e_unrecqty");          //未加计入账数量
        entryFields.add("e_recqty");            //已加计入账数量
        entryFields.add("e_unrecbaseqty");      //未加计入账基本数量
        entryFields.add("e_recbaseqty");        //已加计入账基本数量
        entryFields.add("e_recamt");            //已加计入帐金额（原币）
        entryFields.add("e_unrecamt");          //未加计入帐金额（原币）
        entryFields.add("e_confirmbaseqty");    //确认基本数量
        entryFields.add("e_confirmtax");         //确认税额(原币)
        entryFields.add("e_confirmloctax");         //确认税额(本位币)
        entryFields.add("e_cfmpricetaxbase");         //确认价税合计(本位币)

        return entryFields;
    }

}
