/*
 * Shared helpers for conversion plugins that push source bills into original invoice bills. They
 * check the grouping rule, load the source bills into maps the caller supplies, and build negative
 * discount and gift offset rows. They also round and set the header amounts, and fill in seller
 * and buyer details. Seller data comes from the org's bdm_org record and its epinfo; buyer data
 * comes from the source bill's asstact, from a payee record for users, or from the bank entries of
 * a customer or supplier. Three instance maps cache these lookups until clear() runs. After
 * conversion, setBillNoByDB gives new bills a random billno, setOriginalBillValueByInvoke matches
 * each bill to the remote service's result by that key, and setMatchedData copies the returned
 * fields back and then blanks the temporary number.
 */
package kd.fi.ar.formplugin.botp.cv;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ar.util.GBKUtils;

/**
 * Each instance carries its own lookup caches, and their entries stay until clear() empties them.
 */
public class ArBill2OriginalBillCommonUtil {

    /**
     * Holds the fixed 10% rate. execTaxRate returns this exact instance, at scale 2, whenever a
     * parsed rate compares equal to 0.10, so both "0.1" and "0.100" come back as 0.10.
     */
    private static final BigDecimal TAX_RATE_10 = new BigDecimal("0.10");
    private static final Log LOGGER = LogFactory.getLog(ArBill2OriginalBillCommonUtil.class);
    /**
     * Quotation codes for calToAmount: DIRECT ("0") makes it multiply by the rate and "1" makes it
     * divide. TRUE and INDIRECT both hold "1".
     */
    public static final String DIRECT = "0";
    public static final String INDIRECT = "1";
    public static final String TRUE = "1";
    // 存货、费用项目都存在时，选择单据体取费用项目
    public static final String BOTH_ITEM_EXIST_CHOOSE_EXPENSE = "1";
    private static final String NUMBER = "number";
    private static final String ONE_2_ONE = "OneToOne";
    /**
     * Scale used for the header amounts in both setCurrencyAndAmount overloads.
     */
    private static final int IMC_AMT_PRECISION = 2;
    private static final int IMC_NUM_PRECISION = 8;
    /**
     * These two invoice-type codes get the 200-character remark limit in setRemark instead of the
     * 230-byte GBK limit.
     */
    private static final String ALL_E_SPECIAL = "08xdp";
    private static final String ALL_E_NORMAL = "10xdp";
    /**
     * Lazily filled caches: org pk to its bdm_org record, name+user id to a payee record, and
     * asstacttype+id to the loaded customer or supplier. setBuyerAndSallerInfo and getErPayeeInfo
     * fill them, and only clear() empties them.
     */
    private Map<Object, DynamicObject> bdmOrgMap = new HashMap(16);
    private Map<Object, DynamicObject> erPayeeMap = new HashMap(16);
    private Map<Object, DynamicObject> asstactMap = new HashMap(16);

    /**
     * Rejects a conversion rule whose entry or sub-entry grouping mode is OneToOne, compared
     * without regard to case, because the push has to keep a detail link for each row. Any other
     * mode, null included, passes.
     */
    public void checkGroupByRule(AbstractConvertPlugIn plugin){
        String groupMode2 = plugin.getRule().getGroupByPolicy().getGroupMode2();
        String groupMode3 = plugin.getRule().getGroupByPolicy().getGroupMode3();
        //如果是明细合并，则抛错
        if (ONE_2_ONE.equalsIgnoreCase(groupMode2) || ONE_2_ONE.equalsIgnoreCase(groupMode3)) {
            throw new KDBizException(ResManager.loadKDString("应收下推需要记录明细关系，所以暂不支持明细合并，请修改“转换规则>分单合并>单据体或子单据体分单合并策略”。",
                    "ArBill2OriginalBillCommonUtil_2", "fi-ar-formplugin", new Object[]{}));
        }
    }

    /**
     * Chooses which source entry field supplies the item. The default is e_expenseitem, which also
     * applies when billTypeDO is null; only the three listed bill type numbers switch it to
     * e_material.
     */
    public String getEntryItemType(DynamicObject billTypeDO){
        String itemTypeName = "e_expenseitem";
        if (billTypeDO != null) {
            String billTypeNum = billTypeDO.getString(NUMBER);
            // 以下单据类型取物料
            if ("arfin_standard_BT_S".equals(billTypeNum) ||
                    "arfin_expense_BT_S".equals(billTypeNum) ||
                    "arfin_sersal_BT_S".equals(billTypeNum) ) {
                itemTypeName = "e_material";
            }
        }
        return itemTypeName;
    }

    /**
     * 如果已经从数据库读取出来了，那么不用更新billno,不然billno会编辑界面中修改而无效
     * @param dataEntity
     */
    public void  setBillNoByDB(DynamicObject dataEntity) {
        // A new bill gets a random UUID billno, which setMatchedData uses as its key into the
        // service's result map and then blanks. Bills loaded from the database keep their stored
        // number.
        if (!dataEntity.getDataEntityState().getFromDatabase()) {
            dataEntity.set("billno", UUID.randomUUID().toString());
        }
    }

