/*
 * Drives bill-import scenarios through HostScenario and checks each entry of the result's imported
 * array: its success flag, its computed bill and the first line of its log. Financial receivable
 * bills (finbill-import.json) and revenue confirmation bills (revcfm-bizcheck.json) are covered,
 * from amount, tax, rate and rounding calculation to refusals with their exact messages. Most
 * tests load a fixture, edit its data tables or its import.bills in place, and run once. A few
 * edit the same scenario object between several runs, so each later run keeps every earlier edit.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ImportTest {

    /**
     * The tests read this array by the same index as the bill's position in import.bills, so
     * reordering bills reorders the results.
     */
    private static JSONArray imported(JSONObject scenario) {
        return HostScenario.run(scenario).getJSONArray("imported");
    }

    /**
     * Only the first log line is read, so when a bill breaks several rules the assertion pins
     * which message is reported first.
     */
    private static String log(JSONArray imported, int i) {
        return imported.getJSONObject(i).getJSONArray("log").getString(0);
    }

    @Test
    public void finBillImportCompletesOpeningBillsAndLogsARowWithoutQuantity() throws Exception {
        // The fixture's third bill lacks a quantity on its first row; the first two import with
        // their amounts worked out.
        JSONArray imported = imported(HostScenario.file("finbill-import.json"));
        JSONObject cny = imported.getJSONObject(0).getJSONObject("bill");
        // 1124.06 less the 123.06 tax leaves 1001.00. equals on BigDecimal also checks scale, so
        // 1124.060 would fail.
        assertEquals(new BigDecimal("1124.06"), cny.getBigDecimal("recamount"));
        assertEquals(new BigDecimal("123.06"), cny.getBigDecimal("tax"));
        assertEquals(new BigDecimal("113.00"), cny.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_discountamount"));
        JSONObject usd = imported.getJSONObject(1).getJSONObject("bill");
        // compareTo ignores scale, so the rate may be stored as 7.1 or with trailing zeros; the
        // amount assertions use equals and so pin two decimals.
        assertEquals(0, new BigDecimal("7.1").compareTo(usd.getBigDecimal("exchangerate")));
        // 2406.90 = 339.00 × 7.1 and 2130.00 = 300.00 × 7.1: the local figures are the
        // bill-currency figures times the bill's rate.
        assertEquals(new BigDecimal("2406.90"), usd.getBigDecimal("reclocalamt"));
        assertEquals(new BigDecimal("2130.00"), usd.getBigDecimal("localamt"));
        // The third bill fails as a whole rather than importing its other rows; the message names
        // the entry row counting from 1.
        assertFalse(imported.getJSONObject(2).getBooleanValue("success"));
        assertEquals("第1行分录，请补充数量。", log(imported, 2));
    }

    /** An imported bill's own plan rows must add up to its computed receivable (1124.06): 600.00 + 500.00 is refused. */
    @Test
    public void finBillImportRefusesPlanRowsNotSummingToTheReceivable() throws Exception {
        JSONObject scenario = HostScenario.file("finbill-import.json");
        // put replaces the bill's whole planentity with two rows totalling 1100.00, which is 23.06
        // short of 1001.00 plus tax, i.e. of 1124.06.
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0)
            .put("planentity", HostScenario.parse("{'p': [{'planpricetax': 600.00}, {'planpricetax': 500.00}]}").getJSONArray("p"));
        JSONArray imported = imported(scenario);
        assertFalse(imported.getJSONObject(0).getBooleanValue("success"));
        assertEquals("收款计划应收金额合计与整单应收金额一致才能保存，请修改后重试。", log(imported, 0));
    }

    /** A plan row with its own due date on a bill imported without duedate was refused: the null duedate was parsed. */
    @Test
    public void finBillImportTakesAPlanRowDueDateOnABillWithoutDueDate() throws Exception {
        JSONObject scenario = HostScenario.file("finbill-import.json");
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0)
            .put("planentity", HostScenario.parse("{'p': [{'planpricetax': 1124.06, 'planduedate': '2024-01-20'}]}").getJSONArray("p"));
        JSONObject imported = imported(scenario).getJSONObject(0);
        // The log is the assertion message, so a failure shows the refusal reason.
        assertTrue(imported.getJSONArray("log").toString(), imported.getBooleanValue("success"));
    }

    @Test
    public void finBillImportRatesEachBillAtItsOwnOrgWhateverItsReceivingOrgOrTheBillBefore() throws Exception {
        JSONObject scenario = HostScenario.file("finbill-import.json");
        JSONObject data = scenario.getJSONObject("data");
        // ORG02 is a bankroll-only org with no ar_init of its own.
        data.getJSONArray("bos_org").add(HostScenario.parse("{'id':2,'number':'ORG02','name':'收款中心','fisbankroll':true}"));
        // ORG03 is an accounting org; the ar_init added next gives it base currency 2 on rate
        // table 1.
        data.getJSONArray("bos_org").add(HostScenario.parse("{'id':3,'number':'ORG03','name':'香港公司','fisaccounting':true,'fisbankroll':true}"));
        data.getJSONArray("ar_init").add(HostScenario.parse("{'id':3,'org':{'_entity':'bos_org','id':3},'startdate':'2024-01-01',"
            + "'standardcurrency':{'_entity':'bd_currency','id':2},'exratetable':{'_entity':'bd_exratetable','id':1}}"));
        JSONArray bills = scenario.getJSONObject("import").getJSONArray("bills");
        JSONObject usd = bills.getJSONObject(1);
        // Copies are made by round-tripping through JSON text, so each bill object can be edited
        // without touching the others.
        JSONObject other = HostScenario.parse(usd.toJSONString());
        other.putAll(HostScenario.parse("{'billno':'HK-001','org':{'number':'ORG03'},'recorg':{'number':'ORG03'}}"));
        // The USD bill keeps its own org but is now received by ORG02, which has no init to rate
        // it with.
        usd.put("recorg", HostScenario.parse("{'number':'ORG02'}"));
        // After these swaps: the USD bill received by ORG02, the ORG03 bill, then a USD copy
        // received by ORG01 that follows a bill of another org.
        bills.set(0, usd);
        bills.set(1, other);
        bills.set(2, HostScenario.parse(usd.toJSONString()));
        bills.getJSONObject(2).put("recorg", HostScenario.parse("{'number':'ORG01'}"));
        JSONArray imported = imported(scenario);
        // Both USD bills keep the 2406.90 of the first test, so neither the receiving org nor the
        // ORG03 bill before it changes the rate used.
        assertEquals(new BigDecimal("2406.90"), imported.getJSONObject(0).getJSONObject("bill").getBigDecimal("reclocalamt"));
        assertEquals(new BigDecimal("2406.90"), imported.getJSONObject(2).getJSONObject("bill").getBigDecimal("reclocalamt"));
    }

    @Test
    public void finBillImportRoundsLocalTotalsAndPlanAtTheBaseCurrencyPrecision() throws Exception {
        JSONObject scenario = HostScenario.file("finbill-import.json");
        JSONObject data = scenario.getJSONObject("data");
        // JPY keeps no decimals in amounts (amtprecision 0), so a result with cents shows the base
        // currency's precision was used instead.
        data.getJSONArray("bd_currency").add(HostScenario.parse("{'id':3,'number':'JPY','name':'日元','amtprecision':0,'priceprecision':2}"));
        // A rate of 0.0482 from JPY to currency 1 on rate table 1, the table the fixture's ar_init
        // uses.
        data.getJSONArray("bd_exrate_tree").add(HostScenario.parse("{'id':2,'exctable':{'_entity':'bd_exratetable','id':1},"
            + "'orgcur':{'_entity':'bd_currency','id':3},'cur':{'_entity':'bd_currency','id':1},'excval':0.0482,'effectdate':'2023-12-01'}"));
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0);
        // putAll swaps whole fields: one row of 3 × 1000 at 13% is 3000 plus 390 tax, 3390 in all,
        // which the plan rows 1000 + 2390 match.
        bill.putAll(HostScenario.parse("{'currency':{'number':'JPY'},'duedate':'2024-01-31','entry':[{'e_material':{'number':'M001'},"
            + "'e_quantity':3,'e_unitprice':1000,'e_taxrate':13}],'planentity':[{'planpricetax':1000},{'planpricetax':2390}]}"));
        JSONObject jpy = imported(scenario).getJSONObject(0).getJSONObject("bill");
        // 3390 × 0.0482 = 163.398, held to two places as 163.40 rather than to JPY's zero places.
        assertEquals(new BigDecimal("163.40"), jpy.getBigDecimal("reclocalamt"));
        // 1000 × 0.0482 = 48.20 for the first plan row, again at two places.
        assertEquals(new BigDecimal("48.20"), jpy.getJSONArray("planentity").getJSONObject(0).getBigDecimal("planpricetaxloc"));
    }

    @Test
    public void otherFinBillOfAUserWithExpenseItemRowsIsImported() throws Exception {
        JSONObject scenario = HostScenario.file("finbill-import.json");
        JSONObject data = scenario.getJSONObject("data");
        // putAll sets the bos_user and er_expenseitemedit tables beside the fixture's existing
        // ones, replacing any of the same name.
        data.putAll(HostScenario.parse("{'bos_user':[{'id':9,'number':'U009','name':'钱七'}],"
            + "'er_expenseitemedit':[{'id':12,'number':'FY12','name':'培训费'}]}"));
        // This bill type marks e_expenseitem as must-input through its fieldcontrolentry, so the
        // row below must carry one.
        data.getJSONArray("bos_billtype").add(HostScenario.parse(
            "{'id':2,'number':'arfin_other_BT_S','fieldcontrolentry':[{'fieldkey':'e_expenseitem','mustinput':true}]}"));
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0);
        // The entry list is replaced by one expense-item row with no material and a negative
        // quantity.
        bill.putAll(HostScenario.parse("{'billtype':{'number':'arfin_other_BT_S'},'asstacttype':'bos_user','asstact':{'number':'U009'},"
            + "'entry':[{'e_expenseitem':{'number':'FY12'},'e_quantity':-1,'e_unitprice':50,'e_taxrate':6}]}"));
        JSONObject imported = imported(scenario).getJSONObject(0);
        assertTrue(imported.getJSONArray("log").toString(), imported.getBooleanValue("success"));
        JSONObject row = imported.getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(12L, row.getJSONObject("e_expenseitem").getLongValue("id"));
        // -1 × 50 = -50, plus 6% tax of -3, gives -53.00: the sign of the quantity carries through
        // to the receivable.
        assertEquals(new BigDecimal("-53.00"), row.getBigDecimal("e_recamount"));
    }

    @Test
    public void openingBillsMustBeDatedBeforeTheStartAndBeforeInitialisationEnds() throws Exception {
        JSONObject scenario = HostScenario.file("finbill-import.json");
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0);
        // A bill dated on the start date itself is refused as an opening bill.
        bill.put("bizdate", "2024-01-01");
        assertEquals("“单据日期”应早于或等于启用日期“2024-01-01”。", log(imported(scenario), 0));
        // The same bill object is edited between runs: with isperiod false it is not an opening
        // bill, and the later date passes.
        bill.put("bizdate", "2024-02-01");
        bill.put("isperiod", false);
        assertTrue(imported(scenario).getJSONObject(0).getBooleanValue("success"));
        // Initialisation is marked finished and isperiod removed again; bizdate keeps the later
        // value from the step before, and this time the ended initialisation is what refuses it.
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).put("isfinishinit", true);
        bill.remove("isperiod");
        assertEquals("已结束初始化不允许导入期初单据。", log(imported(scenario), 0));
    }

    @Test
    public void perUnitDiscountAndTaxRateFromTheTaxRateRecord() throws Exception {
        JSONObject scenario = HostScenario.file("finbill-import.json");
        JSONObject row = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0).getJSONArray("entry").getJSONObject(0);
        // Only the first row of the fixture's first bill gets the per-unit discount; the other
        // fields come from the fixture.
        row.put("e_discountmode", "PERUNIT");
        row.put("e_discountrate", 2.5);
        JSONObject first = imported(scenario).getJSONObject(0).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        // The figures agree with each other: 126.75 is 13% of 975.00, and 28.25 is 25.00 × 1.13,
        // so tax and the tax-inclusive discount use the same rate.
        assertEquals(new BigDecimal("28.25"), first.getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("975.00"), first.getBigDecimal("e_amount"));
        assertEquals(new BigDecimal("126.75"), first.getBigDecimal("e_tax"));
        // The actual unit price keeps six decimal places, unlike the two-place amounts.
        assertEquals(new BigDecimal("97.500000"), first.getBigDecimal("e_actunitprice"));
    }

    @Test
    public void revCfmBizCheckPassesAGoodBillAndRefusesUnknownCurrencyAndDiscountOver100() throws Exception {
        // Of the fixture's three bills, index 0 is expected to pass, 1 to fail on its settlement
        // currency and 2 on the discount rate of its second row.
        JSONArray imported = imported(HostScenario.file("revcfm-bizcheck.json"));
        JSONObject good = imported.getJSONObject(0).getJSONObject("bill");
        assertEquals("A", good.getString("billstatus"));
        assertEquals("bd_customer", good.getString("asstacttype"));
        assertEquals("sm_salorder", good.getJSONArray("entry").getJSONObject(1).getString("e_corebilltype"));
        // containsKey checks absence, not zero: the first row must carry no e_confirmtax field at
        // all.
        assertFalse(good.getJSONArray("entry").getJSONObject(0).containsKey("e_confirmtax"));
        // Bills 1 and 2 are refused with a single log line each, read at index 0.
        assertEquals("结算币信息未找到。", log(imported, 1));
        assertEquals("第2行分录，折扣方式为“折扣率”时，折扣率不得超过100。", log(imported, 2));
    }

    @Test
    public void revCfmOtherBillOfASupplierWithAnExpenseItemIsImported() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-bizcheck.json");
        JSONObject data = scenario.getJSONObject("data");
        data.putAll(HostScenario.parse("{'bd_supplier':[{'id':7,'number':'V007','name':'远山物流'}],"
            + "'er_expenseitemedit':[{'id':8,'number':'FY08','name':'咨询费'}]}"));
        // This bill type carries no field control, unlike the finance one above.
        data.getJSONArray("bos_billtype").add(HostScenario.parse("{'id':2,'number':'ar_revcfmbill_other_BT_S'}"));
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0);
        bill.put("billtype", HostScenario.parse("{'number':'ar_revcfmbill_other_BT_S'}"));
        bill.put("asstacttype", "bd_supplier");
        bill.put("asstact", HostScenario.parse("{'number':'V007'}"));
        // Only the second row gets an expense item; the first keeps what the fixture gives it.
        bill.getJSONArray("entry").getJSONObject(1).put("e_expenseitem", HostScenario.parse("{'number':'FY08'}"));
        JSONObject imported = imported(scenario).getJSONObject(0);
        assertTrue(imported.getBooleanValue("success"));
        // Numbers in the import resolve to ids from the data tables: V007 to 7 and FY08 to 8.
        assertEquals(7L, imported.getJSONObject("bill").getJSONObject("asstact").getLongValue("id"));
        assertEquals(8L, imported.getJSONObject("bill").getJSONArray("entry").getJSONObject(1).getJSONObject("e_expenseitem").getLongValue("id"));
    }

    @Test
    public void revCfmBizCheckTakesASalesmanOfItsSalesGroupAndRefusesOneOfAnother() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-bizcheck.json");
        // Two operators share number S11, one in each group; S12 exists only in G-A.
        scenario.getJSONObject("data").putAll(HostScenario.parse("{'bd_operatorgroup':[{'id':601,'number':'G-A'},{'id':602,'number':'G-B'}],"
            + "'bd_operator':[{'id':311,'number':'S11','operatornumber':'S11','operatorgrpid':601,'opergrpnumber':'G-A'},"
            + "{'id':312,'number':'S11','operatornumber':'S11','operatorgrpid':602,'opergrpnumber':'G-B'},{'id':313,'number':'S12','operatornumber':'S12','operatorgrpid':601,'opergrpnumber':'G-A'}]}"));
        JSONArray bills = scenario.getJSONObject("import").getJSONArray("bills");
        // Bill 0 names S11 with G-B, so operator 312 is the only match; bill 1 names S12 with G-B,
        // where there is no S12.
        bills.getJSONObject(0).putAll(HostScenario.parse("{'salesman':{'number':'S11'},'salesgroup':{'number':'G-B'}}"));
        bills.getJSONObject(1).putAll(HostScenario.parse("{'salesman':{'number':'S12'},'salesgroup':{'number':'G-B'}}"));
        JSONArray imported = imported(scenario);
        // Bill 0 is saved with its group G-B (602) rather than with the G-A operator of the same
        // number.
        assertEquals(602L, imported.getJSONObject(0).getJSONObject("bill").getJSONObject("salesgroup").getLongValue("id"));
        assertEquals("业务员“S12”不属于业务组“G-B”。", log(imported, 1));
    }

    /** A salesman and a sales group imported by name (as ArAbstractImport.checkF7 accepts) were matched as number null: 业务员“null”不属于业务组“null”。 */
    @Test
    public void revCfmBizCheckTakesASalesmanAndGroupImportedByName() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-bizcheck.json");
        scenario.getJSONObject("data").putAll(HostScenario.parse("{'bd_operatorgroup':[{'id':601,'number':'G-A','name':'华东销售组'}],"
            + "'bd_operator':[{'id':311,'number':'S11','name':'张三','operatornumber':'S11','operatorgrpid':601,'opergrpnumber':'G-A'}]}"));
        // Both references carry only a name and no number.
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0).putAll(HostScenario.parse("{'salesman':{'name':'张三'},'salesgroup':{'name':'华东销售组'}}"));
        JSONObject imported = imported(scenario).getJSONObject(0);
        // Name 张三 resolves to operator 311 and name 华东销售组 to group 601.
        assertEquals(311L, imported.getJSONObject("bill").getJSONObject("salesman").getLongValue("id"));
        assertEquals(601L, imported.getJSONObject("bill").getJSONObject("salesgroup").getLongValue("id"));
    }

    /** A salesman imported by its number property (operatornumber, which the plug-ins read first) was looked up by name null: “salesman”: null not found. */
    @Test
    public void revCfmImportsASalesmanByOperatorNumber() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-bizcheck.json");
        // The operator row has no number field, only operatornumber, so a lookup by number alone
        // would miss it.
        scenario.getJSONObject("data").putAll(HostScenario.parse("{'bd_operatorgroup':[{'id':601,'number':'G-A'}],"
            + "'bd_operator':[{'id':311,'operatornumber':'S11','name':'张三','operatorgrpid':601,'opergrpnumber':'G-A'}]}"));
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0).putAll(HostScenario.parse("{'salesman':{'operatornumber':'S11'},'salesgroup':{'number':'G-A'}}"));
        JSONObject imported = imported(scenario).getJSONObject(0);
        assertEquals(311L, imported.getJSONObject("bill").getJSONObject("salesman").getLongValue("id"));
    }

    @Test
    public void revCfmBizCheckRefusesRatesOutOfRangeAndConfirmAmountsOverTheAmount() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-bizcheck.json");
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0);
        // confirmrate 120 lies outside 0 to 100.
        bill.put("confirmrate", 120);
        assertEquals("确认比率超出数值范围，请输入0至100之间的数值。", log(imported(scenario), 0));
        // The same bill is edited on between runs; confirmrate stays 120 from here on, yet the
        // following runs report the row checks first.
        bill.put("confirmway", "AMOUNT");
        JSONObject row = bill.getJSONArray("entry").getJSONObject(1);
        // 100.01 is just over the second row's amount.
        row.put("e_confirmamt", 100.01);
        assertEquals("第2行分录确认金额不能大于金额。", log(imported(scenario), 0));
        // -5 is under the amount in size but opposite in sign.
        row.put("e_confirmamt", -5);
        assertEquals("第2行分录确认金额与金额方向不一致。", log(imported(scenario), 0));
        // e_confirmamt stays -5, so the missing unit is reported before the sign mismatch.
        row.remove("e_measureunit");
        assertEquals("第2行分录，请补充“计量单位”。", log(imported(scenario), 0));
    }
}
