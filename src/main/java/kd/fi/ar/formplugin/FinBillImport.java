/*
 * Validates and completes one imported receivable finance bill before it is saved, with different
 * date rules for opening-period bills and bills raised mid-period. beforeImportData runs its
 * checks in a fixed order: organisation, bill date, bill type, counterparty, payment terms,
 * currency and exchange rate, then each entry row, then the receipt plan rows. Entry rows are
 * checked by checkEntryNull and priced by sumEntryAmt, and sumAmt then totals them into the
 * header. The header receivable total that sumAmt writes is what the plan rows must add up to. The
 * private helpers read and write a field named data, while beforeImportData works on a parameter
 * of the same name.
 */
package kd.fi.ar.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 单据导入插件，区分期初和月中单据
 */
@Deprecated
public class FinBillImport extends ArAbstractImport {

    /**
     * 导入单据数据到数据库之前：明细检验
     * 将这些信息内容 添加到导入记录列表，并返回结果
     *
     * @param data       导入的单据数据
     * @param option     参数设置
     * @param importlogs 导入记录列表
     * @return 校验是否通过
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // This call sits outside the try block, so anything it throws is not turned into an import
        // log and goes straight to the caller. Its boolean result is ignored.
        super.beforeImportData(data, option, importlogs);
        // Every check below reports failure by throwing. The catch at the end turns the first
        // exception into one log message, so no later check runs for this bill. This also covers
        // the ParseException from date parsing and any failed cast.
        try {
            //是否期初
            boolean isPeriod = isPeriod(data);
            //1.会计主体检查
            checkOrgNew("fisaccounting");

            //2.单据日期检查
            if (isPeriod) {
                // An opening-period bill of the borrow/credit adjustment type is rejected by its
                // number. A missing billtype skips this test and is left to the checkNull call
                // further down.
                JSONObject billtype = (JSONObject) data.get("billtype");
                if (billtype != null) {
                    String billtypenumber = billtype.getString("number");
                    //借贷项调整不能导入期初单据
                    if ("arfin_borrowar_BT_S".equals(billtypenumber)) {
                        throw new KDBizException(ResManager.loadKDString("借贷项调整，不能导入期初单据。",
                                "FinBillImport_27", "fi-ar-formplugin", new Object[]{}));
                    }
                }

                //是否结束初始化前检查
                if (init.isFinishInit()) {
                    // Opening-period bills can only be imported while initialization is still
                    // open, so this test comes before the date check.
                    throw new KDBizException(ResManager.loadKDString("已结束初始化不允许导入期初单据。",
                            "FinBillImport_28", "fi-ar-formplugin", new Object[]{}));
                }

                // For opening-period bills, the initialization start date goes in the fifth
                // argument and the fourth is null. The mid-period branch below does the reverse.
                checkDate("bizdate", ResManager.loadKDString("单据日期",
                        "FinBillImport_2", "fi-ar-formplugin", new Object[]{}), true, null, init.getStartDate(), null);
            } else {
                Date currentDate = init.getCurrentDate();
                // Mid-period bills use the current date in the fourth argument of checkDate. When
                // init has no current date, they fall back to the start date.
                if (ObjectUtils.isEmpty(currentDate)) {
                    currentDate = init.getStartDate();
                }
                checkDate("bizdate", ResManager.loadKDString("单据日期",
                        "FinBillImport_2", "fi-ar-formplugin", new Object[]{}), true, currentDate, null, null);
            }

            //3.单据类型检查
            checkNull("billtype", ResManager.loadKDString("单据类型",
                    "FinBillImport_4", "fi-ar-formplugin", new Object[]{}));

            //4.往来户检查
            checkAsstact();

            //5.检查收款条件
            checkF7("bd_reccondition", "paycond",
                    ResManager.loadKDString("收款条件", "FinBillImport_5", "fi-ar-formplugin",
                            new Object[]{}), false, null);

            //6.检查结算方式
            checkF7("bd_settlementtype", "settlementtype",
                    ResManager.loadKDString("结算方式", "FinBillImport_6", "fi-ar-formplugin",
                            new Object[]{}), false, null);

            //7.检查收款组织
            checkOrgF7("fisbankroll", "recorg",
                    ResManager.loadKDString("收款组织", "FinBillImport_7", "fi-ar-formplugin",
                            new Object[]{}), true, null);

            //8.检查备注
            checkText("remark", ResManager.loadKDString("备注",
                    "FinBillImport_8", "fi-ar-formplugin", new Object[]{}), false, 255, null);

            // 重置单据状态
            data.remove("billstatus");

            //9.结算币别：取到币别ID，数据库实际档案的number（导入的有可能大小写不一致）
            JSONObject currencyData = (JSONObject) data.get("currency");
            // The currency is looked up by both name and number. The record found supplies the id
            // used for the exchange-rate check and the two precisions used for rounding.
            QFilter[] filters = getQFilter("bd_currency", currencyData.getString("name"),
                    currencyData.getString("number"));
            Optional<DynamicObject> currencyOptional = getDynamicObjectFromDb("bd_currency",
                    "id,number,name,amtprecision,priceprecision", filters);
            // If no currency record is found, the import stops before any entry amounts are
            // computed.
            if (!currencyOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("结算币信息不存在。",
                        "FinBillImport_36", "fi-ar-formplugin", new Object[]{}));
            }
            currencyData.put("number", currencyOptional.get().getString("number"));
            // amtprecision rounds transaction-currency amounts in sumEntryAmt and in the header
            // totals. Local-currency totals use baseCurrencyPrecision instead.
            int amtprecision = currencyOptional.get().getInt("amtprecision");
            int priceprecision = currencyOptional.get().getInt("priceprecision");

            //9.1 检查汇率设置
            checkExchangeRate(currencyOptional.get().getLong("id"));

            //10.销售组织
            checkOrgF7("fissale", "salesorg",
                    ResManager.loadKDString("销售组织", "FinBillImport_11", "fi-ar-formplugin",
                            new Object[]{}), false, null);

            //11.是否坏账
            BigDecimal baddebtamt = getBigDecimal("baddebtamt");
            // The flag is set only when the bad-debt amount is strictly positive. A value of 0.00,
            // or a negative one, sets isbaddebt to false.
            if (baddebtamt.compareTo(BigDecimal.ZERO) > 0) {
                data.put("isbaddebt", Boolean.TRUE);
            } else {
                data.put("isbaddebt", Boolean.FALSE);
            }

            //12.是否含税
            boolean includeTax = includeTax(data);
            // The same includeTax value decides, for each entry row, whether the tax unit price or
            // the unit price must be non-zero, and which price calculator is used.
            data.put("isincludetax", includeTax);

            //13.分录
            JSONArray entryList = (JSONArray) data.get("entry");
            if (entryList != null) {
                for (int seq = 0; seq < entryList.size(); seq++) {
                    JSONObject row = (JSONObject) entryList.get(seq);

                    // Row numbers are zero-based here. Messages add one, so the first row is
                    // reported as row 1.
                    checkEntryNull(row, seq);
                    //14.折扣方式
                    checkEntryEnum("e_discountmode",
                            ResManager.loadKDString("折扣方式", "FinBillImport_12", "fi-ar-formplugin",
                                    new Object[]{}), row, seq, false,
                            new String[]{"PERCENT", "PERUNIT", "NULL"}, "NULL");

                    //15.核心单据类型
                    checkEntryEnum("e_corebilltype",
                            ResManager.loadKDString("核心单据类型", "FinBillImport_13", "fi-ar-formplugin",
                                    new Object[]{}), row, seq, false,
                            new String[]{"sm_salorder", "conm_salcontract"}, "");

                    //16.核心单据号
                    checkEntryText("e_corebillno",
                            ResManager.loadKDString("核心单据号", "FinBillImport_14", "fi-ar-formplugin",
                                    new Object[]{}),
                            row, seq, false, 80, null);

                    //17.备注
                    checkEntryText("e_remark",
                            ResManager.loadKDString("备注", "FinBillImport_8", "fi-ar-formplugin",
                                    new Object[]{}),
                            row, seq, false, 255, null);

                    //18.非赠品，不能为0
                    if (!ispresent(row)) {
                        // Only non-gift rows get the non-zero price check and computed amounts.
                        // The price field required depends on whether prices include tax.
                        if (includeTax) {
                            //非赠品，含税单价不能为0
                            checkEntryNullOrZero("e_taxunitprice",
                                    ResManager.loadKDString("录入含税单价开启时，含税单价", "FinBillImport_32", "fi-ar-formplugin",
                                            new Object[]{}), row, seq);
                        } else {
                            //非赠品，单价不能为0
                            checkEntryNullOrZero("e_unitprice",
                                    ResManager.loadKDString("录入含税单价关闭时，单价", "FinBillImport_33", "fi-ar-formplugin",
                                            new Object[]{}), row, seq);
                        }
                        //计算折扣、折扣金额、折扣本币金额、含税单价、不含税单价、数量、不含税金额、本币不含税金额、税率、含税金额(价税合计)、本币含税金额，排除赠品
                        sumEntryAmt(row, amtprecision, priceprecision, includeTax);
                    } else {
                        // Gift rows have both prices set to zero and skip sumEntryAmt. Their
                        // amount fields stay as imported, and sumAmt still adds them into the
                        // header totals.
                        row.put("e_unitprice", BigDecimal.ZERO);
                        row.put("e_taxunitprice", BigDecimal.ZERO);
                    }
                }

                //19.汇总金额，汇总到表头
                sumAmt(amtprecision);
            }

            //20.收款计划
            JSONArray planEntryList = (JSONArray) data.get("planentity");
            // The plan is processed only when entries exist and there is at least one plan row.
            // The header recamount compared later is the one sumAmt wrote.
            if (entryList != null && planEntryList != null && planEntryList.size() > 0) {
                // One header exchange rate converts every plan row. For example, a plan amount of
                // 100 at rate 6.5 gives 650.00 when baseCurrencyPrecision is 2.
                BigDecimal exchanegRate = getBigDecimal("exchangerate");
                //计算收款计划应收金额合计
                BigDecimal sumpricetax = BigDecimal.ZERO;
                for (int seq = 0; seq < planEntryList.size(); seq++) {
                    JSONObject row = (JSONObject) planEntryList.get(seq);
                    //应收金额
                    BigDecimal planRowAmt = getEntryBigDecimal(row, "planpricetax");
                    // This running total is compared against the header receivable amount once
                    // every row has been processed.
                    sumpricetax = sumpricetax.add(planRowAmt);

                    //（1）本位币计划应收
                    row.put("planpricetaxloc", planRowAmt.multiply(exchanegRate)
                            .setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
                    //（2）已计划收款金额
                    row.put("planlockedamt", "0");
                    //（3）未计划收款金额 = 应收金额
                    row.put("unplanlockamt", planRowAmt);
                    //（4）计划已结算金额
                    row.put("plansettledamt", "0");
                    //（5）计划已结算本位币金额
                    row.put("plansettledlocamt", "0");
                    //（6）未计划结算金额 = 应收金额
                    row.put("unplansettleamt", planRowAmt);
                    //（7）未计划结算本位币金额 = 应收金额 * 汇率
                    row.put("unplansettlelocamt", planRowAmt.multiply(exchanegRate)
                            .setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));

                    //21.收款计划到期日
                    String bizdateValue = (String) data.get("bizdate");
                    // The bill date and due date are read again for each plan row. Plan due dates
                    // must be in the yyyy-MM-dd form, or parse throws and the bill is rejected.
                    String duedateValue = (String) data.get("duedate");
                    String strValue = (String) row.get("planduedate");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    if (strValue != null) {
                        Date planduedate = df.parse(strValue);
                        Date bizdate = df.parse(bizdateValue);
                        Date duedate = duedateValue == null ? null : df.parse(duedateValue);
                        // A plan due date equal to the bill date passes, because compareTo returns
                        // 0. A date one day earlier fails.
                        if (bizdate != null && planduedate.compareTo(bizdate) < 0) {
                            throw new KDBizException(
                                    ResManager.loadKDString("收款计划到期日应晚于或等于单据日期“%s”。",
                                            "FinBillImport_34", "fi-ar-formplugin",
                                            new Object[]{df.format(bizdate)}));
                        }
                        // The upper bound applies only when the header has a due date. A plan date
                        // equal to it passes, and a later one fails.
                        if (duedate != null && planduedate.compareTo(duedate) > 0) {
                            throw new KDBizException(
                                    ResManager.loadKDString("收款计划到期日不能大于到期日期。%s。",
                                            "FinBillImport_37", "fi-ar-formplugin",
                                            new Object[]{df.format(duedate)}));
                        }
                    } else {
                        // A plan row without a due date takes the header due date, which may
                        // itself be null.
                        row.put("planduedate", (String) data.get("duedate"));
                    }
                }

                //22.收款计划应收金额合计须与整单应收金额一致
                if (sumpricetax.compareTo(getBigDecimal("recamount")) != 0) {
                    // BigDecimal.compareTo ignores scale, so 100.0 and 100.00 match. Plan rows of
                    // 60 and 40 against a recamount of 100.00 pass; 60 and 39.99 fail.
                    throw new KDBizException(ResManager.loadKDString("收款计划应收金额合计与整单应收金额一致才能保存，请修改后重试。",
                            "FinBillImport_30", "fi-ar-formplugin", new Object[]{}));
                }
                //23.计算本位币、未结算、未计划结算金额
                reCalcPlanAmt(baseCurrencyPrecision);
            }

            //24.其他
            data.put("isperiod", isPeriod(data));

        } catch (Exception exc) {
            // Only the exception message reaches the import log. Returning false rejects this
            // bill.
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * 检查往来户
     */
    private void checkAsstact() {
        JSONObject billType = (JSONObject) data.get("billtype");
        // A bill counts as an other-receivable when its name equals the localized label or its
        // number matches. Either match is enough.
        if ((billType.get("name") != null &&
                ResManager.loadKDString("其他应收", "FinBillImport_16",
                        "fi-ar-formplugin", new Object[0]).equals(billType.get("name")))
                || (billType.get("number") != null && "arfin_other_BT_S".equals(billType.get("number")))) {
            String value = (String) data.get("asstacttype");
            // For other-receivable bills, an empty counterparty type defaults to bos_user. The
            // type is written back into data so it is stored with the bill.
            if (StringUtils.isEmpty(value)) {
                data.put("asstacttype", "bos_user");
                value = "bos_user";
            }
            // The counterparty type is passed as the base-data entity to search, so asstact is
            // looked up in whatever entity that type names.
            checkF7(value, "asstact",
                    ResManager.loadKDString("往来户", "FinBillImport_17", "fi-ar-formplugin",
                            new Object[]{}), true, null);
        } else {
            // For every other bill type, the counterparty type is forced to bd_customer, whatever
            // was imported.
            data.put("asstacttype", "bd_customer");
            checkF7("bd_customer", "asstact",
                    ResManager.loadKDString("往来户", "FinBillImport_17", "fi-ar-formplugin",
                            new Object[]{}), true, null);
        }
    }