    /**
     * 填充单据Map,又填充单据体Map
     */
    public void fillSourceMap(ExtendedDataEntity[] extendedDataEntities,
                              Map<String, DynamicProperty> srcfldPro, HashMap<Object,
                    DynamicObject> sourceMap, HashMap<Object, Map<Object, DynamicObject>> sourceItemMap, String srcBillName) {
        // 准备源单id list
        HashSet<Object> sourceBillPks = new HashSet<>();
        // Collects the source bill ids from every target's ConvertSource rows through the supplied
        // id property. The HashSet drops duplicates when several targets share one source bill.
        for (ExtendedDataEntity entity : extendedDataEntities) {
            List<DynamicObject> sourceBillRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            for (DynamicObject sourceBillRow : sourceBillRows) {
                sourceBillPks.add(srcfldPro.get("id").getValue(sourceBillRow));
            }
        }
        // 加载源单
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceBillPks.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType(srcBillName));
        for (DynamicObject sourceBill : sourceBills) {
            sourceMap.put(sourceBill.getPkValue(), sourceBill);
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            HashMap<Object, DynamicObject> itemMap = new HashMap<>();
            for (DynamicObject item : entry) {
                itemMap.put(item.getPkValue(), item);
            }
            sourceItemMap.put(sourceBill.getPkValue(), itemMap);
        }

    }

    /**
     * 填充单据Map
     */
    public void fillSourceMap2(ExtendedDataEntity[] extendedDataEntities,
                               Map<String, DynamicProperty> srcfldPro,
                               HashMap<Object, DynamicObject> sourceMap,
                               String srcBillName) {
        // 准备源单id list
        HashSet<Object> sourceBillPks = new HashSet<>();
        for (ExtendedDataEntity entity : extendedDataEntities) {
            List<DynamicObject> sourceBillRows = (List) entity.getValue("ConvertSource");
            for (DynamicObject sourceBillRow : sourceBillRows) {
                sourceBillPks.add(srcfldPro.get("id").getValue(sourceBillRow));
            }
        }
        // 加载源单
        String fields = "org,asstact,asstacttype,recamount";
        // Collects ids the same way as fillSourceMap, but loads only org, asstact, asstacttype and
        // recamount and builds no entry map. The bills in sourceMap therefore carry just those
        // fields.
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(srcBillName,fields,
            new QFilter("id", QCP.in, sourceBillPks).toArray());
        for (DynamicObject sourceBill : sourceBills) {
            sourceMap.put(sourceBill.getPkValue(), sourceBill);
        }
    }
    /**
     *
     * @param seqIncrement
     * @param tgtEntryRow
     * @param discountAmtWithTax   折扣含税金额
     * @param discountAmount 折扣金额
     * @param discountTax 折扣税额
     * @param itemsNews   新增的明细数据行
     */
    public DynamicObject createNewRow(int seqIncrement, DynamicObject tgtEntryRow, BigDecimal discountAmtWithTax, BigDecimal discountAmount,
                              BigDecimal discountTax, DynamicObjectCollection itemsNews, Boolean hsbzFlag) {
        // 克隆一行
        DynamicObject newRow = (DynamicObject) OrmUtils.clone(tgtEntryRow, false, true);

        // The amounts arrive as positive discount figures and are negated before being rounded to
        // two places with HALF_UP, which rounds away from zero. For example, a discount of 10.005
        // becomes -10.01.
        BigDecimal discountAmtWithTaxNow = getRealValue(discountAmtWithTax.negate(), 2);
        BigDecimal discountAmountNow = getRealValue(discountAmount.negate(), 2);
        BigDecimal discountTaxNow = getRealValue(discountTax.negate(), 2);

        newRow.set("taxamount", discountAmtWithTaxNow);
        newRow.set("oritaxamount", discountAmtWithTaxNow);
        newRow.set("amount", discountAmountNow);
        // 税额取负数，保留原行税率
        newRow.set("tax", discountTaxNow);
        newRow.set("taxrate", tgtEntryRow.get("taxrate"));
        // 新增一行字段赋值
        newRow.set("rowtype", "1");
        newRow.set("seq", seqIncrement);
        newRow.set("unitprice", "");
        newRow.set("taxunitprice", "");
        // 折扣行清空数量和单位
        newRow.set("num", "");
        newRow.set("unit", "");
        newRow.set("oriunit", "");
        // 折扣行清空规格型号
        newRow.set("specification", "");
        newRow.set("orispecification", "");
        newRow.set("fromtaxprice", null);
        newRow.set("oriunitprice", null);
        newRow.set("fromprice", null);
        newRow.set("discountmode", null);
        // The remaining valid amount follows the tax-inclusive flag: a tax-inclusive bill tracks
        // the gross figure and any other bill the net figure. The remaining tax is always the
        // negated tax.
        if (hsbzFlag) {
            newRow.set("remainvalidamount", discountAmtWithTaxNow);
        } else {
            newRow.set("remainvalidamount", discountAmountNow);
        }
        newRow.set("remainvalidtax", discountTaxNow);

        // Resets the quantity, remaining quantity, and the combine and discount totals copied from
        // the source row to null or zero.
        newRow.set("orinum", null);
        newRow.set("remainvalidnum", 0);
        newRow.set("combineamount", 0);
        newRow.set("combinelocalamount", 0);
        newRow.set("combinenum", 0);
        newRow.set("discountamount", 0);
        newRow.set("fromdiscountamount", 0);
        // With a null itemsNews the row is only returned; the package-private dealPresentItem uses
        // it this way.
        if (itemsNews != null){
            itemsNews.add(newRow);
        }
        return newRow;
    }

    /**
     * Splits the source-currency discount taken from the source entry's e_discountamount. It
     * rounds the gross to the currency's amtprecision, multiplies by 1/(1 + itemTaxRate) taken to
     * 20 digits, rounds again, and takes the tax as the difference, so net + tax equals the gross.
     * The rate is used as a fraction. Example with 113.456, rate 0.13 and precision 2: gross
     * 113.46, net 100.41, tax 13.05, stored as -113.46, -100.41 and -13.05.
     */
    public void dealItemFromInfo(DynamicObject sourceEntryRow, DynamicObject newRow, BigDecimal itemTaxRate, DynamicObject tgtEntryRow,
        DynamicObject fromCurrency) {
        int amtprecision = fromCurrency.getInt("amtprecision");
        BigDecimal sourceRowFromDiscountTaxAmount = sourceEntryRow.getBigDecimal("e_discountamount").setScale(amtprecision, RoundingMode.HALF_UP);
        newRow.set("fromtaxamount", sourceRowFromDiscountTaxAmount.negate());
        BigDecimal sourceRowFromDiscountAmount = sourceRowFromDiscountTaxAmount
                .multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(itemTaxRate), 20, RoundingMode.HALF_UP))
                .setScale(amtprecision, RoundingMode.HALF_UP);
        BigDecimal sourceRowFromDiscountTax = sourceRowFromDiscountTaxAmount.subtract(sourceRowFromDiscountAmount);
        newRow.set("fromtax", sourceRowFromDiscountTax.negate());
        newRow.set("fromamount", sourceRowFromDiscountAmount.negate());
        // 清空折扣金额
        newRow.set("fromdiscountamount", null);
        tgtEntryRow.set("fromdiscountamount", null);
    }

    /**
     * Uses the same split as the overload above, but the gross comes from the target row's own
     * fromdiscountamount. That value is rounded before the field is cleared, so it must be
     * non-null when this is called.
     */
    public void dealItemFromInfo(DynamicObject newRow, BigDecimal itemTaxRate, DynamicObject tgtEntryRow,
        DynamicObject fromCurrency) {
        int amtprecision = fromCurrency.getInt("amtprecision");
        BigDecimal sourceRowFromDiscountTaxAmount = tgtEntryRow.getBigDecimal("fromdiscountamount").setScale(amtprecision, RoundingMode.HALF_UP);
        newRow.set("fromtaxamount", sourceRowFromDiscountTaxAmount.negate());
        BigDecimal sourceRowFromDiscountAmount = sourceRowFromDiscountTaxAmount
                .multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(itemTaxRate), 20, RoundingMode.HALF_UP))
                .setScale(amtprecision, RoundingMode.HALF_UP);
        BigDecimal sourceRowFromDiscountTax = sourceRowFromDiscountTaxAmount.subtract(sourceRowFromDiscountAmount);
        newRow.set("fromtax", sourceRowFromDiscountTax.negate());
        newRow.set("fromamount", sourceRowFromDiscountAmount.negate());

        // 清空折扣金额
        newRow.set("fromdiscountamount", null);
        tgtEntryRow.set("fromdiscountamount", null);
    }

    /**
     * Sets the header currency name, the rate date and the rate (to six places), then the amounts
     * at two places. Example: invoiceAmount 100.005 and totalTax 13.004 give 100.01, 13.00 and a
     * total of 113.01, and the surplus fields start equal to them. billproperties is "1" when the
     * unrounded amount is zero or positive and "-1" when it is negative.
     */
    public void setCurrencyAndAmount(ExtendedDataEntity entity, DynamicObject sourceObj, BigDecimal invoiceAmount,
                              BigDecimal totalTax) {
        entity.setValue("currency", sourceObj.getDynamicObject("currency").getLocaleString("name").getLocaleValue());
        entity.setValue("exchangedate", sourceObj.getDate("exratedate"));
        entity.setValue("exchangerate", getRealValue(sourceObj.getBigDecimal("exchangerate"), 6));
        // 金额四舍五入到两位小数
        BigDecimal amount = getRealValue(invoiceAmount, IMC_AMT_PRECISION);
        BigDecimal tax = getRealValue(totalTax, IMC_AMT_PRECISION);
        BigDecimal total = amount.add(tax);
        entity.setValue("invoiceamount", amount);
        entity.setValue("totaltax", tax);
        entity.setValue("totalamount", total);
        entity.setValue("oldtotalamount", total);
        entity.setValue("surplusamount", getRealValue(invoiceAmount, IMC_AMT_PRECISION));
        entity.setValue("surplustax", getRealValue(totalTax, IMC_AMT_PRECISION));
        entity.setValue("billproperties", invoiceAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");
    }

    /**
     * Applies the same amount and sign logic as the overload above, but leaves currency, rate date
     * and rate untouched.
     */
    public void setCurrencyAndAmount(ExtendedDataEntity entity, BigDecimal invoiceAmount,
                                     BigDecimal totalTax) {
        // 金额四舍五入到两位小数
        BigDecimal amount = getRealValue(invoiceAmount, IMC_AMT_PRECISION);
        BigDecimal tax = getRealValue(totalTax, IMC_AMT_PRECISION);
        BigDecimal total = amount.add(tax);
        entity.setValue("invoiceamount", amount);
        entity.setValue("totaltax", tax);
        entity.setValue("totalamount", total);
        entity.setValue("oldtotalamount", total);
        entity.setValue("surplusamount", getRealValue(invoiceAmount, IMC_AMT_PRECISION));
        entity.setValue("surplustax", getRealValue(totalTax, IMC_AMT_PRECISION));
        entity.setValue("billproperties", invoiceAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");
    }

    /**
     * Converts a source-currency amount to local currency at the currency's amtprecision.
     * Quotation "0" multiplies (100 at 6.5 gives 650.00) and "1" divides (650 at 6.5 gives
     * 100.00); any other value, null included, throws. With "1", a zero rate makes the division
     * throw ArithmeticException.
     */
    public BigDecimal calToAmount(String quotation, BigDecimal exrate, BigDecimal fromAmount,
                           DynamicObject fromCurrency) {
        int amtprecision = fromCurrency.getInt("amtprecision");
        if (DIRECT.equals(quotation))
            return fromAmount.multiply(exrate).setScale(amtprecision, RoundingMode.HALF_UP);

        if (TRUE.equals(quotation))
            return fromAmount.divide(exrate, amtprecision, RoundingMode.HALF_UP);
        throw new KDBizException(
            ResManager.loadKDString("换算方式有误", "ArBill2OriginalBillCommonUtil_5", "fi-ar-formplugin", new Object[0]));
    }

    /**
     * Writes the source bill's isincludetax flag into hsbz as the string "1" or "0".
     */
    public void setHSBZ(ExtendedDataEntity entity, DynamicObject sourceObj) {
        boolean hsbzFlag = sourceObj.getBoolean("isincludetax");
        String hsbz = hsbzFlag ? "1" : "0";
        entity.setValue("hsbz", hsbz);
    }

    /**
     * Fills the seller fields and then the buyer fields on the target. A null orgid goes straight
     * to the error in the else branch, before any lookup. Seller name and tax number are always
     * overwritten. Seller bank and address, and every buyer field except customname, are written
     * only while still blank, so values mapped earlier by the rule are kept.
     */
    public void setBuyerAndSallerInfo(ExtendedDataEntity entity, DynamicObject sourceObj) {
        DynamicObject org = sourceObj.getDynamicObject("org");
        Object orgObj = entity.getValue("orgid");
        if (null != orgObj) {
            Object pkValue = ((DynamicObject) orgObj).getPkValue();
            // Caches bdm_org records per org pk. A null load result is stored but still reads as a
            // miss, so it is looked up again on the next call.
            DynamicObject bdmOrg = bdmOrgMap.get(pkValue);
            if (null == bdmOrg) {
                 bdmOrg = BusinessDataServiceHelper.loadSingle(pkValue, "bdm_org");
                 bdmOrgMap.put(pkValue, bdmOrg);
            }
            // The message uses the source bill's org name, so sourceObj must carry an org whenever
            // this branch can run.
            if (null == bdmOrg)
                throw new KDBizException(
                    String.format(
                        ResManager.loadKDString("“%s”没有被导入发票云，所选单据不能下推。",
                            "ArBill2OriginalBillCommonUtil_0", "fi-ar-formplugin", new Object[0]),
                        org.getString("name")));
            // Seller name, tax number, address and bank all come from the epinfo record linked to
            // the org. An empty epinfo stops the push.
            DynamicObject epBaseInfo = bdmOrg.getDynamicObject("epinfo");
            if (ObjectUtils.isEmpty(epBaseInfo))
                throw new KDBizException(
                    ResManager.loadKDString("发票云中不存在当前单据的结算组织，请先在“发票云>基础资料>企业管理”中引用。",
                        "ArBill2OriginalBillCommonUtil_1", "fi-ar-formplugin", new Object[0]));
            String saleTaxNo = epBaseInfo.getString("number");
            String saleName = epBaseInfo.getString("name");
            String saleInvoiceaddr = epBaseInfo.getString("invoiceaddr");
            String saleOpenuserbank = epBaseInfo.getString("openuserbank");

            entity.setValue("salername", saleName);
            entity.setValue("salertaxno", saleTaxNo);
            if (StringUtils.isBlank(entity.getValue("salerbank"))) {entity.setValue("salerbank", saleOpenuserbank);}
            if (StringUtils.isBlank(entity.getValue("saleraddr"))) {entity.setValue("saleraddr", saleInvoiceaddr);}

            DynamicObject asstact = sourceObj.getDynamicObject("asstact");
            Object buyerName = entity.getValue("buyername");
            String buyerProperty = null;
            // Without an asstact no buyer field is filled, and buyerproperty ends up null.
            if (asstact != null) {
                if (StringUtils.isBlank(buyerName)) {
                    entity.setValue("buyername", asstact.getLocaleString("name").getLocaleValue());
                }
                // For a user counterparty, buyertaxno is cleared and buyerproperty is "1". Its
                // bank text is the bank name followed directly by the account, both taken from the
                // payee record that getErPayeeInfo finds.
                if ("bos_user".equals(sourceObj.get("asstacttype"))) {
                    entity.setValue("buyertaxno", null);
                    // 人员要取对应收款人的银行信息
                    DynamicObject erPayeeInfo = getErPayeeInfo(asstact.getLong("id"), asstact.getString("name"));
                    if (erPayeeInfo != null && null != erPayeeInfo.getDynamicObject("payerbank")) {
                        String payerBank = erPayeeInfo.getDynamicObject("payerbank").getString("name");
                        String payerAccount = erPayeeInfo.getString("payeraccount");
                        if (StringUtils.isBlank(entity.getValue("buyerbank"))) {
                            entity.setValue("buyerbank", concat(payerBank, payerAccount));
                        }
                    }
                    buyerProperty = "1";
                } else {
                    String asstacttype = sourceObj.getString("asstacttype");
                    // The cache key joins type and id: bd_customer with 42 gives "bd_customer42",
                    // so a customer and a supplier with the same id stay separate.
                    String key = sourceObj.getString("asstacttype") + asstact.getLong("id");
                    String type;
                    // Customers and suppliers load the same fields except the link to their
                    // invoicing party, which is invoicecustomerid or invoicesupplierid. That field
                    // name is kept in type for the step below.
                    if ("bd_customer".equals(asstacttype)) {
                        DynamicObject value = asstactMap.get(key);
                        if (null == value) {
                            //地址和电话
                            asstact = BusinessDataServiceHelper.loadSingleFromCache(
                                    asstact.getLong("id"),
                                    sourceObj.getString("asstacttype"),
                                    "tx_register_no,bizpartner_address,bizpartner_phone, entry_bank, entry_bank.bankaccount,"
                                            + "societycreditcode, entry_bank.bank, entry_bank.isdefault_bank,"
                                            + "invoicecustomerid,type");
                            asstactMap.put(key, asstact);
                        } else {
                            asstact = value;
                        }
                        type = "invoicecustomerid";
                    } else {
                        DynamicObject value = asstactMap.get(key);
                        if (null == value) {
                            //地址和电话
                            asstact = BusinessDataServiceHelper.loadSingleFromCache(
                                    asstact.getLong("id"),
                                    sourceObj.getString("asstacttype"),
                                    "tx_register_no,bizpartner_address,bizpartner_phone, entry_bank, entry_bank.bankaccount,"
                                            + "societycreditcode, entry_bank.bank, entry_bank.isdefault_bank,"
                                            + "invoicesupplierid,type");
                            asstactMap.put(key, asstact);
                        } else {
                            asstact = value;
                        }
                        type = "invoicesupplierid";
                    }
                    // 设置了开票客户/供应商时改取其信息
                    DynamicObject invoiceCustomer = asstact.getDynamicObject(type);
                    if (null != invoiceCustomer) {
                        String invoiceReceiverKey = sourceObj.getString("asstacttype") + invoiceCustomer.getLong("id");
                        asstact = asstactMap.get(invoiceReceiverKey);
                        if (null == asstact) {
                            asstact = BusinessDataServiceHelper.loadSingleFromCache(
                                    invoiceCustomer.getLong("id"),
                                    sourceObj.getString("asstacttype"),
                                    "tx_register_no,bizpartner_address,bizpartner_phone, entry_bank, entry_bank.bankaccount,"
                                            + "societycreditcode, entry_bank.bank, entry_bank.isdefault_bank,"
                                            + type + ",type");
                            asstactMap.put(invoiceReceiverKey, asstact);
                        }
                    }
                    // The tax number falls back to societycreditcode when tx_register_no is blank.
                    String txRegisterNo = asstact.getString("tx_register_no");
                    if (StringUtils.isBlank(txRegisterNo)) {txRegisterNo = asstact.getString("societycreditcode");}
                    if (StringUtils.isBlank(entity.getValue("buyername"))) {
                        entity.setValue("buyername", asstact.getLocaleString("name").getLocaleValue());
                    }
                    entity.setValue("customname", asstact.getLocaleString("name").getLocaleValue());
                    if (StringUtils.isBlank(entity.getValue("buyertaxno"))) {
                        entity.setValue("buyertaxno", txRegisterNo);
                    }
                    //地址电话
                    String bizpartner_address = asstact.getLocaleString("bizpartner_address").getLocaleValue_zh_CN();
                    String bizpartner_phone = asstact.getString("bizpartner_phone");
                    if (StringUtils.isBlank(entity.getValue("buyeraddr"))) {
                        entity.setValue("buyeraddr", concat(bizpartner_address, bizpartner_phone));
                    }
                    setBankInfo(entity, asstact);
                    // buyerproperty is "1" when the party's type is "4" and "0" otherwise.
                    buyerProperty = "4".equals(asstact.get("type")) ? "1" : "0";
                }
            }
            entity.setValue("buyerproperty", buyerProperty);
        } else {
            throw new KDBizException(ResManager.loadKDString("开票申请单组织为空，请检查字段映射",
                    "ArBill2OriginalBillCommonUtil_4", "fi-ar-formplugin", new Object[0]));
        }
    }

    /**
     * Builds buyerbank as bank name + account, and only while it is blank. With one bank row, that
     * row is used. With several, the first row marked isdefault_bank wins and returns at once; if
     * none is marked, row 0's values kept from the first pass are used. With no rows, concat(null,
     * null) sets buyerbank to null.
     */
    public void setBankInfo(ExtendedDataEntity entity, DynamicObject asstact) {
        if (StringUtils.isNotBlank(entity.getValue("buyerbank"))) return;
        String acctBank = null;
        String bank = null;
        DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
        if (bankColls != null && bankColls.size() > 0) {
            if (bankColls.size() == 1) {
                // 只有一条取它
                DynamicObject bankInfo = (DynamicObject) bankColls.get(0);
                acctBank = bankInfo.getString("bankaccount");
                bank = bankInfo.getString("bank.name");
            } else {
                // 取默认的
                for (int i = 0; i < bankColls.size(); i++) {
                    DynamicObject bankInfo = (DynamicObject) bankColls.get(i);
                    if (bankInfo.getBoolean("isdefault_bank")) {
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.getString("bank.name");
                        entity.setValue("buyerbank", concat(bank, acctBank));
                        return;
                    } else if (i == 0) { // 多条并且没有勾选默认银行记录的情况下，取第一条记录
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.getString("bank.name");
                    }
                }
            }
        }
        entity.setValue("buyerbank", concat(bank, acctBank));
    }

    /**
     * Returns the first enabled er_payeer record with the given name, ordered by isdefault
     * descending and limited to one row, so a default record comes first. Results are cached under
     * name+userId. A null result is stored but reads as a miss, so it is queried again on the next
     * call.
     */
    public DynamicObject getErPayeeInfo(long userId, String name) {
        // 按名称+用户id缓存收款人信息
        String key = name + userId;
        DynamicObject obj = erPayeeMap.get(key);
        if (null != obj) {
            return obj;
        }
        DynamicObject dynamicObject = null;
        QFilter uFilter = new QFilter("name", QCP.equals, name);
        uFilter = uFilter.and(new QFilter("enable", QCP.equals, Boolean.TRUE));
        uFilter.and(new QFilter("payer", QCP.equals, userId));

        QFilter[] qFilters = new QFilter[] { uFilter };
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts =
                BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }
        erPayeeMap.put(key, dynamicObject);
        return dynamicObject;
    }

    /**
     * 将源单物料编码填入目标行的税收分类编码
     * @param matchType
     * @param sourceEntryRow
     * @param tgtEntryRow
     */
    public void setItemTaxClass(String matchType, DynamicObject sourceEntryRow,
                                DynamicObject tgtEntryRow){
        // A row without a material leaves spbm unchanged.
        DynamicObject meterial = sourceEntryRow.getDynamicObject("e_material");
        if (null != meterial) {
            tgtEntryRow.set("spbm", meterial.getString(NUMBER));
        }
    }

    /**
     * Parses the rate string and strips trailing zeros. Null or blank gives null, and a
     * non-numeric string throws NumberFormatException. Example: "0.130" gives 0.13, while "0.100"
     * strips to 0.1 and is swapped for TAX_RATE_10, so 10% always comes back at scale 2.
     */
    public BigDecimal execTaxRate(String taxRateStr) {
        BigDecimal taxRateBig = null;
        if (taxRateStr != null && !taxRateStr.trim().equals("")) {
            taxRateBig = new BigDecimal(taxRateStr).stripTrailingZeros();
            if (taxRateBig.compareTo(TAX_RATE_10) == 0) {
                taxRateBig = TAX_RATE_10;
            }
        }
        return taxRateBig;
    }

    /**
     * 保留位数，默认半进一。
     *
     * @param srcVal 原始值
     * @param scale 需保留位数
     * @return 保留位数后的原始值以bigdecimal展示
     */
    public BigDecimal getRealValue(BigDecimal srcVal, int scale) {
        // Zero in any scale returns BigDecimal.ZERO at scale 0, so 0.00 comes back as 0. A
        // negative scale returns the input unchanged. Otherwise rounding is HALF_UP: 12.345 at 2
        // gives 12.35 and -12.345 gives -12.35. A null srcVal throws NullPointerException.
        BigDecimal tgtVal = BigDecimal.ZERO;
        if (srcVal.compareTo(tgtVal) == 0) {return tgtVal;}
        if (scale < 0) {return srcVal;}
        return srcVal.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * With no service result, systemsource gets its default only if blank, and createdate is set
     * to the current time. With a result, nine status, split and type fields are copied from it
     * instead.
     */
    public void setConstantData(DynamicObject dataEntity, DynamicObject dataEntityNew) {
        if (dataEntityNew == null) {
            if (StringUtils.isBlank(dataEntity.get("systemsource"))) {
                dataEntity.set("systemsource", "AR_FINARBILL");
            }
            dataEntity.set("createdate", new Date());
        } else {
            dataEntity.set("confirmstate", dataEntityNew.get("confirmstate"));
            dataEntity.set("validstate", dataEntityNew.get("validstate"));
            dataEntity.set("split", dataEntityNew.get("split"));
            dataEntity.set("priority", dataEntityNew.get("priority"));
            dataEntity.set("taxationstyle", dataEntityNew.get("taxationstyle"));
            dataEntity.set("billsource", dataEntityNew.get("billsource"));
            dataEntity.set("splitormergeflag", dataEntityNew.get("splitormergeflag"));

            dataEntity.set("biztype", dataEntityNew.get("biztype"));
            dataEntity.set("producttype", dataEntityNew.get("producttype"));
        }
    }

    /**
     * Joins two strings with no separator and treats null as absent: (null, "x") gives "x", and
     * two nulls give null.
     */
    public String concat(String start, String end) {
        if (null == start) {return end;}
        if (null == end) {return start;}
        return start + end;
    }

    /**
     * A fully electronic type is cut to its first 200 characters. Any other type is measured in
     * GBK bytes and, when it exceeds 230, is passed to GBKUtils.splitAndBuildGbkStr with 230. A
     * blank remark is left untouched.
     */
    public void setRemark(DynamicObject dataEntity) {
        // 1. 当非全电票时，备注长度不能超过230个字节，超过截取230个
        // 2. 全电长度不超过200字符。
        String remarkStr = dataEntity.getString("invoiceremark");
        if (StringUtils.isBlank(remarkStr)) {
            return;
        }
        String invoiceType = dataEntity.getString("invoicetype");
        if (isAllEInvoice(invoiceType)) {
            if (remarkStr.length() > 200) {
                remarkStr = remarkStr.substring(0, 200);
            }
        } else {
            if (GBKUtils.getGBKLength(remarkStr) > 230) {
                remarkStr = GBKUtils.splitAndBuildGbkStr(remarkStr, 230);
            }
        }
        dataEntity.set("invoiceremark", remarkStr);
    }

    private boolean isAllEInvoice(String invoiceType) {
        return ALL_E_SPECIAL.equals(invoiceType) || ALL_E_NORMAL.equals(invoiceType);
    }

    /**
     * 转换后调用imc服务进行增强参数
     * @param dataEntitys
     */
    public void setOriginalBillValueByInvoke(List<DynamicObject> dataEntitys) {
        // Sends all converted bills to the remote conversion service in one call. The reply is
        // expected to be a map keyed by billno, which setMatchedData reads.
        Map<Object, DynamicObject> map = (Map<Object, DynamicObject>)DispatchServiceHelper.invokeBizService(
                "imc",
                "sim",
                "OBBotpConvertServiceImpl",
                "originalBillsBotpConvert",
                new Object[] { dataEntitys });
        setMatchedData(dataEntitys, map);
    }


    /**
     * 将字段转换为原始发票中的字段
     * @param dataEntitys
     * @param map
     */
    public void setMatchedData(List<DynamicObject> dataEntitys, Map<Object, DynamicObject> map) {
        // Overwrites each bill's buyer, seller, signer, amount, merge/split, foreign-currency,
        // remark and item fields with the service's version, found by billno. Every billno must be
        // a key of map, because the looked-up value is used without a null check.
        for (DynamicObject dataEntity : dataEntitys) {
            //购方
            String billNo = dataEntity.getString("billno");
            DynamicObject dataEntityNew = map.get(billNo);
            dataEntity.set("buyername",dataEntityNew.get("buyername"));
            dataEntity.set("buyertaxno",dataEntityNew.get("buyertaxno"));
            dataEntity.set("buyerbank",dataEntityNew.get("buyerbank"));
            dataEntity.set("buyeraddr",dataEntityNew.get("buyeraddr"));
            dataEntity.set("buyerphone",dataEntityNew.get("buyerphone"));
            dataEntity.set("buyeremail",dataEntityNew.get("buyeremail"));
            dataEntity.set("buyerproperty",dataEntityNew.get("buyerproperty"));
            //销方
            dataEntity.set("salername",dataEntityNew.get("salername"));
            dataEntity.set("salertaxno",dataEntityNew.get("salertaxno"));
            dataEntity.set("iselepaper",dataEntityNew.get("iselepaper"));
            dataEntity.set("salerbank",dataEntityNew.get("salerbank"));
            dataEntity.set("saleraddr",dataEntityNew.get("saleraddr"));

            //签字
            dataEntity.set("drawer",dataEntityNew.get("drawer"));
            dataEntity.set("payee",dataEntityNew.get("payee"));
            dataEntity.set("reviewer",dataEntityNew.get("reviewer"));
            //基本信息
            dataEntity.set("specialtype",dataEntityNew.get("specialtype"));
            dataEntity.set("jqbh",dataEntityNew.get("jqbh"));

            //金额
            dataEntity.set("invoiceamount",dataEntityNew.get("invoiceamount"));
            dataEntity.set("totaltax",dataEntityNew.get("totaltax"));
            dataEntity.set("totalamount",dataEntityNew.get("totalamount"));

            //合并拆分
            dataEntity.set("mergerule",dataEntityNew.get("mergerule"));
            dataEntity.set("splitrule",dataEntityNew.get("splitrule"));

            dataEntity.set("surplusamount",dataEntityNew.get("surplusamount"));
            dataEntity.set("surplustax",dataEntityNew.get("surplustax"));
            dataEntity.set("billproperties",dataEntityNew.get("billproperties"));
            dataEntity.set("oldtotalamount",dataEntityNew.get("oldtotalamount"));

            //外币
            dataEntity.set("foreigninvoiceamount",dataEntityNew.get("foreigninvoiceamount"));
            dataEntity.set("foreigntax",dataEntityNew.get("foreigntax"));
            dataEntity.set("foreigntotalamount",dataEntityNew.get("foreigntotalamount"));

            //备注
            dataEntity.set("invoiceremark",dataEntityNew.get("invoiceremark"));

            //明细
            dataEntity.set("sim_original_bill_item",dataEntityNew.get("sim_original_bill_item"));

            dataEntity.set("iselepaper",dataEntityNew.get("iselepaper"));

            // Applies the status, split and type fields from the service result through
            // setConstantData before the temporary number is handled.
            setConstantData(dataEntity, dataEntityNew);
            // 非数据库加载的单据清空临时单据编号
            if (!dataEntity.getDataEntityState().getFromDatabase()) {
                dataEntity.set("billno", null);
            }
        }
    }

    /**
     * Reads the ArBillPushPresent entry from invsm_param_configuration. No entry means false, and
     * only a config_value of exactly "1" on the first returned record means true.
     */
    public static boolean isPushPresent(){
        QFilter filter = new QFilter("config_key", "=", "ArBillPushPresent");
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type,config_key,config_value", new QFilter[]{filter});
        if(collection.length==0){
            return false;
        }
        String configValue = collection[0].getString("config_value");
        return "1".equals(configValue);
    }

    /**
     * Registers the source fields the conversion reads from each bill and entry so they are
     * queried along with the source rows. These include invoiced and uninvoiced amounts, issued
     * quantity, tax rate, discount mode and amount, material, entry id and seq, bill type,
     * currency and the gift flag.
     */
    public static void addFilterAndQueryFields(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("invoicedamt");
        e.addSrcField("uninvoicedamt");
        e.addSrcField("e_issueinvqty");
        e.addSrcField("e_remark");
        e.addSrcField("e_creator");
        e.addSrcField("e_unitprice");
        e.addSrcField("taxrateid");
        e.addSrcField("id");
        e.addSrcField("e_measureunit.name");
        e.addSrcField("e_spectype");
        // 费用项目
        e.addSrcField("e_expenseitem.name");
        // 物料
        e.addSrcField("e_material.name");
        e.addSrcField("e_quantity");
        e.addSrcField("e_taxrate");
        e.addSrcField("e_discountmode");// 折扣方式
        e.addSrcField("e_material");// 物料
        e.addSrcField("e_material.number");// 物料
        e.addSrcField("e_amount");// 金额
        e.addSrcField("e_uninvoicedamt");// 待开票金额
        e.addSrcField("e_discountmode");// 折扣方式
        e.addSrcField("e_discountamount");// 折扣金额
        e.addSrcField("entry.id");// 单据体id
        e.addSrcField("entry.seq");// 单据体序号
        e.addSrcField("billtype.number");// 单据类型
        e.addSrcField("currency");// 币种
        e.addSrcField("e_ispresent");// 是否赠送单

    }

    /**
     * 处理赠送单的含税金额、不含税金额
     * 赠送单的折扣为负数
     */
    DynamicObject dealPresentItem(ArBill2OriginalBillCommonUtil handler, boolean isFrom, int seqIncrement, DynamicObject tgtEntryRow, boolean hsbzFlag) {
        DynamicObject discountRowNew;
        // Builds a row that negates the whole target row but does not add it anywhere: amount 100,
        // tax 13 and taxamount 113 give an offset of -100, -13 and -113 at seqIncrement. When
        // isFrom is set, the source-currency amounts are negated too. handler creates the row, not
        // this instance.
        BigDecimal amount = tgtEntryRow.getBigDecimal("amount");
        BigDecimal tax = tgtEntryRow.getBigDecimal("tax");
        BigDecimal amountWithTax = tgtEntryRow.getBigDecimal("taxamount");

        if (isFrom) {
            BigDecimal fromTaxAmount = tgtEntryRow.getBigDecimal("fromtaxamount");
            BigDecimal fromAmount = tgtEntryRow.getBigDecimal("fromamount");
            BigDecimal fromTax = tgtEntryRow.getBigDecimal("fromtax");
            discountRowNew =
                    handler.createNewRow(seqIncrement, tgtEntryRow, amountWithTax, amount, tax, null, hsbzFlag);
            discountRowNew.set("fromtax", fromTax.negate());
            discountRowNew.set("fromamount", fromAmount.negate());
            discountRowNew.set("fromtaxamount", fromTaxAmount.negate());
        } else {
            discountRowNew =
                    handler.createNewRow(seqIncrement, tgtEntryRow, amountWithTax, amount, tax, null, hsbzFlag);
        }
        return discountRowNew;
    }

    /**
     * 处理赠送单的信息
     * @param handler 业务处理类
     * @param isFrom 是否同时处理原币金额
     * @param entity 目标单据
     * @param itemsNews 单据体
     * @param seqIncrement 序列号
     * @param tgtEntryRow 单据体行
     * @param fromCurrency 币种
     * @param quotation 汇率标价法
     * @param hsbzFlag 含税标志
     */
    public void dealPresentItem(ArBill2OriginalBillCommonUtil handler, boolean isFrom, ExtendedDataEntity entity, DynamicObjectCollection itemsNews, int seqIncrement, DynamicObject tgtEntryRow, DynamicObject fromCurrency, String quotation, boolean hsbzFlag, BigDecimal unitPrice, BigDecimal num, BigDecimal itemTaxRate) {
        // Adds the gift row itself to itemsNews, then an offset row from handler.createNewRow that
        // negates its amounts and appends itself, so at two decimals the pair nets to zero; for
        // example, taxamount 113 is followed by -113. When isFrom is set, the source-currency
        // amounts are negated as well.
        BigDecimal amount = tgtEntryRow.getBigDecimal("amount");
        BigDecimal tax = tgtEntryRow.getBigDecimal("tax");
        BigDecimal amountWithTax = tgtEntryRow.getBigDecimal("taxamount");

        itemsNews.add(tgtEntryRow);
        if (isFrom) {
            BigDecimal fromTaxAmount = tgtEntryRow.getBigDecimal("fromtaxamount");
            BigDecimal fromAmount = tgtEntryRow.getBigDecimal("fromamount");
            BigDecimal fromTax = tgtEntryRow.getBigDecimal("fromtax");
            DynamicObject newRow =
                    handler.createNewRow(seqIncrement, tgtEntryRow, amountWithTax, amount, tax, itemsNews, hsbzFlag);
            newRow.set("fromtax", fromTax.negate());
            newRow.set("fromamount", fromAmount.negate());
            newRow.set("fromtaxamount", fromTaxAmount.negate());
        } else {
            handler.createNewRow(seqIncrement, tgtEntryRow, amountWithTax, amount, tax, itemsNews, hsbzFlag);
        }
    }

    /**
     * Treats the botpparamconfig text as key=value pairs joined by "and". It rewrites them as JSON
     * by turning "and" into commas and "=" into colons inside braces, then parses the result.
     * Returns true when the text is blank or when item is not the string "1"; any parse failure
     * becomes a KDBizException.
     */
    public boolean bothItemExistChooseMaterial(DynamicObject originalBill) {
        String jsonStr = originalBill.getString("botpparamconfig");
        try {
            if (StringUtils.isBlank(jsonStr)) {
                return true;
            }
            jsonStr = '{' + jsonStr.replace("and", ",").replace('=', ':') + '}';
            JSONObject json = JSONObject.parseObject(jsonStr);
            // item = {1} 表示费用项目，方法取反
            return !"1".equals(json.get("item"));
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("BOTP取值配置异常，请检查BOTP下推参数配置。", "ArBill2OriginalBillCommonUtil_3", "fi-ar-formplugin",
                            new Object[] {}));
        }
    }

    /**
     * 清空缓存数据
     */
    public void clear(){
        // Empties all three lookup caches. Until this runs, records loaded earlier by this
        // instance are reused, so data changed in the meantime is not reloaded.
        bdmOrgMap.clear();
        erPayeeMap.clear();
        asstactMap.clear();
    }
}
