/*
 * Drives the manual verify form through scripted scenarios: each test loads a JSON scenario of
 * form, data and steps, changes its data or steps, runs it with HostScenario.run and checks the
 * returned bill, the view (notifications, messages, opened forms, controls, page cache) and the
 * saved entities. Tests on manual-verify-query.json check which customers and bill rows the form
 * lists. Tests built by run and unitRun on manual-verify.json select rows, click bar_verify and
 * check the records written and what is left on both sides. The asserted numbers lean on the
 * scenario data: a sales-out row of 10 and revenue rows of 6 and 4.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ManualVerifyTest {

    /**
     * Loads the verify scenario, appends the steps found under key s of the given text, then
     * removes the five steps at positions 3 to 7 of the joined list, keeping the first three. The
     * cut is counted on the joined list, so it falls only on the file's own steps when the file
     * holds at least eight; fewer than eight entries in all makes subList throw
     * IndexOutOfBoundsException. The scenario is returned unrun so callers can change its data,
     * settings, context or steps first.
     */
    private static JSONObject run(String steps) throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify.json");
        scenario.getJSONArray("steps").addAll(HostScenario.parse(steps).getJSONArray("s"));
        JSONArray all = scenario.getJSONArray("steps");
        all.subList(3, 8).clear();
        return scenario;
    }

    /**
     * Notifications are read in the order the view shows them, so index 0 is the first one raised
     * during the run.
     */
    private static String note(JSONObject result, int i) {
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(i).getString("message");
    }

    /**
     * Runs the file's own steps unchanged, so both notifications come from them: a zero quantity
     * is refused first, then a verify writes two records.
     */
    @Test
    public void zeroQuantityRefusedAndVerifyingWritesRecordsAndBothSides() throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify.json");
        scenario.getJSONObject("form").getJSONObject("bill").remove("verifyrelation"); // a new form starts on arsalout
        JSONObject result = HostScenario.run(scenario);
        assertEquals("输入的“本次核销数量”需大于0。", note(result, 0));
        assertEquals("本次核销完成，共生成2条核销记录。", note(result, 1));
        JSONObject saved = result.getJSONObject("saved");
        JSONArray records = saved.getJSONArray("ar_verifyrecord");
        assertEquals(2, records.size());
        // the record's fields as FinArRecfWriteDataCheck reads them (billtype, billentryid, verifyamount and the entry's e_ ones)
        assertEquals(0, new BigDecimal("120").compareTo(records.getJSONObject(0).getBigDecimal("verifyamount")));
        // Record order is fixed by the form: record 0 carries the sales-out bill type and 120,
        // record 1 an entry pointing at revenue bill SRQR-032, row 3201, at 80.
        assertEquals("im_saloutbill", records.getJSONObject(0).getString("billtype"));
        JSONObject asst = records.getJSONObject(1).getJSONArray("entry").getJSONObject(0);
        assertEquals("SRQR-032", asst.getString("e_billno"));
        assertEquals("ar_revcfmbill", asst.getString("e_billtype"));
        assertEquals(3201, asst.getIntValue("e_billentryid"));
        assertEquals(0, new BigDecimal("80").compareTo(asst.getBigDecimal("e_verifyamount")));
        JSONObject out = saved.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0);
        // Both sides end up used in full: the sales-out row has nothing left to verify and the
        // second revenue bill is marked verified.
        assertEquals(0, out.getBigDecimal("unverifyqty").signum());
        assertEquals("verified", saved.getJSONArray("ar_revcfmbill").getJSONObject(1).getString("verifystatus"));
        JSONObject current = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_verifyrecord", current.getString("billFormId"));
        // After the save the form opens the record list filtered to exactly the new ids, in save
        // order; the expected text follows the filter's string form "[(id in [a, b])]".
        assertEquals("[(id in [" + records.getJSONObject(0).get("id") + ", " + records.getJSONObject(1).get("id") + "])]", current.getString("filters"));
    }

    @Test
    public void customerTreeAndNodeClickListUnverifiedRowsOfThatCustomer() throws Exception {
        // The query scenario's own steps build the customer tree and click a node; the tree's root
        // holds the customers as its children.
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        // no material chosen: the empty material field asks for rows with a material, so a row without one is left out
        scenario.getJSONObject("data").getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").add(HostScenario.parse(
            "{'id': 2102, 'qty': 1.0, 'unverifyqty': 1.0, 'actualprice': 5.0, 'entrysettleorg': {'_entity': 'bos_org', 'id': 100}, 'ispresent': false, 'logisticsbill': false}"));
        JSONObject result = HostScenario.run(scenario);
        JSONArray customers = result.getJSONObject("view").getJSONObject("controls").getJSONObject("treeviewap")
            .getJSONArray("nodes").getJSONObject(0).getJSONArray("children");
        // Two customers appear, and the clicked one lists one sales-out row and one revenue row;
        // the added row without a material does not raise the sales-out count above one.
        assertEquals(2, customers.size());
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("XSCK-021", bill.getJSONArray("mainbill").getJSONObject(0).getString("main_billno"));
        assertEquals(1, bill.getJSONArray("mainbill").size());
        assertEquals(1, bill.getJSONArray("asstbill").size());
        assertEquals("SRQR-031", bill.getJSONArray("asstbill").getJSONObject(0).getString("asst_billno"));
        JSONObject other = HostScenario.file("manual-verify-query.json");
        // Setting the third step's id to 502 reruns the click for that customer: its sales-out
        // bill XSCK-022 is listed and no revenue bill is.
        other.getJSONArray("steps").getJSONObject(2).put("id", "502");
        bill = HostScenario.run(other).getJSONObject("bill");
        assertEquals("XSCK-022", bill.getJSONArray("mainbill").getJSONObject(0).getString("main_billno"));
        assertEquals(0, bill.getJSONArray("asstbill").size());
    }

    /** V4: only audited bills with rows left to verify are listed: a submitted revenue bill and a fully verified sales-out row are not. */
    @Test
    public void nodeClickLeavesOutUnauditedAndFullyVerifiedBills() throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        JSONObject data = scenario.getJSONObject("data");
        // Copies are made by serialising and parsing, so edits to them leave the originals as they
        // were; each copy takes fresh bill and entry ids so it is a separate bill, and the revenue
        // copy gets billstatus B.
        JSONObject rev = HostScenario.parse(data.getJSONArray("ar_revcfmbill").getJSONObject(0).toJSONString()).fluentPut("id", 33).fluentPut("billstatus", "B");
        rev.getJSONArray("entry").getJSONObject(0).put("id", 3301);
        JSONObject out = HostScenario.parse(data.getJSONArray("im_saloutbill").getJSONObject(0).toJSONString()).fluentPut("id", 23);
        // The sales-out copy keeps its status, but its row has unverifyqty 0 and so nothing left
        // to verify.
        out.getJSONArray("billentry").getJSONObject(0).fluentPut("id", 2301).put("unverifyqty", 0);
        data.getJSONArray("ar_revcfmbill").add(rev);
        data.getJSONArray("im_saloutbill").add(out);
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        // Counts stay at one per side, so neither copy is listed.
        assertEquals(1, bill.getJSONArray("mainbill").size());
        assertEquals(1, bill.getJSONArray("asstbill").size());
    }

    /** V4: bills of another currency or dated after the end date are not listed, on either side. */
    @Test
    public void nodeClickLeavesOutBillsOfAnotherCurrencyOrAfterTheEndDate() throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        JSONObject data = scenario.getJSONObject("data");
        // Added so the copies of the second pass can refer to a second currency, id 2.
        data.getJSONArray("bd_currency").add(HostScenario.parse("{'id': 2, 'number': 'USD'}"));
        // Two copies of each side: pass 0 moves the dates to 2024-04-01 (revenue bizdate,
        // sales-out biztime), pass 1 switches the currencies to id 2. Bill ids step by one and row
        // ids by 100: 33/3301 and 34/3401, 23/2301 and 24/2401.
        for (int i = 0; i < 2; i++) {
            JSONObject rev = HostScenario.parse(data.getJSONArray("ar_revcfmbill").getJSONObject(0).toJSONString()).fluentPut("id", 33 + i);
            rev.getJSONArray("entry").getJSONObject(0).put("id", 3301 + 100 * i);
            JSONObject out = HostScenario.parse(data.getJSONArray("im_saloutbill").getJSONObject(0).toJSONString()).fluentPut("id", 23 + i);
            out.getJSONArray("billentry").getJSONObject(0).put("id", 2301 + 100 * i);
            if (i == 0) {
                rev.put("bizdate", "2024-04-01");
                out.put("biztime", "2024-04-01");
            } else {
                rev.put("currency", HostScenario.parse("{'_entity': 'bd_currency', 'id': 2}"));
                out.put("settlecurrency", HostScenario.parse("{'_entity': 'bd_currency', 'id': 2}"));
            }
            data.getJSONArray("ar_revcfmbill").add(rev);
            data.getJSONArray("im_saloutbill").add(out);
        }
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(1, bill.getJSONArray("mainbill").size());
        assertEquals(1, bill.getJSONArray("asstbill").size());
    }

    /** A sales-out bill stored without its check boxes holds them off, as the platform stores them: it is listed. */
    @Test
    public void salesOutBillWithoutItsCheckBoxesIsListed() throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        JSONObject out = scenario.getJSONObject("data").getJSONArray("im_saloutbill").getJSONObject(0);
        // fluentRemove returns the row, so the second remove acts on the same row; with all three
        // flags gone the bill is still listed.
        out.remove("isvirtualbill");
        out.getJSONArray("billentry").getJSONObject(0).fluentRemove("ispresent").remove("logisticsbill");
        JSONArray main = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("mainbill");
        assertEquals("XSCK-021", main.getJSONObject(0).getString("main_billno"));
    }

    /** A revenue bill made, saved and audited on its form is unverified (no plug-in sets verifystatus): the query lists it. */
    @Test
    public void aRevenueBillSavedOnItsFormIsListedAsUnverified() throws Exception {
        JSONObject query = HostScenario.file("manual-verify-query.json");
        // A second scenario makes a revenue bill on its own form with the RevCfmBillEdit plug-in:
        // quantity 2 on row 0, then save, submit and audit.
        JSONObject edit = HostScenario.parse("{'form': {'formId': 'ar_revcfmbill', 'plugins': ['kd.fi.ar.formplugin.RevCfmBillEdit'],"
            + " 'bill': {'org': 100, 'asstact': 501, 'currency': 1, 'bizdate': '2024-03-15', 'entry': [{'e_material': 701}]}},"
            + " 'steps': [{'set': 'e_quantity', 'row': 0, 'value': 2.00}, {'operation': 'save'}, {'operation': 'submit'}, {'operation': 'audit'}]}");
        // The edit run gets the query's data object itself, so the currentdate set on the next
        // line is seen by both runs.
        edit.put("data", query.getJSONObject("data"));
        query.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).put("currentdate", "2024-03-01");
        // The saved bills join the query's revenue list; the listing shows the scenario's bill
        // first and the new one second, matched by billno.
        JSONArray saved = HostScenario.run(edit).getJSONObject("saved").getJSONArray("ar_revcfmbill");
        query.getJSONObject("data").getJSONArray("ar_revcfmbill").addAll(saved);
        JSONArray asst = HostScenario.run(query).getJSONObject("bill").getJSONArray("asstbill");
        assertEquals(2, asst.size());
        assertEquals(saved.getJSONObject(0).getString("billno"), asst.getJSONObject(1).getString("asst_billno"));
    }

    @Test
    public void salesOutRowsOfABillComeInMaterialOrder() throws Exception {
        // the query orders by billentry.material, which it does not select
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_material").add(HostScenario.parse("{'id': 702, 'masterid': 702, 'name': '螺母'}"));
        // A copy of the first row with id 2100 and material 702 is put ahead of it, so stored
        // order would list 2100 first; material order instead puts row 2101, material 701, before
        // it.
        JSONArray rows = data.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry");
        rows.add(0, HostScenario.parse(rows.getJSONObject(0).toJSONString()).fluentPut("id", 2100)
            .fluentPut("material", HostScenario.parse("{'_entity': 'bd_material', 'id': 702}")));
        JSONArray main = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("mainbill");
        assertEquals(2101, main.getJSONObject(0).getIntValue("main_entryid"));
        assertEquals(2100, main.getJSONObject(1).getIntValue("main_entryid"));
    }

    @Test
    public void coreBillNumberWithBracketsFindsItsRows() throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        JSONObject data = scenario.getJSONObject("data");
        // The same bracketed number goes into the sales-out row, the revenue row and the form's
        // core bill field; both sides must still match it as written.
        data.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0).put("mainbillnumber", "SO(1)");
        data.getJSONArray("ar_revcfmbill").getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("e_corebillno", "SO(1)");
        scenario.getJSONObject("form").getJSONObject("bill").put("corebillid", "SO(1)");
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("XSCK-021", bill.getJSONArray("mainbill").getJSONObject(0).getString("main_billno"));
        assertEquals("SRQR-031", bill.getJSONArray("asstbill").getJSONObject(0).getString("asst_billno"));
    }

    @Test
    public void salesOutRowTakesItsMaterialModelAndUnitRateThroughTheMaterialMaster() throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        JSONObject data = scenario.getJSONObject("data");
        // The material loses masterid and gains model number M8; the listed row still reports
        // material 701 and M8.
        data.getJSONArray("bd_material").getJSONObject(0).fluentRemove("masterid").put("modelnum", "M8");
        data.getJSONArray("bd_measureunits").add(HostScenario.parse("{'id': 802, 'name': '箱', 'precision': 0}"));
        // Unit 802 converts at 12 over 1 to the base unit, so the row's 10 in unit 802 gives 10 ×
        // 12 / 1 = 120 base units as main_curverifybaseqty.
        data.put("bd_multimeasureunit", HostScenario.parse("{'a': [{'id': 1, 'materialid': {'_entity': 'bd_material', 'id': 701},"
            + " 'measureunitid': {'_entity': 'bd_measureunits', 'id': 802}, 'converttype': '1', 'numerator': 12, 'denominator': 1}]}").getJSONArray("a"));
        data.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0)
            .put("unit", HostScenario.parse("{'_entity': 'bd_measureunits', 'id': 802}"));
        JSONObject row = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("mainbill").getJSONObject(0);
        assertEquals(701, row.getJSONObject("main_material").getIntValue("id"));
        assertEquals("M8", row.getString("main_modelnum"));
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("main_curverifybaseqty")));
    }

    @Test
    public void partialVerifySharesAmountsAndLeavesBillsPartlyVerified() throws Exception {
        // Sales-out row 0 is set to 7 and revenue row 1 to 1, so selecting the sales-out row and
        // both revenue rows balances as 7 = 6 + 1.
        JSONObject scenario = run("{'s': [{'set': 'main_curverifyqty', 'value': 7, 'row': 0},"
            + " {'set': 'asst_curverifyqty', 'value': 1, 'row': 1}, {'selectRows': 'mainbill', 'rows': [0]},"
            + " {'selectRows': 'asstbill', 'rows': [0, 1]}, {'click': 'bar_verify'}]}");
        // The second revenue bill's header unverifyamt is set to its entry's 80 so the deduction
        // can be seen on both.
        scenario.getJSONObject("data").getJSONArray("ar_revcfmbill").getJSONObject(1).put("unverifyamt", new BigDecimal("80.00"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject saved = result.getJSONObject("saved");
        assertEquals(2, saved.getJSONArray("ar_verifyrecord").size());
        // Revenue row 1 gives up 1 of its 4 units: 80 × 1/4 = 20.00, leaving 60 on the entry and
        // the header, and the sales-out row keeps 10 − 7 = 3. assertEquals on BigDecimal also
        // compares scale, so 20.00 is checked at two decimals.
        assertEquals(new BigDecimal("20.00"), saved.getJSONArray("ar_verifyrecord").getJSONObject(1).getBigDecimal("verifyamount"));
        JSONObject out = saved.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0);
        assertEquals(0, new BigDecimal("3").compareTo(out.getBigDecimal("unverifyqty")));
        JSONObject rev = saved.getJSONArray("ar_revcfmbill").getJSONObject(1);
        assertEquals("partverify", rev.getString("verifystatus"));
        assertEquals(0, new BigDecimal("60").compareTo(rev.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_unverifyamt")));
        assertEquals(0, new BigDecimal("60").compareTo(rev.getBigDecimal("unverifyamt"))); // the header that the accrual reads follows
        assertEquals(0, new BigDecimal("3").compareTo(rev.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_unverifybaseqty"))); // 4 less 1, at rate 1
    }

    /** V3: a quantity edited on one of the selected rows leaves the result the sum of the selection: 6 + 3 against 9 verifies. */
    @Test
    public void editedQuantityOfASelectedRowKeepsTheSelectionsSum() throws Exception {
        // The second revenue row is changed only after the rows are selected; the verify still
        // sums the selection as edited, 6 + 3 = 9, and writes two records.
        JSONObject saved = HostScenario.run(run("{'s': [{'set': 'main_curverifyqty', 'value': 9, 'row': 0}, {'selectRows': 'mainbill', 'rows': [0]},"
            + " {'selectRows': 'asstbill', 'rows': [0, 1]}, {'set': 'asst_curverifyqty', 'value': 3, 'row': 1}, {'click': 'bar_verify'}]}")).getJSONObject("saved");
        assertEquals(2, saved.getJSONArray("ar_verifyrecord").size());
    }

    /** V3: a revenue row of 100 in a currency without decimals, verified against sales-out rows of 1 and 2, shares its amount at that precision: 33 and 67. */
    @Test
    public void aSplitAmountIsRoundedAtItsCurrencysPrecision() throws Exception {
        JSONObject scenario = run("{'s': [{'selectRows': 'mainbill', 'rows': [0, 1]}, {'selectRows': 'asstbill', 'rows': [0]}, {'click': 'bar_verify'}]}");
        JSONObject data = scenario.getJSONObject("data");
        // amtprecision 0 gives the currency no decimals. The sales-out rows are set to 1 and 2
        // units, the second bill moved to customer 501 with core bill SO-001 so both can be
        // selected together, and one revenue bill remains with 3 units at 100.
        data.getJSONArray("bd_currency").getJSONObject(0).put("amtprecision", 0);
        JSONArray outs = data.getJSONArray("im_saloutbill");
        outs.getJSONObject(0).getJSONArray("billentry").getJSONObject(0).fluentPut("qty", 1).put("unverifyqty", 1);
        outs.getJSONObject(1).put("customer", HostScenario.parse("{'_entity': 'bd_customer', 'id': 501}"));
        outs.getJSONObject(1).getJSONArray("billentry").getJSONObject(0).fluentPut("qty", 2).fluentPut("unverifyqty", 2).put("mainbillnumber", "SO-001");
        // fluentRemove(1) drops the second revenue bill and returns the array, so getJSONObject(0)
        // edits the one that remains.
        JSONObject rev = data.getJSONArray("ar_revcfmbill").fluentRemove(1).getJSONObject(0).fluentPut("unverifyamt", 100);
        rev.getJSONArray("entry").getJSONObject(0).fluentPut("e_unverifyqty", 3).put("e_unverifyamt", 100);
        JSONArray records = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_verifyrecord");
        // The shares are 100 × 1/3 = 33.33, rounded to 33, and 100 × 2/3 = 66.67, rounded to 67,
        // together 100. The first check uses equals, which also compares scale, so 33 must come
        // back with no decimals.
        assertEquals(new BigDecimal("33"), records.getJSONObject(0).getJSONArray("entry").getJSONObject(0).getBigDecimal("e_verifyamount"));
        assertEquals(0, new BigDecimal("67").compareTo(records.getJSONObject(1).getJSONArray("entry").getJSONObject(0).getBigDecimal("e_verifyamount")));
    }

    /** Sales-out rows in a selling unit (bd_multimeasureunit of material 701), verified against both revenue rows or the first. */
    private static JSONObject unitRun(String unit, Object qty, String conv, String steps) throws Exception {
        // Builds a verify run with the sales-out row in unit 802 of the given name at precision 2,
        // converted to the base unit by conv; qty becomes both the row's quantity and its
        // unverified quantity. steps goes before the row selection and must end with a comma and
        // space to keep the JSON valid. Returns the saved entities.
        JSONObject scenario = run("{'s': [" + steps + "{'selectRows': 'mainbill', 'rows': [0]}, {'click': 'bar_verify'}]}");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_measureunits").add(HostScenario.parse("{'id': 802, 'name': '" + unit + "', 'precision': 2}"));
        data.put("bd_multimeasureunit", HostScenario.parse("{'a': [{'id': 1, 'materialid': {'_entity': 'bd_material', 'id': 701},"
            + " 'measureunitid': {'_entity': 'bd_measureunits', 'id': 802}, 'converttype': '1', " + conv + "}]}").getJSONArray("a"));
        JSONObject row = data.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0);
        row.fluentPut("qty", qty).fluentPut("unverifyqty", qty).put("unit", HostScenario.parse("{'_entity': 'bd_measureunits', 'id': 802}"));
        return HostScenario.run(scenario).getJSONObject("saved");
    }

    /** V3: a box of 10 verified against 6 and 4 pieces gives records of 0.6 and 0.4 box (at the unit's precision, not the stored 1's). */
    @Test
    public void aBoxSplitOverTwoRowsGivesEachRecordItsShareOfTheBox() throws Exception {
        // One box of 10 pieces against revenue rows of 6 and 4 pieces: the first record gets 6 /
        // 10 = 0.6 box.
        JSONObject saved = unitRun("箱", 1, "'numerator': 10, 'denominator': 1", "{'selectRows': 'asstbill', 'rows': [0, 1]}, ");
        assertEquals(0, new BigDecimal("0.6").compareTo(saved.getJSONArray("ar_verifyrecord").getJSONObject(0).getBigDecimal("verifyqty")));
    }

    /** V3: 10 bags of 1/3 piece (3.33 base at precision 2, as the card compares) against 3.33 pieces verify the bags in full: 200.00. */
    @Test
    public void rowsEqualAtTheBaseUnitsPrecisionVerifyInFull() throws Exception {
        // Ten bags at 1/3 piece give 10 / 3 = 3.333…, which is 3.33 at precision 2; setting
        // revenue row 0 to 3.33 makes the sides equal, so the sales-out row is used in full.
        JSONObject saved = unitRun("袋", 10, "'numerator': 1, 'denominator': 3",
            "{'set': 'asst_curverifyqty', 'value': 3.33, 'row': 0}, {'selectRows': 'asstbill', 'rows': [0]}, ");
        JSONObject out = saved.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0);
        assertEquals(0, out.getBigDecimal("unverifyqty").signum());
        assertEquals(0, new BigDecimal("200").compareTo(out.getBigDecimal("verifiedamt")));
    }

    /** The queried rows' assistant attribute (an id from the query) is base data on the form, as the row click reads it. */
    @Test
    public void rowsWithAnAssistantAttributeMatchOnIt() throws Exception {
        // No verify click: selecting rows fills the result entry, which is what gets checked.
        JSONObject scenario = run("{'s': [{'selectRows': 'mainbill', 'rows': [0]}, {'selectRows': 'asstbill', 'rows': [0, 1]}]}");
        JSONObject data = scenario.getJSONObject("data");
        // Aux property 901 is added as data so the sales-out row and both revenue rows can point
        // at it.
        data.put("bd_flexauxprop", HostScenario.parse("{'a': [{'id': 901, 'name': '红色'}]}").getJSONArray("a"));
        JSONObject aux = HostScenario.parse("{'_entity': 'bd_flexauxprop', 'id': 901}");
        data.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0).put("auxpty", aux);
        for (int i = 0; i < 2; i++) {
            data.getJSONArray("ar_revcfmbill").getJSONObject(i).getJSONArray("entry").getJSONObject(0).put("e_assistantattr", aux);
        }
        JSONObject result = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entryentity").getJSONObject(0);
        // The key joins material 701 and aux property 901 as 701901; the revenue sum is 6 + 4 =
        // 10.
        assertEquals("701901", result.getString("result_materialpk"));
        assertEquals(0, new BigDecimal("10").compareTo(result.getBigDecimal("result_asstsumqty")));
    }

    @Test
    public void quantityChecksAndUnequalSidesStopTheVerify() throws Exception {
        // Eleven exceeds the sales-out row's 10 and is refused, so the row falls back to 10.00.
        // The verify of 10 against revenue row 0 of 6 then stops with a message naming the
        // material, and nothing is saved.
        JSONObject result = HostScenario.run(run("{'s': [{'set': 'main_curverifyqty', 'value': 11, 'row': 0},"
            + " {'selectRows': 'mainbill', 'rows': [0]}, {'selectRows': 'asstbill', 'rows': [0]}, {'click': 'bar_verify'}]}"));
        assertEquals("输入的本次核销数量不能超过未核销数量。", note(result, 0));
        // assertEquals on BigDecimal compares scale as well, so the restored value must be exactly
        // 10.00.
        assertEquals(new BigDecimal("10.00"), result.getJSONObject("bill").getJSONArray("mainbill").getJSONObject(0).getBigDecimal("main_curverifyqty"));
        JSONObject message = result.getJSONObject("view").getJSONArray("messages").getJSONObject(0);
        assertTrue(message.getString("detail").contains("物料“螺栓”"));
        assertNull(result.get("saved"));
    }

    /** V3: an assistant row's quantity over its unverified quantity is refused and restored. */
    @Test
    public void assistantQuantityOverUnverifiedIsRefused() throws Exception {
        // Seven exceeds revenue row 0's 6, so the value reverts to 6.
        JSONObject result = HostScenario.run(run("{'s': [{'set': 'asst_curverifyqty', 'value': 7, 'row': 0}]}"));
        assertEquals("输入的本次核销数量不能超过未核销数量。", note(result, 0));
        assertEquals(0, new BigDecimal("6").compareTo(result.getJSONObject("bill").getJSONArray("asstbill").getJSONObject(0).getBigDecimal("asst_curverifyqty")));
    }

    @Test
    public void fullVerifyNeedsSingleRowsAndVerifyPlatformRefusesManualVerify() throws Exception {
        // A full verify with two revenue rows breaks the one-row-per-side rule.
        JSONObject scenario = run("{'s': [{'set': 'allverify', 'value': true}, {'selectRows': 'mainbill', 'rows': [0]},"
            + " {'selectRows': 'asstbill', 'rows': [0, 1]}, {'click': 'bar_verify'}]}");
        assertEquals("完全核销时主方和辅方请选择单条执行。", note(HostScenario.run(scenario), 0));
        // The same scenario with the verify platform on for org 100: the platform message is the
        // first notification although the selection still breaks the single-row rule, so that
        // check comes first and stops the save.
        scenario.put("parameters", HostScenario.parse("{'100': {'ar_verifyplatform': true}}"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("已启用核销平台，请前往核销平台进行核销。", note(result, 0));
        assertNull(result.get("saved"));
    }

    @Test
    public void fullVerifyVerifiesBothChosenRowsInFull() throws Exception {
        // A full verify of one row per side writes 10 for the sales-out side and 6 for the revenue
        // entry, and leaves both used in full although the quantities differ.
        JSONObject saved = HostScenario.run(run("{'s': [{'set': 'allverify', 'value': true}, {'selectRows': 'mainbill', 'rows': [0]},"
            + " {'selectRows': 'asstbill', 'rows': [0]}, {'click': 'bar_verify'}]}")).getJSONObject("saved");
        JSONObject record = saved.getJSONArray("ar_verifyrecord").getJSONObject(0);
        assertEquals(0, new BigDecimal("10").compareTo(record.getBigDecimal("verifyqty")));
        assertEquals(0, new BigDecimal("6").compareTo(record.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_verifyqty")));
        JSONObject out = saved.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0);
        assertEquals(0, out.getBigDecimal("unverifyqty").signum());
        assertEquals("verified", saved.getJSONArray("ar_revcfmbill").getJSONObject(0).getString("verifystatus"));
    }

    @Test
    public void queryOverTheEntryLimitIsRefused() throws Exception {
        // No steps are added; the entry limit is set to 1 and a second sales-out bill is added, so
        // the query finds more entries than allowed and the run returns an error text with the
        // entity in square brackets and the limit.
        JSONObject scenario = run("{'s': []}");
        scenario.put("settings", HostScenario.parse("{'queryEntryCount': '1'}"));
        JSONArray outs = scenario.getJSONObject("data").getJSONArray("im_saloutbill");
        // Only id and billno change on the clone, so it is the same bill content under a new
        // number.
        outs.add(outs.getJSONObject(0).clone().fluentPut("id", 23).fluentPut("billno", "XSCK-023"));
        // the message names the entity as users see it
        assertEquals("[销售出库单]查询的单据分录数量超过了设置的最大值1。", HostScenario.run(scenario).getString("error"));
    }

    @Test
    public void defaultsTakeAnInitializedOrgAndTheRelationNamesTheSides() throws Exception {
        // Dropping the first three steps leaves only the relation change; the context org 999 is
        // passed over, and the form defaults to org 100 with CNY.
        JSONObject scenario = run("{'s': [{'set': 'verifyrelation', 'value': 'salself'}]}");
        scenario.getJSONArray("steps").subList(0, 3).clear();
        scenario.put("context", HostScenario.parse("{'orgId': 999}"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(100, result.getJSONObject("bill").getJSONObject("org").getIntValue("id"));
        assertEquals("CNY", result.getJSONObject("bill").getJSONObject("currency").getString("number"));
        JSONObject view = result.getJSONObject("view");
        // Relation salself names the assistant tab 销售退货, stores im_saloutbill as the assistant
        // bill in the page cache and hides bar_viewcurrent.
        assertEquals("销售退货", view.getJSONObject("controls").getJSONObject("tabpageap_asst").getString("text"));
        assertEquals("im_saloutbill", view.getJSONObject("pageCache").getString("asstbill"));
        assertEquals(false, view.getJSONObject("visible").getBoolean("bar_viewcurrent"));
    }

    @Test
    public void defaultOrgAndOrgPickerLeaveOutOrgsTheUserMayNotUse() throws Exception {
        JSONObject scenario = run("{'s': [{'f7': 'org'}]}");
        scenario.getJSONArray("steps").subList(0, 3).clear();
        JSONObject data = scenario.getJSONObject("data");
        // Org 200 gets an initialization placed first and is the context org, but the user's
        // permission covers only org 100 on ar_manualverify, so both the default org and the
        // picker's id filter give 100.
        data.getJSONArray("bos_org").add(HostScenario.parse("{'id': 200, 'masterid': 200, 'name': '华南公司'}"));
        data.getJSONArray("ar_init").add(0, HostScenario.parse("{'id': 2, 'org': {'_entity': 'bos_org', 'id': 200},"
            + " 'standardcurrency': {'_entity': 'bd_currency', 'id': 1}}"));
        data.put("perm_userpermission", HostScenario.parse("{'a': [{'id': 1, 'user': 7, 'org': 100, 'entity': 'ar_manualverify',"
            + " 'permitem': '47150e89000000ac'}]}").getJSONArray("a"));
        scenario.put("context", HostScenario.parse("{'userId': 7, 'orgId': 200}"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(100, result.getJSONObject("bill").getJSONObject("org").getIntValue("id"));
        assertEquals("[(id in [100])]", result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters"));
    }

    /** V3: the customer picker offers the org's usable customers: one another org created and shares globally (ctrlstrategy 5) too, not a private one. */
    @Test
    public void customerPickerOffersGloballySharedCustomersOfOtherOrgs() throws Exception {
        JSONObject scenario = run("{'s': [{'f7': 'customer'}]}");
        scenario.getJSONArray("steps").subList(0, 3).clear();
        JSONObject data = scenario.getJSONObject("data");
        // Customer 501 is created by org 100, 502 by org 200 with ctrlstrategy 5, and 503 by org
        // 200 with ctrlstrategy 7; the filter offers 501 and 502 only.
        data.put("bd_customer", HostScenario.parse("{'a': [{'id': 501, 'status': 'C', 'enable': '1', 'createorg': 100},"
            + " {'id': 502, 'status': 'C', 'enable': '1', 'createorg': 200, 'ctrlstrategy': '5'},"
            + " {'id': 503, 'status': 'C', 'enable': '1', 'createorg': 200, 'ctrlstrategy': '7'}]}").getJSONArray("a"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("[(status = C), (enable = 1), (id in [501, 502])]",
            result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters"));
    }

    @Test
    public void salesReturnRelationListsOnlyNegativeRowsAndTheirCustomers() throws Exception {
        JSONObject scenario = HostScenario.file("manual-verify-query.json");
        JSONObject data = scenario.getJSONObject("data");
        // Both sides are made negative, sales-out row −10 and revenue row −6; under arsalreturn
        // only these rows and their customer 501 are listed, and the row proposes −10 to verify.
        data.getJSONArray("im_saloutbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0).put("unverifyqty", -10);
        data.getJSONArray("ar_revcfmbill").getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("e_unverifyqty", -6);
        scenario.getJSONObject("form").getJSONObject("bill").put("verifyrelation", "arsalreturn");
        JSONObject result = HostScenario.run(scenario);
        JSONArray customers = result.getJSONObject("view").getJSONObject("controls").getJSONObject("treeviewap")
            .getJSONArray("nodes").getJSONObject(0).getJSONArray("children");
        assertEquals("[{\"id\":\"501\",\"text\":\"客户甲\"}]", customers.toJSONString());
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(1, bill.getJSONArray("mainbill").size());
        // equals compares scale too, so −10 has to come back with scale 0.
        assertEquals(new BigDecimal("-10"), bill.getJSONArray("mainbill").getJSONObject(0).getBigDecimal("main_curverifyqty"));
        assertEquals("SRQR-031", bill.getJSONArray("asstbill").getJSONObject(0).getString("asst_billno"));
    }
}