    /**
     * 校验必录项
     *
     * @param row 分录行
     * @param seq 行号（从0开始）
     */
    private void checkEntryNull(JSONObject row, int seq) {
        // The result is compared as a string. "true" checks the material, "false" checks the
        // expense item, and any other value checks neither, leaving only the quantity test.
        String isMaterial = isMaterial();
        if ("true".equals(isMaterial)) {
            JSONObject material = (JSONObject) row.get("e_material");
            if (material == null) {
                throw new KDBizException(ResManager.loadKDString("第%s行分录，请补充物料。",
                        "FinBillImport_20", "fi-ar-formplugin", new Object[]{seq + 1}));
            }
            //取物料数据
            DynamicObject materialInfo = getMaterialByNameOrNumber(material.getString("name"), material.getString("number"),
                    seq + 1, "id,number,name,modelnum,baseunit.id,baseunit.number");

            //规格型号：取设置的规格型号，取不到取物料信息
            checkEntryText("e_spectype",
                    ResManager.loadKDString("规格型号", "FinBillImport_22", "fi-ar-formplugin",
                            new Object[]{}), row, seq, false, 50, materialInfo.getString("modelnum"));

            // The material's base unit number becomes the default for the pricing unit and fills
            // e_baseunit when it is missing.
            String baseunitNumber = materialInfo.getDynamicObject("baseunit").getString("number");
            //计价单位：取设置的计价单位，取不到取物料的基本单位
            checkEntryF7("bd_measureunits", "e_measureunit",
                    ResManager.loadKDString("计价单位", "FinBillImport_23", "fi-ar-formplugin",
                            new Object[]{}), row, seq, true, baseunitNumber);

            // An imported base unit is kept. Only a missing one gets a new object holding just the
            // number.
            if (row.get("e_baseunit") == null) {
                JSONObject value = new JSONObject();
                value.put("number", baseunitNumber);
                row.put("e_baseunit", value);
            }
        } else if ("false".equals(isMaterial)) {
            //费用项目
            checkEntryF7("er_expenseitemedit", "e_expenseitem",
                    ResManager.loadKDString("费用项目", "FinBillImport_24", "fi-ar-formplugin",
                            new Object[]{}), row, seq, true, null);
        }

        // A quantity must be present on every path. This test checks presence only, so a quantity
        // of zero passes here.
        Object value = row.get("e_quantity");
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("第%s行分录，请补充数量。",
                    "FinBillImport_26", "fi-ar-formplugin",
                    new Object[]{seq + 1}));
        }
    }

    /**
     * 汇总金额，汇总到表头
     *
     * @param amtprecision 金额精度
     */
    private void sumAmt(int amtprecision) {
        //应收金额
        BigDecimal recamount = BigDecimal.ZERO;
        //应收本位币
        BigDecimal recamountloc = BigDecimal.ZERO;
        //不含税金额
        BigDecimal amount = BigDecimal.ZERO;
        //不含税本位币
        BigDecimal amountloc = BigDecimal.ZERO;
        //税额
        BigDecimal tax = BigDecimal.ZERO;
        //未核销金额
        BigDecimal unverifyamount = BigDecimal.ZERO;
        //未结算金额
        BigDecimal unsettleamount = BigDecimal.ZERO;
        //未结算本位币
        BigDecimal unsettleamountloc = BigDecimal.ZERO;
        // Totals cover every entry row, gifts included. Rounding happens after summing, so rows of
        // 10.005 and 0.001 with amtprecision 2 total 10.006, which rounds half-up to 10.01.
        JSONArray entryList = (JSONArray) data.get("entry");
        for (int seq = 0; seq < entryList.size(); seq++) {
            JSONObject row = (JSONObject) entryList.get(seq);
            //应收金额
            BigDecimal erecamount = getEntryBigDecimal(row, "e_recamount");
            //应收本位币
            BigDecimal erecamountloc = getEntryBigDecimal(row, "e_reclocalamt");
            //不含税金额
            BigDecimal eamount = getEntryBigDecimal(row, "e_amount");
            //不含税本位币
            BigDecimal eamountloc = getEntryBigDecimal(row, "e_localamt");
            //税额
            BigDecimal etax = getEntryBigDecimal(row, "e_tax");
            //未核销金额
            BigDecimal eunverifyamount = getEntryBigDecimal(row, "e_unverifyamt");
            //未结算金额
            BigDecimal eunsettleamount = getEntryBigDecimal(row, "e_unsettleamt");
            //未结算本位币
            BigDecimal eunsettleamountloc = getEntryBigDecimal(row, "e_unsettlelocalamt");

            recamount = recamount.add(erecamount);
            amount = amount.add(eamount);
            amountloc = amountloc.add(eamountloc);
            tax = tax.add(etax);
            unverifyamount = unverifyamount.add(eunverifyamount);
            unsettleamount = unsettleamount.add(eunsettleamount);
            unsettleamountloc = unsettleamountloc.add(eunsettleamountloc);
            recamountloc = recamountloc.add(erecamountloc);
        }

        //应收本位币
        data.put("reclocalamt", recamountloc.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
        //应收金额
        data.put("recamount", recamount.setScale(amtprecision, RoundingMode.HALF_UP));
        //不含税金额
        data.put("amount", amount.setScale(amtprecision, RoundingMode.HALF_UP));
        //不含税本位币
        data.put("localamt", amountloc.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
        //税额
        data.put("tax", tax.setScale(amtprecision, RoundingMode.HALF_UP));
        //未核销金额
        data.put("unverifyamount", unverifyamount.setScale(amtprecision, RoundingMode.HALF_UP));
        //未结算金额
        data.put("unsettleamount", unsettleamount.setScale(amtprecision, RoundingMode.HALF_UP));
        //未结算本位币
        data.put("unsettlelocalamt", unsettleamountloc.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
    }

    /**
     * 分录要计算的金额
     *
     * @param row          分录行
     * @param amtprecision 金额精度
     * @param includeTax   是否含税
     */
    protected void sumEntryAmt(JSONObject row, int amtprecision, int priceprecision, boolean includeTax) {
        // Amounts for one row come from one currency calculator, chosen by includeTax, wrapped by
        // a local calculator that applies the header exchange rate.
        PriceLocalCalculator localCalculator = null;
        //汇率
        BigDecimal rate = getBigDecimal("exchangerate");
        //数量
        BigDecimal quantity = getEntryBigDecimal(row, "e_quantity");

        //税率
        BigDecimal taxRate = BigDecimal.ZERO;
        // The tax rate comes from the taxrateid record when that object is present. If the key is
        // missing, or present but null, e_taxrate from the row is used instead.
        if (row.containsKey("taxrateid")) {
            JSONObject value = (JSONObject) row.get("taxrateid");
            if (value != null) {
                //按税率名称或编码取税率档案
                DynamicObject taxRateInfo = getTaxRateByNameOrNumber(
                        value.getString("name"), value.getString("number"));
                // The taxrate field of the looked-up record is cast directly to BigDecimal.
                taxRate = (BigDecimal) taxRateInfo.get("taxrate");
            } else {
                taxRate = getEntryBigDecimal(row, "e_taxrate");
            }
        } else {
            taxRate = getEntryBigDecimal(row, "e_taxrate");
        }

        // The unverified quantity is written as plain text, without exponent notation, so 1E+3
        // becomes "1000".
        row.put("e_unverifyqty", quantity.toPlainString());
        // 折扣方式和折扣率
        String discountMode = (String) row.get("e_discountmode");
        BigDecimal discountRate = getEntryBigDecimal(row, "e_discountrate");

        IPriceCalculate calculator = null;
        // Both calculators get the same quantity, tax rate, discount mode, discount rate and
        // amount precision. Only the starting price differs: tax-inclusive or tax-exclusive.
        if (includeTax) {
            //含税单价
            BigDecimal pricetax = getEntryBigDecimal(row, "e_taxunitprice");
            calculator = new TaxUnitPriceCalculator(quantity, pricetax, taxRate,
                    discountMode, discountRate, amtprecision);
        } else {
            //不含税单价
            BigDecimal unitprice = getEntryBigDecimal(row, "e_unitprice");
            calculator = new UnitPriceCalculator(quantity, unitprice, taxRate,
                    discountMode, discountRate, amtprecision);
        }

        // The local calculator takes the exchange rate and base precision. calculate() runs before
        // any of its getters are read.
        localCalculator = new PriceLocalCalculator(calculator,
                rate,
                baseCurrencyPrecision);

        localCalculator.calculate();

        //单价
        row.put("e_unitprice", localCalculator.getUnitprice());
        row.put("e_taxunitprice", localCalculator.getTaxunitprice());
        row.put("e_discountamount", localCalculator.getDiscountamount());
        row.put("e_discountlocalamt", localCalculator.getDiscountamountlocal());

        row.put("e_actunitprice", localCalculator.getActunitprice());
        row.put("e_taxunitprice", localCalculator.getTaxunitprice());
        row.put("e_acttaxunitprice", localCalculator.getActtaxunitprice());
        row.put("e_tax", localCalculator.getTax());
        row.put("e_amount", localCalculator.getAmount());
        row.put("e_localamt", localCalculator.getAmountlocal());

        //应收金额
        BigDecimal recamount = localCalculator.getPricetaxtotal();
        //应收本位币
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        // The tax-inclusive total becomes the row's receivable amount and seeds the outstanding
        // balances written after it. The local total seeds the unsettled local amount.
        row.put("e_recamount", recamount);
        row.put("e_reclocalamt", reclocalamt);
        // The quantity is replaced with the calculator's value, so what is stored is the quantity
        // the amounts were computed from.
        row.put("e_quantity", localCalculator.getQuantity());
        row.put("e_unverifyamt", recamount);
        row.put("e_unlockamt", recamount);
        row.put("e_unsettleamt", recamount);
        row.put("e_unsettlelocalamt", reclocalamt);
        row.put("e_unverifyamt", localCalculator.getAmount());
        row.put("e_unlockamt", recamount);
        row.put("e_unsettleamt", recamount);
        row.put("e_unconfirmamt", recamount);
        row.put("e_unverifyqty", quantity.toPlainString());
        row.put("e_uninvoicedamt", recamount);
    }

    protected boolean isPeriod(Map<String, Object> data) {
        if (data.get("isperiod") != null) {
            return (Boolean) data.get("isperiod");
        }
        // 未传递isperiod时默认期初业务
        return true;
    }
}
