/*
 * Exercises the receivables data checks. Each test loads a JSON scenario through HostScenario, may
 * edit bills, entry rows or plan rows in place, and runs it. The result's "check" object is keyed
 * by bill number. Each entry holds either a success flag or an errorMessage, and the tests compare
 * these with the expected text. Scenarios are mutable JSONObject trees, so a test can run one,
 * edit it further and run the same tree again.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DataCheckTest {

    /**
     * Runs the scenario and returns only its "check" object, the per-bill-number outcomes; the
     * rest of the result is not used by these tests.
     */
    private static JSONObject check(JSONObject scenario) {
        return HostScenario.run(scenario).getJSONObject("check");
    }

    /**
     * As loaded, the amounts fixture gives three outcomes: AR-071 passes, AR-072's header
     * settlement disagrees with its rows, and AR-073 is over-verified.
     */
    @Test
    public void finArAmountsReportHeaderEntryAndVerifyMismatches() throws Exception {
        JSONObject check = check(HostScenario.file("check-finar-amounts.json"));
        assertTrue(check.getJSONObject("AR-071").getBooleanValue("success"));
        assertEquals("财务应收单表头结算金额与明细行汇总不一致,请检查。", check.getJSONObject("AR-072").getString("errorMessage"));
        assertEquals("财务应收单超额核销,请检查。", check.getJSONObject("AR-073").getString("errorMessage"));
    }

    @Test
    public void finArOverSettlementPlanMismatchAndNegativeBills() throws Exception {
        JSONObject scenario = HostScenario.file("check-finar-amounts.json");
        JSONArray bills = scenario.getJSONObject("data").getJSONArray("ar_finarbill");
        // Bill 0 is given settled 120.00 with unsettled -20.00, so AR-071 fails the range check
        // that the first assertion expects.
        bills.getJSONObject(0).put("settleamount", 120.00);
        bills.getJSONObject(0).put("unsettleamount", -20.00);
        // Bill 1's first row and first plan row are changed so the plan rows no longer add up to
        // the header's settled amount, which gives AR-072 the plan-row mismatch message.
        bills.getJSONObject(1).getJSONArray("entry").getJSONObject(0).put("e_settledamt", 40.00);
        bills.getJSONObject(1).getJSONArray("entry").getJSONObject(0).put("e_unsettleamt", 20.00);
        bills.getJSONObject(1).getJSONArray("planentity").getJSONObject(0).put("plansettledamt", 30.00);
        // Bill 2 becomes a red bill: its header, first row and first plan row all turn negative.
        // Its plan row's unsettled -40.00 is not -100.00 minus -30.00 = -70.00, so AR-073 fails.
        JSONObject bill = bills.getJSONObject(2);
        bill.put("recamount", -100.00);
        bill.put("settleamount", -30.00);
        bill.put("unsettleamount", -70.00);
        bill.getJSONArray("entry").getJSONObject(0).fluentPut("e_recamount", -100.00).fluentPut("e_settledamt", -30.00)
            .fluentPut("e_unsettleamt", -70.00).fluentPut("e_verifiedqty", -2.00).fluentPut("e_quantity", -2.00);
        bill.getJSONArray("planentity").getJSONObject(0).fluentPut("planpricetax", -100.00).fluentPut("plansettledamt", -30.00)
            .fluentPut("unplansettleamt", -40.00);
        JSONObject check = check(scenario);
        assertEquals("财务应收超额结算或未结算超有效范围,请检查。", check.getJSONObject("AR-071").getString("errorMessage"));
        assertEquals("财务应付表头结算金额反写与计划行汇总不一致,请检查。", check.getJSONObject("AR-072").getString("errorMessage"));
        assertFalse(check.getJSONObject("AR-073").getBooleanValue("success"));
        // Setting the plan row's unsettled amount to -70.00 and running the same edited tree again
        // makes AR-073 pass, so its failure came only from that figure.
        bill.getJSONArray("planentity").getJSONObject(0).put("unplansettleamt", -70.00);
        assertTrue(check(scenario).getJSONObject("AR-073").getBooleanValue("success"));
    }

    /** A row verified for more than its amount (120.00 of 100.00), its quantity within, is over-verified. */
    @Test
    public void finArRowVerifiedOverItsAmountIsReported() throws Exception {
        JSONObject scenario = HostScenario.file("check-finar-amounts.json");
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("e_verifiedamt", 120.00);
        assertEquals("财务应收单超额核销,请检查。", check(scenario).getJSONObject("AR-071").getString("errorMessage"));
    }

    /** A row (AR-071) or plan row (AR-072) settled over its amount is reported though the rows' sums agree with the header. */
    @Test
    public void finArRowOrPlanRowOverSettledIsReportedThoughTheSumsAgree() throws Exception {
        JSONObject scenario = HostScenario.file("check-finar-amounts.json");
        JSONArray bills = scenario.getJSONObject("data").getJSONArray("ar_finarbill");
        // Bill 0's new rows still sum to received 100.00 (60 + 40), settled 40.00 (70 - 30) and
        // unsettled 60.00 (-10 + 70). However, the first row settles 70.00 of 60.00 and the second
        // carries a negative settlement, so only a per-row check can catch them.
        bills.getJSONObject(0).put("entry", HostScenario.parse("{'a': [{'e_recamount': 60.00, 'e_settledamt': 70.00, 'e_unsettleamt': -10.00},"
            + " {'e_recamount': 40.00, 'e_settledamt': -30.00, 'e_unsettleamt': 70.00}]}").getJSONArray("a"));
        bills.getJSONObject(1).getJSONArray("entry").getJSONObject(1).fluentPut("e_settledamt", 10.00).fluentPut("e_unsettleamt", 30.00);
        // Bill 1's new plan rows have the same sums and the same faults as bill 0's entry rows,
        // with the first plan row settling 70.00 against a price of 60.00.
        bills.getJSONObject(1).put("planentity", HostScenario.parse("{'a': [{'planpricetax': 60.00, 'plansettledamt': 70.00, 'unplansettleamt': -10.00},"
            + " {'planpricetax': 40.00, 'plansettledamt': -30.00, 'unplansettleamt': 70.00}]}").getJSONArray("a"));
        JSONObject check = check(scenario);
        assertEquals("财务应收超额结算或未结算超有效范围,请检查。", check.getJSONObject("AR-071").getString("errorMessage"));
        assertEquals("财务应收超额结算或未结算超有效范围,请检查。", check.getJSONObject("AR-072").getString("errorMessage"));
    }

    /** A red row verified for more than its quantity (-3 of -2), its amount within, is over-verified. */
    @Test
    public void revCfmRedRowVerifiedOverItsQuantityIsReported() throws Exception {
        JSONObject scenario = HostScenario.file("check-revcfm-verify.json");
        scenario.getJSONObject("data").getJSONArray("ar_revcfmbill").getJSONObject(0).getJSONArray("entry").getJSONObject(1).put("e_verifiedqty", -3.00);
        assertEquals("单据编号为：SR-081,的收入确认单超额核销,请检查。", check(scenario).getJSONObject("SR-081").getString("errorMessage"));
    }

    @Test
    public void revCfmOverVerificationIsReportedPerBill() throws Exception {
        // With the verify fixture as loaded, SR-081 passes and SR-082 is over-verified; the
        // message embeds the bill number.
        JSONObject check = check(HostScenario.file("check-revcfm-verify.json"));
        assertTrue(check.getJSONObject("SR-081").getBooleanValue("success"));
        assertEquals("单据编号为：SR-082,的收入确认单超额核销,请检查。", check.getJSONObject("SR-082").getString("errorMessage"));
    }

    @Test
    public void revCfmVerifiedAmountsMustMatchHeaderAndEntryVerifyRecords() throws Exception {
        // SR-091 passes, SR-092's verify records disagree with its verified figures, and SR-093
        // fails without its message being pinned.
        JSONObject check = check(HostScenario.file("check-revcfm-records.json"));
        assertTrue(check.getJSONObject("SR-091").getBooleanValue("success"));
        assertEquals("单据编号为：SR-092,的收入确认核销记录信息与实际核销情况不一致。", check.getJSONObject("SR-092").getString("errorMessage"));
        assertFalse(check.getJSONObject("SR-093").getBooleanValue("success"));
    }

    /** A revenue self-verification record (header SR-091's row, entry the red SR-092's row) counts once for both. */
    @Test
    public void aRecordBetweenTwoRevenueBillsCountsOnce() throws Exception {
        JSONObject scenario = HostScenario.file("check-revcfm-records.json");
        JSONObject data = scenario.getJSONObject("data");
        // The first record's first entry row is replaced so that it points at SR-092 (id 92, row
        // 921) with quantity -2.00 and amount -200.00, so one record now spans both revenue bills.
        data.getJSONArray("ar_verifyrecord").getJSONObject(0).getJSONArray("entry").set(0, HostScenario.parse("{'e_billid': 92,"
            + " 'e_billtype': 'ar_revcfmbill', 'e_billentryid': 921, 'e_verifyqty': -2.00, 'e_verifyamount': -200.00}"));
        data.getJSONArray("ar_revcfmbill").getJSONObject(1).getJSONArray("entry").getJSONObject(0)
            .fluentPut("e_verifiedqty", 0.00).fluentPut("e_verifiedamt", -50.00);
        JSONObject check = check(scenario);
        assertTrue(check.getJSONObject("SR-091").getBooleanValue("success"));
        assertTrue(check.getJSONObject("SR-092").getBooleanValue("success"));
    }

    @Test
    public void checksKeepToTheChosenOrganisations() throws Exception {
        JSONObject scenario = HostScenario.file("check-revcfm-verify.json");
        JSONArray bills = scenario.getJSONObject("data").getJSONArray("ar_revcfmbill");
        // The two bills are split across orgs 1 and 2, and the check is limited to orgIds [1]. The
        // result therefore has exactly one key, SR-081.
        bills.getJSONObject(0).put("org", 1);
        bills.getJSONObject(1).put("org", 2);
        scenario.getJSONObject("check").put("orgIds", new JSONArray().fluentAdd(1));
        JSONObject check = check(scenario);
        assertEquals(1, check.size());
        assertTrue(check.containsKey("SR-081"));
    }
}
