package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FinArBillTest {

    /**
     * Returns the message of the index-th notification in the order the run raised them; indexes
     * past the end fail the test.
     */
    private static String notification(JSONObject result, int index) {
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(index).getString("message");
    }

    @Test
    public void newBillRecomputesRowsSplitsPlanAndRefusesUnequalPlan() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("finarbill-new.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(100L, bill.getJSONObject("org").getLongValue("id"));
        assertEquals(1L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals(7L, bill.getJSONObject("paycond").getLongValue("id"));
        JSONArray rows = bill.getJSONArray("entry");
        // Row 0's 1130.00 and row 1's 95.39 add up to the header's 1225.39.
        assertEquals(new BigDecimal("1130.00"), rows.getJSONObject(0).getBigDecimal("e_recamount"));
        assertEquals(new BigDecimal("10.60"), rows.getJSONObject(1).getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("95.39"), rows.getJSONObject(1).getBigDecimal("e_recamount"));
        assertEquals(new BigDecimal("1225.39"), bill.getBigDecimal("recamount"));
        assertEquals(new BigDecimal("135.40"), bill.getBigDecimal("tax"));
        JSONArray plan = bill.getJSONArray("planentity");
        assertEquals("2024-04-09", plan.getJSONObject(0).getString("planduedate"));
        assertEquals(new BigDecimal("857.77"), plan.getJSONObject(1).getBigDecimal("planpricetax"));
        // The header due date 2024-05-09 is also what a plan row added later takes.
        assertEquals("2024-05-09", bill.getString("duedate"));
        // The plan's total differs from recamount after the fixture's last steps, so the save is
        // refused with this message and cancelled.
        assertEquals("收款计划的应收金额合计与整单的应收金额一致方可保存，请修改后重试。", notification(result, 0));
        assertTrue(result.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
    }

    /**
     * finarbill-new.json with one more currency, its rate to CNY in rate table 1 (the rate's own fields given) and a first
     * row of 10 x 100.00 without tax, then the given steps.
     */
    private static JSONObject foreignCurrencyBill(int id, String number, String rate, String steps) throws Exception {
        // Each call reads the fixture afresh, so changes made here never carry over into another
        // test.
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_currency").add(HostScenario.parse("{'id':" + id + ",'number':'" + number + "','amtprecision':2,'priceprecision':4}"));
        data.put("bd_exrate_tree", HostScenario.parse("{'r':[{'exctable':{'_entity':'bd_exratetable','id':1},'orgcur':{'_entity':'bd_currency','id':" + id
            + "},'cur':{'_entity':'bd_currency','id':1}," + rate + "}]}").getJSONArray("r"));
        // Row 0 is 10 x 100.00 with no tax, so its amount is 1000.00 in the foreign currency.
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'e_quantity', 'row': 0, 'value': 10.00}, {'set': 'e_unitprice', 'row': 0, 'value': 100.00},"
            + "{'set': 'e_taxrate', 'row': 0, 'value': 0}, " + steps + "]}").getJSONArray("s"));
        return scenario;
    }

    /** The platform's exchange-rate field: a currency change looks the rate up in the bill's rate table, with its quote type. */
    @Test
    public void currencyChangeTakesTheIndirectRateOfTheRateTable() throws Exception {
        // The quote type true makes the rate indirect (quotation "1"), so 10 x 100.00 = 1000.00
        // HKD is divided: 1000.00 / 1.25 = 800.00 local.
        JSONObject bill = HostScenario.run(foreignCurrencyBill(3, "HKD", "'excval':1.25,'quotetype':true,'effectdate':'2024-01-01'",
            "{'set': 'currency', 'value': 3}")).getJSONObject("bill");
        assertEquals("1", bill.getString("quotation"));
        assertEquals(new BigDecimal("800.00"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_reclocalamt"));
    }

    /** A rate is in force by the day: a bizdate given with a time of day takes the rate expiring that day. */
    @Test
    public void bizdateWithATimeTakesTheRateExpiringThatDay() throws Exception {
        // The bizdate is set before the currency, so the rate lookup already sees 2024-03-31
        // 10:00. The rate expiring that day still applies: 1000.00 x 7.1 = 7100.00.
        JSONObject bill = HostScenario.run(foreignCurrencyBill(2, "USD", "'excval':7.1,'effectdate':'2024-01-01','expirydate':'2024-03-31'",
            "{'set': 'bizdate', 'value': '2024-03-31 10:00:00'}, {'set': 'currency', 'value': 2}")).getJSONObject("bill");
        assertEquals(new BigDecimal("7100.00"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_reclocalamt"));
    }

    /** Fine-tuning the receivable (外币价税合计折本位币): the local receivable is the foreign one converted, not local amount + local tax. */
    @Test
    public void fineTunedReceivableConvertsTheForeignTotal() throws Exception {
        // The foreign receivable is 10 x 3.333 x 1.13 = 37.66 and converts to 37.66 x 7.1 =
        // 267.39. The tax converts to 4.34 x 7.1 = 30.81, so e_localamt is the difference, 236.58.
        // Adding local amount and local tax instead would give 236.57 + 30.81 = 267.38.
        JSONObject row = HostScenario.run(foreignCurrencyBill(2, "USD", "'excval':7.1,'effectdate':'2024-01-01'", "{'set': 'currency', 'value': 2},"
            + "{'set': 'isfxpricetaxtotal', 'value': true}, {'set': 'e_unitprice', 'row': 0, 'value': 3.333}, {'set': 'e_taxrate', 'row': 0, 'value': 13.00},"
            + "{'set': 'e_tax', 'row': 0, 'value': 4.34}")).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(new BigDecimal("267.39"), row.getBigDecimal("e_reclocalamt"));
        assertEquals(new BigDecimal("236.58"), row.getBigDecimal("e_localamt"));
    }

    /** A batch fill of local amounts (isfxlocal) nets the filled row's own settled local amount, not the current row's (100.00). */
    @Test
    public void filledLocalAmountNetsTheFilledRowsOwnSettledAmount() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-toolbar.json");
        // The stored bill is put in status A, so that this run can edit its fields.
        JSONObject stored = scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).fluentPut("billstatus", "A");
        stored.getJSONArray("entry").getJSONObject(0).put("e_settledlocalamt", new BigDecimal("100.00"));
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'isfxlocal', 'value': true}, {'fill': 'e_localamt', 'rows': [1], 'values': [300.00]}]}").getJSONArray("s"));
        JSONObject row = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").getJSONObject(1);
        // Row 1 has 300.00 filled and nets only its own settled local amount. Netting row 0's
        // 100.00 would leave 200.00.
        assertEquals(0, new BigDecimal("300.00").compareTo(row.getBigDecimal("e_unsettlelocalamt")));
    }

    /** The platform creates a new bill anew when its main org changes: the plug-ins then take the new org's ar_init (FinArBillEdit has no org case). */
    @Test
    public void newBillSwitchedToAnotherOrgTakesThatOrgsInit() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bos_org").add(HostScenario.parse("{'id':200,'number':'JP01','name':'日本公司','fisaccounting':true,'fisbankroll':true,'fissale':true}"));
        // JPY has precision 0, and ar_init id 2 makes it org 200's standard currency with rate
        // table 2. All four fields asserted below must come from there, not from org 100.
        data.getJSONArray("bd_currency").add(HostScenario.parse("{'id':3,'number':'JPY','amtprecision':0,'priceprecision':0}"));
        data.getJSONArray("bd_exratetable").add(HostScenario.parse("{'id':2,'number':'ERT-02'}"));
        data.getJSONArray("ar_init").add(HostScenario.parse("{'id':2,'org':{'_entity':'bos_org','id':200},'startdate':'2024-01-01','currentdate':'2024-03-01',"
            + "'standardcurrency':{'_entity':'bd_currency','id':3},'exratetable':{'_entity':'bd_exratetable','id':2},'isfinishinit':true}"));
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'org', 'value': 200}]}").getJSONArray("s"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(3L, bill.getJSONObject("basecurrency").getLongValue("id"));
        assertEquals(3L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals(2L, bill.getJSONObject("exratetable").getLongValue("id"));
        assertEquals(200L, bill.getJSONObject("recorg").getLongValue("id"));
    }

    /** A bad-debt bill: the plug-in makes baddebtamt must-input, so the platform refuses the save while it is empty. */
    @Test
    public void badDebtBillWithoutBadDebtAmountIsNotSaved() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'e_unitprice', 'row': 0, 'value': 50.00}, {'set': 'isbaddebt', 'value': true},"
            + "{'operation': 'save'}, {'set': 'baddebtamt', 'value': 20.00}, {'operation': 'save'}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        // The first save fails on the empty baddebtamt. Its operation records no success at all,
        // hence null rather than false.
        assertEquals("请填写“坏账金额”。", result.getString("error"));
        JSONArray operations = result.getJSONObject("view").getJSONArray("operations");
        assertEquals(null, operations.getJSONObject(0).get("success"));
        // Once baddebtamt holds 20.00, the second save goes through.
        assertTrue(operations.getJSONObject(1).getBooleanValue("success"));
    }

    /** The platform empties the item-class field asstact when its type asstacttype changes: a customer's bill switched to supplier keeps no customer nor its paycond. */
    @Test
    public void asstactTypeChangeEmptiesTheAsstact() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        // The customer is set first, so it brings its paycond. Both must be emptied by the type
        // change to supplier.
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'asstact', 'value': {'_entity': 'bd_customer', 'id': 501}}, {'set': 'asstacttype', 'value': 'bd_supplier'}]}").getJSONArray("s"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(null, bill.get("asstact"));
        assertEquals(null, bill.get("paycond"));
    }

    /** The customer chosen brings its own settlement type and, on every row, the invoice customer kept on it (the delivery customer: itself). */
    @Test
    public void asstactBringsItsSettlementTypeAndInvoiceCustomer() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_settlementtype").add(HostScenario.parse("{'id': 2, 'number': 'JSFS02', 'name': '承兑汇票', 'enable': true}"));
        // Customer 501 is edited at index 0 before 502 is inserted in front of it. Swapping the
        // two lines would edit 502 instead.
        data.getJSONArray("bd_customer").getJSONObject(0).fluentPut("settlementtypeid", 2).fluentPut("invoicecustomerid", 502);
        data.getJSONArray("bd_customer").add(0, HostScenario.parse("{'id': 502, 'number': 'C502', 'name': '宁波开票中心'}"));
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'asstact', 'value': {'_entity': 'bd_customer', 'id': 501}}]}").getJSONArray("s"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(2L, bill.getJSONObject("settlementtype").getLongValue("id"));
        JSONObject row = bill.getJSONArray("entry").getJSONObject(1);
        assertEquals(502L, row.getJSONObject("e_invoicecustomerid").getLongValue("id"));
        // The delivery customer is the chosen customer itself, not the invoice customer kept on
        // it.
        assertEquals(501L, row.getJSONObject("e_delivercustomerid").getLongValue("id"));
    }

    /** A new bill opened without a bill type holds the standard one, so an amount edit recomputes its row (no NullPointerException). */
    @Test
    public void newBillWithoutBillTypeTakesTheStandardOne() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        // With billtype removed, the amount edits below would find no bill type unless the
        // standard one is filled in.
        scenario.getJSONObject("form").getJSONObject("bill").remove("billtype");
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'e_unitprice', 'row': 0, 'value': 100.00}, {'set': 'e_recamount', 'row': 0, 'value': 100.00}]}").getJSONArray("s"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("arfin_standard_BT_S", bill.getJSONObject("billtype").getString("number"));
        assertEquals(new BigDecimal("100.00"), bill.getBigDecimal("recamount"));
    }

    @Test
    public void toolbarRefusesLossWithNothingUnlockedAndWriteOffWithoutLicence() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("finarbill-toolbar.json"));
        // The three toolbar refusals are expected in this order: loss, write-off licence, then
        // manual settlement.
        assertEquals("只有未锁定金额大于0，才允许坏账损失。", notification(result, 0));
        assertTrue(notification(result, 1).startsWith("No licence"));
        assertEquals("只有已审核态且未锁定金额不等于0的单据允许手工结算。", notification(result, 2));
        JSONArray plan = result.getJSONObject("bill").getJSONArray("planentity");
        assertEquals(3, plan.size());
        // The third plan row is added after the two stored ones and numbered seq 3.
        assertEquals("2024-04-10", plan.getJSONObject(2).getString("planduedate"));
        assertEquals(3, plan.getJSONObject(2).getIntValue("seq"));
    }

    /** The settle reminder counts only receipts with one entry row of the bill's org still unsettled (SK-1's org-100 row is settled). */
    @Test
    public void settleReminderCountsReceiptsWhoseSameRowMatches() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-toolbar.json");
        JSONObject data = scenario.getJSONObject("data");
        Object bills = data.remove("ar_finarbill");
        data.putAll(HostScenario.parse("{'bd_customer': [{'id': 501, 'name': 'C'}], 'bd_receivingtype': [{'id': 1, 'ispartreceivable': true, 'biztype': '101'}]}"));
        data.put("ar_finarbill", bills);
        JSONObject bill = data.getJSONArray("ar_finarbill").getJSONObject(0);
        bill.put("asstact", HostScenario.parse("{'_entity': 'bd_customer', 'id': 501}"));
        // A positive unlocked amount on the stored bill is set so that the reminder has something
        // to settle against.
        bill.getJSONArray("entry").getJSONObject(0).put("e_unlockamt", new BigDecimal("500.00"));
        String row = "{'e_settleorg': {'_entity': 'bos_org', 'id': %d}, 'e_receivingtype': {'_entity': 'bd_receivingtype', 'id': 1}, 'e_receivableamt': %s, 'e_unsettledamt': %s}";
        String head = "'billstatus': 'D', 'currency': {'_entity': 'bd_currency', 'id': 1}, 'itempayertype': 'bd_customer', 'itempayer': 501";
        // Receipt 801's org-100 row is fully settled, and its unsettled row belongs to org 200, so
        // it must not count. Only 802's org-100 row matches, giving 1 receipt with 200.00 /
        // 200.00.
        data.put("cas_recbill", HostScenario.parse("{'r': [{'id': 801, " + head + ", 'entry': [" + String.format(row, 100, "400.00", "0.00") + ", "
            + String.format(row, 200, "300.00", "300.00") + "]}, {'id': 802, " + head + ", 'entry': [" + String.format(row, 100, "200.00", "200.00") + "]}]}").getJSONArray("r"));
        // No steps are run: the reminder text must come from loading the bill alone.
        scenario.put("steps", new JSONArray());
        JSONObject controls = HostScenario.run(scenario).getJSONObject("view").getJSONObject("controls");
        assertEquals("已为您筛选出能够与本单结算的收款单1笔，应收金额共计：200.00，可结算金额：200.00。", controls.getJSONObject("settleinfo_labelap").getString("text"));
    }

    @Test
    public void planRateEditedOnAStoredBillMovesTheAmount() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-toolbar.json");
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("billstatus", "A");
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'p_recrate', 'row': 1, 'value': 40.0}]}").getJSONArray("s"));
        // The rate of 40 on row 1 gives 320.00, that is 40% of an 800.00 bill. Nothing is settled
        // on the row, so unplansettleamt equals planpricetax.
        JSONObject plan = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("planentity").getJSONObject(1);
        assertEquals(new BigDecimal("320.00"), plan.getBigDecimal("planpricetax"));
        assertEquals(0, new BigDecimal("40").compareTo(plan.getBigDecimal("p_recrate")));
        assertEquals(new BigDecimal("320.00"), plan.getBigDecimal("unplansettleamt"));
    }

    /** F1 totaldiscount: the discount returned is spread over the rows by amount (after clearing theirs), as TOTAL rows. */
    @Test
    public void totalDiscountReturnedIsSpreadOverTheRows() throws Exception {
        JSONObject bill = newBillRowsThen("[{'click': 'totaldiscount'}, {'close': 'ap_totaldiscount', 'returnData': {'discountamount': 60.00}}]");
        // 54.55 + 5.45 = 60.00: the spread discount adds up to exactly the returned amount.
        assertEquals(new BigDecimal("54.55"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("5.45"), bill.getJSONArray("entry").getJSONObject(1).getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("1175.99"), bill.getBigDecimal("recamount"));
    }

    @Test
    public void totalDiscountWithoutTaxIncludedGivesTheUnitDiscountNetOfTax() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'e_quantity', 'row': 0, 'value': 8.0}, {'set': 'e_taxrate', 'row': 0, 'value': 13.0},"
            + " {'set': 'e_discountmode', 'row': 0, 'value': 'TOTAL'}, {'set': 'e_discountamount', 'row': 0, 'value': 90.40}]}").getJSONArray("s"));
        JSONObject row = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        // 90.40 over 8 units is 11.30 per unit tax included, and 11.30 / 1.13 = 10 net of tax.
        // compareTo ignores the scale.
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("e_discountrate")));
    }

    @Test
    public void rateChangeRecomputesLocalAmountsOfRowsHeaderAndPlan() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        JSONArray steps = scenario.getJSONArray("steps");
        steps.remove(steps.size() - 1);
        steps.remove(steps.size() - 1);
        steps.add(HostScenario.parse("{'set': 'exchangerate', 'value': 7.0}"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        // Row 0 converts to 1130.00 x 7.0 = 7910.00, and the header to 1225.39 x 7.0 = 8577.73.
        assertEquals(new BigDecimal("7910.00"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_reclocalamt"));
        assertEquals(new BigDecimal("8577.73"), bill.getBigDecimal("reclocalamt"));
        JSONArray plan = bill.getJSONArray("planentity");
        // Each plan row converts on its own: 367.62 x 7 = 2573.34 and 857.77 x 7 = 6004.39. The
        // two add up to the header's 8577.73.
        assertEquals(new BigDecimal("2573.34"), plan.getJSONObject(0).getBigDecimal("planpricetaxloc"));
        assertEquals(new BigDecimal("6004.39"), plan.getJSONObject(1).getBigDecimal("planpricetaxloc"));
    }

    @Test
    public void importCompletesBillsAndRefusesBothFxSwitches() throws Exception {
        JSONArray imported = HostScenario.run(HostScenario.file("finarbill-import.json")).getJSONArray("imported");
        JSONObject cny = imported.getJSONObject(0).getJSONObject("bill");
        // The CNY bill is completed from its rows, and its plan is filled as well.
        assertEquals(new BigDecimal("14571.35"), cny.getBigDecimal("recamount"));
        assertEquals(new BigDecimal("231.65"), cny.getJSONArray("entry").getJSONObject(1).getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("10199.94"), cny.getJSONArray("planentity").getJSONObject(1).getBigDecimal("planpricetax"));
        JSONObject usd = imported.getJSONObject(1).getJSONObject("bill");
        assertEquals(0, new BigDecimal("7.1").compareTo(usd.getBigDecimal("exchangerate")));
        assertEquals(new BigDecimal("12836.80"), usd.getBigDecimal("reclocalamt"));
        assertEquals("2024-03-01", usd.getString("bizdate"));
        // Bill 2 has both isfx and isfxpricetaxtotal on, so it is refused with a log line and not
        // imported.
        assertEquals("微调金额与微调应收金额开关不可同时打开，请修改后重新导入。", imported.getJSONObject(2).getJSONArray("log").getString(0));
    }

    /** F2 by receivable: a PERUNIT row's discount is quantity x unit discount (1.5 x 0.05 = 0.08), not 0.07 from the derived price. */
    @Test
    public void importByReceivableTakesAPerUnitDiscountOfQuantityTimesUnitDiscount() throws Exception {
        // The row is read by receivable, so its discount is 1.5 x 0.05 = 0.075, rounded to 0.08.
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(1);
        bill.put("ispricetotal", true);
        bill.put("entry", HostScenario.parse("{'e': [{'e_material': {'number': 'M-001'}, 'e_quantity': 1.5, 'e_recamount': 143.00,"
            + " 'e_taxrate': 13.00, 'e_discountmode': 'PERUNIT', 'e_discountrate': 0.05}]}").get("e"));
        JSONObject row = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(new BigDecimal("0.08"), row.getBigDecimal("e_discountamount"));
    }

    /** F2: a TOTAL row of an untaxed bill takes the unit discount net of tax (226.00 / 5 / 1.13 = 40); the bill is unsettled in full. */
    @Test
    public void importGivesATotalDiscountRowItsUnitDiscountNetOfTax() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        JSONObject row = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0).getJSONArray("entry").getJSONObject(1);
        row.fluentPut("e_discountmode", "TOTAL").fluentPut("e_discountamount", 226.00).remove("e_discountrate");
        JSONObject cny = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(0).getJSONObject("bill");
        assertEquals(0, new BigDecimal("40").compareTo(cny.getJSONArray("entry").getJSONObject(1).getBigDecimal("e_discountrate")));
        // Nothing is settled on an imported bill, so the whole receivable stays unsettled.
        assertEquals(new BigDecimal("14577.00"), cny.getBigDecimal("unsettleamount"));
    }

    @Test
    public void importKeepsTheBillsOwnPlanRows() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        // The given plan adds up to 800.00 + 1008.00 = 1808.00, the bill's 12836.80 / 7.1. Row 1
        // converts to 1008.00 x 7.1 = 7156.80.
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(1).put("planentity", HostScenario.parse(
            "{'p': [{'planduedate': '2024-04-01', 'planpricetax': 800.00}, {'planduedate': '2024-05-01', 'planpricetax': 1008.00}]}").get("p"));
        JSONObject usd = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1).getJSONObject("bill");
        JSONArray plan = usd.getJSONArray("planentity");
        assertEquals(2, plan.size());
        assertEquals(new BigDecimal("1008.00"), plan.getJSONObject(1).getBigDecimal("planpricetax"));
        assertEquals(new BigDecimal("7156.80"), plan.getJSONObject(1).getBigDecimal("planpricetaxloc"));
    }

    /** F2 override import: a bill whose billno is stored is updated (org and currency kept, the imported rows recomputed). */
    @Test
    public void overrideImportUpdatesTheStoredBill() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        scenario.getJSONObject("import").put("option", HostScenario.parse("{'importtype': 'overridenew'}"));
        // This fourth bill carries the billno of the first imported bill. With overridenew it
        // updates that bill, so the ids match and 2 x 150.00 x 1.13 = 339.00 replaces the old
        // rows.
        scenario.getJSONObject("import").getJSONArray("bills").add(HostScenario.parse("{'billno': 'AR-IMP-001', 'bizdate': '2024-03-20',"
            + " 'entry': [{'e_material': {'number': 'M-002'}, 'e_quantity': 2, 'e_unitprice': 150.00, 'e_taxrate': 13.00}]}"));
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        JSONObject updated = imported.getJSONObject(3).getJSONObject("bill");
        assertEquals(imported.getJSONObject(0).getJSONObject("bill").get("id"), updated.get("id"));
        assertEquals("HD01", updated.getJSONObject("org").getString("number"));
        assertEquals(new BigDecimal("339.00"), updated.getBigDecimal("recamount"));
        // The imported rows replace the stored ones instead of being appended to them.
        assertEquals(1, updated.getJSONArray("entry").size());
    }

    /** F2 override import of a USD adjustment bill (arfin_borrowar_BT_S from an ar_finarbill): the row's local unsettled amount is its local total. */
    @Test
    public void overrideImportOfAnAdjustmentBillUnsettlesTheRowsLocalTotal() throws Exception {
        // AR-ADJ-001 is stored in currency 2, the import fixture's 7.1-rated one. Its imported row
        // of 100.00 + 13.00 = 113.00 gives 113.00 x 7.1 = 802.30 local unsettled.
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bos_billtype").add(HostScenario.parse("{'id': 12, 'number': 'arfin_borrowar_BT_S'}"));
        data.put("ar_finarbill", HostScenario.parse("{'b': [{'id': 9100, 'billno': 'AR-ADJ-001', 'org': {'_entity': 'bos_org', 'id': 100},"
            + " 'billtype': {'_entity': 'bos_billtype', 'id': 12}, 'currency': {'_entity': 'bd_currency', 'id': 2}, 'bizdate': '2024-03-08',"
            + " 'sourcebilltype': 'ar_finarbill', 'sourcebillid': '9001'}]}").get("b"));
        scenario.getJSONObject("import").put("option", HostScenario.parse("{'importtype': 'override'}"));
        scenario.getJSONObject("import").put("bills", HostScenario.parse("{'b': [{'billno': 'AR-ADJ-001', 'entry': [{'e_material': {'number': 'M-001'},"
            + " 'e_quantity': 1, 'e_unitprice': 100.00, 'e_taxrate': 13.00, 'e_amount': 100.00, 'e_tax': 13.00}]}]}").get("b"));
        JSONObject row = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(0).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(new BigDecimal("802.30"), row.getBigDecimal("e_unsettlelocalamt"));
    }

    /** F2 rule: a bill imported without bizdate takes the field's default, today (its rate and bookdate follow). */
    @Test
    public void importWithoutBizdateIsDatedToday() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(1).remove("bizdate");
        JSONObject usd = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1).getJSONObject("bill");
        // The expected date is computed when the test runs, so the assertion follows the clock.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), usd.getString("bookdate"));
        // The local total is unchanged, so the 7.1 rate applies on the default date too.
        assertEquals(new BigDecimal("12836.80"), usd.getBigDecimal("reclocalamt"));
    }

    /** F2: an opening bill's bookdate lies before the start date (as the opening form's range has it): not refused. */
    @Test
    public void importTakesAnOpeningBillBookedBeforeTheStartDate() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0).putAll(HostScenario.parse("{'isperiod': true, 'bizdate': '2023-12-20'}"));
        JSONObject opening = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(0);
        // An empty log means the opening bill dated before the start date raised no error.
        assertEquals("[]", opening.getJSONArray("log").toString());
        assertEquals("2023-12-20", opening.getJSONObject("bill").getString("bookdate"));
    }

    @Test
    public void openingBillTakesDefaultsAndFinishedOrgIsRefused() throws Exception {
        JSONObject opening = HostScenario.run(HostScenario.file("finarbill-opening.json")), bill = opening.getJSONObject("bill");
        assertEquals("2023-12-31", opening.getJSONObject("view").getJSONObject("controls").getJSONObject("bizdate").getString("maxDate"));
        assertTrue(bill.getBooleanValue("isperiod"));
        assertEquals("2023-12-31", bill.getString("bizdate"));
        assertEquals(1L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals(1L, bill.getJSONObject("settlementtype").getLongValue("id"));
        assertEquals(new BigDecimal("1500.00"), bill.getJSONArray("planentity").getJSONObject(0).getBigDecimal("planpricetax"));
        JSONObject closed = HostScenario.run(HostScenario.file("finarbill-opening-closed.json"));
        assertEquals("组织“华东销售公司”初始化已完成，无法新增期初单据。", notification(closed, 0));
        // The bill of an org whose initialisation is finished keeps the fixture's bizdate; no
        // opening date is set on it.
        assertEquals("2024-03-05", closed.getJSONObject("bill").getString("bizdate"));
    }

    /** F3: on the opening form FinArBillEdit's bookdate range ends the day before the start date (no minimum of the start date). */
    @Test
    public void openingBillsBookdateRangeEndsBeforeTheStartDate() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-opening.json");
        scenario.getJSONObject("form").getJSONArray("plugins").add("kd.fi.ar.formplugin.FinArBillEdit");
        JSONObject bookdate = HostScenario.run(scenario).getJSONObject("view").getJSONObject("controls").getJSONObject("bookdate");
        // An exact match of the whole JSON proves that no minDate key is set.
        assertEquals("{\"maxDate\":\"2023-12-31\"}", bookdate.toJSONString());
    }

    @Test
    public void pickedReceiptsFillPreEntryAndWrongSignIsRefused() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("finarbill-preentry.json"));
        assertEquals("请先选择预收信息的单据类型。", notification(result, 0));
        JSONArray rows = result.getJSONObject("bill").getJSONArray("preentry");
        assertEquals("SK-2024-015", rows.getJSONObject(1).getString("y_billno"));
        assertEquals(new BigDecimal("700.00"), rows.getJSONObject(1).getBigDecimal("y_unsettleamt"));
        assertEquals(new BigDecimal("400.00"), rows.getJSONObject(1).getBigDecimal("y_settleamt"));
        assertEquals(new BigDecimal("600.00"), rows.getJSONObject(0).getBigDecimal("y_settleamt"));
        assertEquals("输入的本次结算金额方向不能改变。", result.getJSONObject("view").getJSONArray("messages").getString(0));
        // ismergerows is true when not in entry mode, so picked entries are merged per receipt.
        assertEquals(true, result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getJSONObject("params").get("ismergerows"));
    }

    /** F4 in entry mode (ispreentry): each picked receipt entry fills its own pre-entry row. */
    @Test
    public void pickedReceiptEntriesFillPreEntryRowsInEntryMode() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-preentry.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("ispreentry", true);
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'y_billtype', 'row': 0, 'value': 'cas_recbill'}, {'button': 'y_billno'},"
            + " {'closed': 'recOrPayBill', 'selected': [{'id': 8022}, {'id': 8011}]}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        // In entry mode rows are not merged: each picked entry gets its own row.
        assertEquals(false, result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getJSONObject("params").get("ismergerows"));
        JSONArray rows = result.getJSONObject("bill").getJSONArray("preentry");
        // Rows follow the selection order (8022 before 8011), not the ids.
        assertEquals(8022L, rows.getJSONObject(0).getLongValue("y_billentryid"));
        assertEquals("SK-2024-015", rows.getJSONObject(0).getString("y_billno"));
        assertEquals(new BigDecimal("400.00"), rows.getJSONObject(0).getBigDecimal("y_settleamt"));
        assertEquals(new BigDecimal("600.00"), rows.getJSONObject(1).getBigDecimal("y_settleamt"));
    }

    /** In entry mode a settle amount of the wrong sign is reset to that entry's unsettled amount (8022: 400), not its bill's (700). */
    @Test
    public void wrongSignSettleAmountInEntryModeIsResetToTheEntrysUnsettledAmount() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-preentry.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("ispreentry", true);
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'y_billtype', 'row': 0, 'value': 'cas_recbill'}, {'button': 'y_billno'},"
            + " {'closed': 'recOrPayBill', 'selected': [{'id': 8022}]}, {'set': 'y_settleamt', 'row': 0, 'value': -100.00}]}").getJSONArray("s"));
        JSONObject row = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("preentry").getJSONObject(0);
        // The -100.00 has the opposite sign to the entry's unsettled 400.00, so it is reset.
        assertEquals(new BigDecimal("400.00"), row.getBigDecimal("y_settleamt"));
    }

    /** F4 with an ar_receivedbill: its rows' amounts add up; the settle amount is what the bill less its premium leaves (1000 - 300). */
    @Test
    public void pickedReceivedBillFillsPreEntryUpToTheAmountLessPremium() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-preentry.json");
        scenario.getJSONObject("data").put("ar_receivedbill", HostScenario.parse("{'r': [{'id': 901, 'billno': 'YS-001', 'billstatus': 'C',"
            + " 'org': {'_entity': 'bos_org', 'id': 100}, 'currency': {'_entity': 'bd_currency', 'id': 1}, 'asstacttype': 'bd_customer',"
            + " 'asstact': {'_entity': 'bd_customer', 'id': 501}, 'rectype': {'_entity': 'bd_receivingtype', 'id': 1}, 'recamount': 900.00,"
            + " 'entry': [{'e_amount': 500.00, 'e_unsettledamt': 500.00}, {'e_amount': 400.00, 'e_unsettledamt': 300.00}]}]}").getJSONArray("r"));
        scenario.getJSONObject("form").getJSONObject("bill").put("premiumamt", 300.00);
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'y_billtype', 'row': 0, 'value': 'ar_receivedbill'}, {'button': 'y_billno'},"
            + " {'closed': 'recOrPayBill', 'selected': [{'id': 901}]}]}").getJSONArray("s"));
        JSONObject row = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("preentry").getJSONObject(0);
        // y_amount is the sum 500.00 + 400.00, and y_unsettleamt is the sum of the unsettled
        // 500.00 + 300.00. The settle amount 700.00 stays below 800.00 because the bill side is
        // the smaller one.
        assertEquals(new BigDecimal("900.00"), row.getBigDecimal("y_amount"));
        assertEquals(new BigDecimal("800.00"), row.getBigDecimal("y_unsettleamt"));
        assertEquals(new BigDecimal("700.00"), row.getBigDecimal("y_settleamt"));
    }

    @Test
    public void premiumAmountAndRateFollowEachOtherAndTheAmount() throws Exception {
        JSONObject bill = HostScenario.run(HostScenario.file("finarbill-premium.json")).getJSONObject("bill");
        assertEquals(new BigDecimal("4.80"), bill.getBigDecimal("premiumrate"));
        assertEquals(new BigDecimal("60.00"), bill.getBigDecimal("premiumamt"));
        assertEquals(new BigDecimal("2.00"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_quantity"));
        JSONObject scenario = HostScenario.file("finarbill-premium.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'premiumrate', 'value': 10.00}]}").getJSONArray("s"));
        // A premium driven by the rate comes back at scale 4, hence 120.0000.
        assertEquals(new BigDecimal("120.0000"), HostScenario.run(scenario).getJSONObject("bill").getBigDecimal("premiumamt"));
        scenario.getJSONArray("steps").add(HostScenario.parse("{'set': 'recamount', 'value': 0.00}"));
        JSONObject zero = HostScenario.run(scenario).getJSONObject("bill");
        // signum is used because the scale of a zeroed premium is not fixed.
        assertEquals(0, zero.getBigDecimal("premiumamt").signum());
        assertEquals(0, zero.getBigDecimal("premiumrate").signum());
    }

    @Test
    public void premiumAmountThenRateAfterAPriceChangeEachRecomputeTheOther() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-premium.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // Index 2 overwrites the fixture's third step rather than appending one. The second run
        // also reuses this same steps array, now with one more step.
        steps.set(2, HostScenario.parse("{'set': 'e_unitprice', 'row': 1, 'value': 200.00}"));
        steps.add(HostScenario.parse("{'set': 'premiumamt', 'value': 54.00}"));
        // Row 1's price is now 200.00 and the base works out to 1200.00, so 54.00 / 1200.00 =
        // 4.50% and 2.50% of 1200.00 = 30.00.
        assertEquals(new BigDecimal("4.50"), HostScenario.run(scenario).getJSONObject("bill").getBigDecimal("premiumrate"));
        steps.add(HostScenario.parse("{'set': 'premiumrate', 'value': 2.50}"));
        assertEquals(0, new BigDecimal("30.00").compareTo(HostScenario.run(scenario).getJSONObject("bill").getBigDecimal("premiumamt")));
    }

    /** splitplanrow begins init and never ends it: the next request starts out of init, so an edit still recomputes. */
    @Test
    public void editAfterSplitPlanRowStillRecomputes() throws Exception {
        JSONObject bill = newBillRowsThen("[{'selectRows': 'planentity', 'rows': [0]}, {'click': 'splitplanrow'}, {'set': 'e_quantity', 'row': 0, 'value': 5.0}]");
        assertEquals(new BigDecimal("660.39"), bill.getBigDecimal("recamount"));
    }

    /** A rate given while the bill is 0 sets the premium once an amount comes; an entered premium amount is kept, only the rate follows. */
    @Test
    public void premiumRateGivenOnAZeroBillFollowsTheAmountAndAnEnteredPremiumIsKept() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-premium.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'e_unitprice', 'row': 0, 'value': 0.00}, {'set': 'e_unitprice', 'row': 1, 'value': 0.00},"
            + " {'set': 'premiumrate', 'value': 5.00}, {'set': 'e_unitprice', 'row': 0, 'value': 500.00}]}").getJSONArray("s"));
        // 5.00% of the later 1000.00 base is 50.00. The kept 33.33 gives 33.33 / 1000.00 = 3.33%
        // back.
        assertEquals(0, new BigDecimal("50.00").compareTo(HostScenario.run(scenario).getJSONObject("bill").getBigDecimal("premiumamt")));
        scenario.getJSONArray("steps").add(HostScenario.parse("{'set': 'premiumamt', 'value': 33.33}"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(new BigDecimal("33.33"), bill.getBigDecimal("premiumamt"));
        assertEquals(new BigDecimal("3.33"), bill.getBigDecimal("premiumrate"));
    }

    @Test
    public void copiedRowGoesAfterItAndIntoTheHeader() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-premium.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'selectRows': 'entry', 'rows': [1]}, {'operation': 'copyentryrow'},"
            + " {'deleteRow': 'entry', 'rows': [0]}]}").getJSONArray("s"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(2, bill.getJSONArray("entry").size());
        // The copy is inserted right after row 1. Once row 0 is deleted it sits at index 1, and
        // the header sums only the two rows left.
        assertEquals(new BigDecimal("200.00"), bill.getJSONArray("entry").getJSONObject(1).getBigDecimal("e_unitprice"));
        assertEquals(new BigDecimal("400.00"), bill.getBigDecimal("recamount"));
    }

    /** A row click after selecting two rows leaves the clicked row the selection: copyentryrow copies it. */
    @Test
    public void rowClickedAfterASelectionIsTheOneCopied() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-premium.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'selectRows': 'entry', 'rows': [0, 1]}, {'rowClick': 'entry', 'row': 1},"
            + " {'operation': 'copyentryrow'}]}").getJSONArray("s"));
        JSONArray rows = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry");
        assertEquals(3, rows.size());
        // The clicked row 1 is copied and the copy is placed at the end, at index 2.
        assertEquals(new BigDecimal("200.00"), rows.getJSONObject(2).getBigDecimal("e_unitprice"));
    }

    /** A cell edited on the entry's current row (a row newentry added) is posted back with that row, so its discount check runs. */
    @Test
    public void discountOverHundredOnTheCurrentRowIsRefused() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        // Steps without a row act on the current row, the one newentry added.
        scenario.put("steps", HostScenario.parse("{'s': [{'operation': 'newentry'}, {'set': 'e_quantity', 'value': 2.00}, {'set': 'e_unitprice', 'value': 10.00},"
            + " {'set': 'e_discountmode', 'value': 'PERCENT'}, {'set': 'e_discountrate', 'value': 150.00}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject row = result.getJSONObject("bill").getJSONArray("entry").getJSONObject(2);
        assertEquals("请录入不超过100的数字。", result.getJSONObject("view").getJSONArray("messages").getString(0));
        // The rate of 150 is refused, so row 2 keeps 2 x 10.00 = 20.00 undiscounted.
        assertEquals(new BigDecimal("20.00"), row.getBigDecimal("e_recamount"));
    }

    /** Rows added by newentry/newplanentry get afterAddRow (customers, due date, settlement type); MTO locks of a new bill. */
    @Test
    public void addedRowsTakeTheirDefaultsAndAnInvoiceSourcedNewBillLocksMto() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("sourcebilltype", "ar_invoice");
        JSONArray steps = scenario.getJSONArray("steps");
        // The last fixture step is replaced with newentry, so row 2 is added by the operation.
        steps.set(steps.size() - 1, HostScenario.parse("{'operation': 'newentry'}"));
        steps.add(HostScenario.parse("{'operation': 'newplanentry'}"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(501L, bill.getJSONArray("entry").getJSONObject(2).getJSONObject("e_invoicecustomerid").getLongValue("id"));
        JSONObject plan = bill.getJSONArray("planentity").getJSONObject(2);
        // The added plan row takes the bill's due date and its settlement type.
        assertEquals("2024-05-09", plan.getString("planduedate"));
        assertEquals(1L, plan.getJSONObject("plansettletype").getLongValue("id"));
        // An ar_invoice-sourced new bill has configuredcode#1 disabled.
        assertEquals(Boolean.FALSE, result.getJSONObject("view").getJSONObject("enabled").getBoolean("configuredcode#1"));
    }

    @Test
    public void foreignFineTuningWithinToleranceIsTakenBeyondItRefused() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        // Both parameters are keyed by org id 100: ar_022 switches fine-tuning on, and
        // ar022_condition is the tolerance.
        scenario.put("parameters", HostScenario.parse("{'100': {'ar_022': true, 'ar022_condition': 0.50}}"));
        JSONArray steps = scenario.getJSONArray("steps");
        steps.remove(steps.size() - 1);
        steps.remove(steps.size() - 1);
        steps.add(HostScenario.parse("{'set': 'isfx', 'value': true}"));
        steps.add(HostScenario.parse("{'set': 'e_tax', 'row': 0, 'value': 131.00}"));
        steps.add(HostScenario.parse("{'set': 'e_recamount', 'row': 1, 'value': 95.50}"));
        JSONObject result = HostScenario.run(scenario);
        JSONArray rows = result.getJSONObject("bill").getJSONArray("entry");
        // The tax typed as 131.00 is 1.00 away from the computed 130.00, beyond the 0.50
        // tolerance, so it falls back and a notification is raised.
        assertEquals(new BigDecimal("130.00"), rows.getJSONObject(0).getBigDecimal("e_tax"));
        assertTrue(notification(result, 0).contains("调整金额超出微调容差范围"));
        // Row 1's receivable moves from 95.39 to 95.50, which is 0.11 and within the 0.50
        // tolerance, so it is kept. Its amount is 95.50 less tax 5.40 = 90.10, and the header
        // becomes 1130.00 + 95.50 = 1225.50.
        assertEquals(new BigDecimal("90.10"), rows.getJSONObject(1).getBigDecimal("e_amount"));
        assertEquals(new BigDecimal("1225.50"), result.getJSONObject("bill").getBigDecimal("recamount"));
    }

    /** A fine-tuned row within the tolerance parameter (written as a whole number, held as a decimal) keeps its amount and tax. */
    @Test
    public void importKeepsAFineTunedRowWithinTheTolerance() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        // The tolerance is given as the integer 1. The row's 99.98 / 13.01 lie 0.01 from the
        // computed 3 x 33.33 = 99.99 and 13.00, so both are kept.
        scenario.put("parameters", HostScenario.parse("{'*': {'ar_022': true, 'ar022_condition': 1}}"));
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(2);
        bill.remove("isfxpricetaxtotal");
        bill.put("entry", HostScenario.parse("{'e': [{'e_material': {'number': 'M-001'}, 'e_quantity': 3, 'e_unitprice': 33.33,"
            + " 'e_taxrate': 13.0, 'e_amount': 99.98, 'e_tax': 13.01}]}").get("e"));
        JSONObject row = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(2).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(new BigDecimal("99.98"), row.getBigDecimal("e_amount"));
        assertEquals(new BigDecimal("13.01"), row.getBigDecimal("e_tax"));
    }

    @Test
    public void importRefusesRowWithoutThePriceItsTaxModeNeeds() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-import.json");
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(2);
        bill.remove("isfx");
        // This run reuses the same bill object that the first run saw, with the changes below
        // added on top of it.
        bill.remove("isfxpricetaxtotal");
        bill.put("isincludetax", true);
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        assertEquals("“单据体”第1行，含税单价不能为空。", imported.getJSONObject(2).getJSONArray("log").getString(0));
        bill.put("ispricetotal", true);
        bill.getJSONArray("entry").getJSONObject(0).put("e_recamount", 113.00);
        bill.getJSONArray("entry").getJSONObject(0).put("e_taxrate", 13.00);
        JSONObject byTotal = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(2).getJSONObject("bill");
        // Read by total, 113.00 at 13% splits into 100.00 amount and 13.00 tax.
        assertEquals(new BigDecimal("100.00"), byTotal.getBigDecimal("amount"));
        assertEquals(new BigDecimal("13.00"), byTotal.getBigDecimal("tax"));
    }

    @Test
    public void deletingAPlanRowKeepsTheLastOne() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // The last two fixture steps are dropped, so the plan stays as the fixture split it.
        steps.subList(steps.size() - 2, steps.size()).clear();
        steps.add(HostScenario.parse("{'rowClick': 'planentity', 'row': 1}"));
        steps.add(HostScenario.parse("{'operation': 'deleteplanentry'}"));
        // The first delete removes plan row 1. The second would empty the plan, so it is cancelled
        // and row 0 stays.
        steps.add(HostScenario.parse("{'operation': 'deleteplanentry'}"));
        JSONObject result = HostScenario.run(scenario);
        JSONArray plan = result.getJSONObject("bill").getJSONArray("planentity");
        assertEquals(1, plan.size());
        assertEquals("2024-04-09", plan.getJSONObject(0).getString("planduedate"));
        JSONArray operations = result.getJSONObject("view").getJSONArray("operations");
        assertTrue(operations.getJSONObject(operations.size() - 1).getBooleanValue("cancelled"));
    }

    /** The README's new bill after its customer and two rows (its first nine steps), then the given steps: the bill. */
    private static JSONObject newBillRowsThen(String steps) throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        // The first nine fixture steps are copied into a new array, so the fixture must have at
        // least nine. Later fixture steps are dropped.
        JSONArray all = new JSONArray(scenario.getJSONArray("steps").subList(0, 9));
        all.addAll(HostScenario.parse("{'s': " + steps + "}").getJSONArray("s"));
        scenario.put("steps", all);
        return HostScenario.run(scenario).getJSONObject("bill");
    }

    /** finarbill-new.json with plans split by core bill: rows 1 and 2 priced and given core bills SO-001 and SO-002, the customer chosen, then the steps given. */
    private static JSONObject coreBillSplit(String steps) throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-new.json");
        // The settings flag turns on splitting the plan per core bill.
        scenario.put("settings", HostScenario.parse("{'ar.plansplit.corebill': 'true'}"));
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'e_unitprice', 'row': 0, 'value': 100.00}, {'set': 'e_unitprice', 'row': 1, 'value': 200.00},"
            + " {'set': 'e_corebillno', 'row': 0, 'value': 'SO-001'}, {'set': 'e_corebillno', 'row': 1, 'value': 'SO-002'},"
            + " {'set': 'asstact', 'value': {'_entity': 'bd_customer', 'id': 501}}, " + steps + "]}").getJSONArray("s"));
        return scenario;
    }

    @Test
    public void planSplitByCoreBillSplitsEachCoreBillsRowsAndRefusesANewPlanRow() throws Exception {
        // A new plan row is refused once the plan has been split by core bill.
        JSONObject scenario = coreBillSplit("{'operation': 'newplanentry'}");
        JSONObject result = HostScenario.run(scenario);
        JSONArray plan = result.getJSONObject("bill").getJSONArray("planentity");
        assertEquals(4, plan.size());
        assertEquals(new BigDecimal("30.00"), plan.getJSONObject(0).getBigDecimal("planpricetax"));
        // Each core bill's rows are split on their own: 30.00 is 30% of SO-001's 100.00, and
        // 140.00 is 70% of SO-002's 200.00.
        assertEquals(new BigDecimal("140.00"), plan.getJSONObject(3).getBigDecimal("planpricetax"));
        // Plan row 3 and entry row 1 share split dimension 2, which ties the plan row to its core
        // bill's row.
        assertEquals(2, plan.getJSONObject(3).getIntValue("p_splitdimensionid"));
        assertEquals(2, result.getJSONObject("bill").getJSONArray("entry").getJSONObject(1).getIntValue("e_splitdimensionid"));
        assertEquals("收款计划已按照核心单据号或拆分方案拆分，不允许增行。", notification(result, 0));
    }
    @Test
    public void aSplitPlanRowsRateIsOfItsCoreBillsAmount() throws Exception {
        // Plan rates are taken against the core bill's amount, not the bill's 300.00. So 40% of
        // 100.00 = 40.00 and 150.00 / 200.00 = 75.
        JSONObject scenario = coreBillSplit("{'set': 'p_recrate', 'row': 0, 'value': 40.00}, {'set': 'planpricetax', 'row': 3, 'value': 150.00}");
        JSONArray plan = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("planentity");
        assertEquals(new BigDecimal("40.00"), plan.getJSONObject(0).getBigDecimal("planpricetax"));
        assertEquals(0, new BigDecimal("75").compareTo(plan.getJSONObject(3).getBigDecimal("p_recrate")));
    }
}
