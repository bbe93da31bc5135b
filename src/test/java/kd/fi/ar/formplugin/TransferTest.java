/*
 * Exercises the transfer-of-credit form and the tax-class service through HostScenario, starting
 * from transfer-of-credit.json or tax-class-service.json. Most tests load a file, change its data,
 * parameters or steps, and run it. They then read the resulting bill rows (entryentity,
 * planentity) or the view's notifications, enabled states, controls and opened forms. Steps run in
 * order and later steps see what earlier ones set, so tests cut the step list with subList, remove
 * or clear to check intermediate states. Amounts are compared with equals where the scale matters
 * too, and with compareTo where only the value does.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TransferTest {

    /**
     * Picks row i of an entry of the bill the run returns; a missing bill or entry ends in a
     * NullPointerException rather than a null row.
     */
    private static JSONObject row(JSONObject result, String entry, int i) {
        return result.getJSONObject("bill").getJSONArray(entry).getJSONObject(i);
    }

    /**
     * Only the first notification is read, so callers depend on which message the run records
     * first.
     */
    private static String firstMessage(JSONObject result) {
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message");
    }

    @Test
    public void transferFormIsFilledFromTheBillsAndRecomputesOnChanges() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("transfer-of-credit.json"));
        JSONArray rows = result.getJSONObject("bill").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals(new BigDecimal("565.00"), rows.getJSONObject(0).getBigDecimal("e_transrecamount"));
        assertEquals(new BigDecimal("65.00"), rows.getJSONObject(0).getBigDecimal("e_transtax"));
        assertEquals(new BigDecimal("4068.00"), rows.getJSONObject(0).getBigDecimal("e_localamount"));
        assertEquals(new BigDecimal("1627.20"), rows.getJSONObject(1).getBigDecimal("e_localamount"));
        assertEquals(new BigDecimal("10.00"), rows.getJSONObject(0).getBigDecimal("e_quantity"));
        assertEquals(2, result.getJSONObject("bill").getJSONArray("planentity").size());
        // bizdate is expected as today's date in yyyy-MM-dd, taken when the assertion runs.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), result.getJSONObject("bill").getString("bizdate"));
        assertEquals("转移数量不允许为0。", firstMessage(result));
        // The steps end by confirming the form, which must leave true as the view's returnData.
        assertTrue(result.getJSONObject("view").getBooleanValue("returnData"));
    }

    @Test
    public void transferFormOpenedFromTheBillHoldsItsDefaultDate() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        scenario.put("form", HostScenario.parse("{'formId': 'ar_finarbill', 'plugins': ['kd.fi.ar.formplugin.FinArBillEdit'], 'billId': 701}"));
        // The step text uses single quotes, which are replaced by double quotes to give valid JSON
        // for JSON.parseArray.
        scenario.put("steps", JSON.parseArray(("[{'operation': 'transfer'}, {'child': {'plugins': ['kd.fi.ar.formplugin.TransferOfCreditFormPlugin']}}]").replace('\'', '"')));
        JSONObject child = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), child.getJSONObject("bill").getString("bizdate"));
    }

    @Test
    public void theListsTransferItemOpensTheFormAndItsConfirmRefreshesTheList() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        scenario.put("form", HostScenario.parse("{'formId': 'ar_finarbill', 'plugins': ['kd.fi.ar.formplugin.FinArBillList'], 'list': true, 'selected': [701, 702]}"));
        scenario.put("steps", JSON.parseArray(("[{'click': 'transfer'}, {'child': {'plugins': ['kd.fi.ar.formplugin.TransferOfCreditFormPlugin'],"
            + " 'steps': [{'button': 'confirm'}, {'exit': true}]}}]").replace('\'', '"')));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals(2, view.getJSONArray("children").getJSONObject(0).getJSONObject("bill").getJSONArray("entryentity").size());
        assertEquals("refresh", view.getJSONArray("operations").getJSONObject(1).getString("operation"));
    }

    @Test
    public void theOrgsSettlementModelAr003DecidesThePlanLayout() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        // Parameters are keyed by organization id; ar_003 set to 2 for org 100 must disable
        // advconap and drop the mandatory flag on e_quantity.
        scenario.put("parameters", HostScenario.parse("{'100': {'ar_003': '2'}}"));
        // An empty steps array checks the layout right after the form opens.
        scenario.put("steps", new JSONArray());
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals(Boolean.FALSE, view.getJSONObject("enabled").get("advconap"));
        assertFalse(view.getJSONObject("controls").getJSONObject("e_quantity").getBooleanValue("mustInput"));
    }

    @Test
    public void amountAndRateChangesRecomputeTheRow() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // subList returns a view, so clear removes every step after the second from the scenario
        // in place. Row 0 then shows 1030.00, and 1030.00 × 7.2 = 7416.00.
        steps.subList(2, steps.size()).clear();
        JSONObject result = HostScenario.run(scenario);
        assertEquals(new BigDecimal("1030.00"), row(result, "entryentity", 0).getBigDecimal("e_transrecamount"));
        assertEquals(new BigDecimal("7416.00"), row(result, "entryentity", 0).getBigDecimal("e_localamount"));
        // Clearing row 0's tax as a third step brings local amount to 6480.00, which is 900.00 ×
        // 7.2. compareTo is used since the scale of this result is not pinned.
        steps.add(HostScenario.parse("{'set': 'e_transtax', 'row': 0, 'value': null}"));
        result = HostScenario.run(scenario);
        assertEquals(0, new BigDecimal("6480.00").compareTo(row(result, "entryentity", 0).getBigDecimal("e_localamount")));
    }

    @Test
    public void anIndirectRateDividesFilledAndChangedAmounts() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        // fluentPut returns the same rate object, so both fields land on the first rate. With
        // quotetype true the rate divides: 1030.00 ÷ 0.14 gives 7357.14, and row 1, not edited, is
        // recomputed too: 226.00 ÷ 0.14 gives 1614.29.
        scenario.getJSONObject("data").getJSONArray("bd_exrate_tree").getJSONObject(0).fluentPut("excval", new BigDecimal("0.1400")).put("quotetype", true);
        scenario.put("steps", JSON.parseArray("[{\"set\": \"e_transamount\", \"row\": 0, \"value\": 900.00}]"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(new BigDecimal("7357.14"), row(result, "entryentity", 0).getBigDecimal("e_localamount"));
        assertEquals(new BigDecimal("1614.29"), row(result, "entryentity", 1).getBigDecimal("e_localamount"));
    }

    @Test
    public void aNewRateDateTakesTheRateInForceThen() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        // Rate 52 for the same table and currencies takes effect on 2024-03-01, so a rate date of
        // 2024-03-05 falls within it.
        scenario.getJSONObject("data").getJSONArray("bd_exrate_tree").add(HostScenario.parse(
            "{'id': 52, 'exctable': 5, 'orgcur': 2, 'cur': 1, 'excval': 7.3, 'quotetype': false, 'effectdate': '2024-03-01'}"));
        scenario.put("steps", JSON.parseArray("[{\"set\": \"exratedate\", \"value\": \"2024-03-05\"}]"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(0, new BigDecimal("7.3").compareTo(result.getJSONObject("bill").getBigDecimal("head_exchangerate")));
        // Row 1 is recomputed at the new rate: 226.00 × 7.3 = 1649.80.
        assertEquals(0, new BigDecimal("1649.80").compareTo(row(result, "entryentity", 1).getBigDecimal("e_localamount")));
    }

    @Test
    public void oldSettleVersionSpreadsThePlanOverAllRowsOfTheBill() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        // bill is the scenario's own object, so the settleversion changes below reach each rerun.
        JSONObject bill = scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0);
        bill.put("settleversion", "1");
        JSONObject second = bill.getJSONArray("entry").getJSONObject(1);
        // The second entry gets an unlocked balance and its own split dimension so it can take a
        // share of the plan amount.
        second.put("e_unlockamt", new BigDecimal("565.00"));
        second.put("e_splitdimensionid", 2);
        scenario.put("steps", JSON.parseArray(("[{'set':'p_transpricetaxtotal','row':0,'value':339.00}]").replace('\'', '"')));
        JSONObject result = HostScenario.run(scenario);
        // With settleversion 1, 339.00 set on plan row 0 is spread as 226.00 and 113.00 over both
        // rows; with version 2 it all stays on row 0 and row 1 gets zero.
        assertEquals(new BigDecimal("226.00"), row(result, "entryentity", 0).getBigDecimal("e_transrecamount"));
        assertEquals(new BigDecimal("113.00"), row(result, "entryentity", 1).getBigDecimal("e_transrecamount"));
        bill.put("settleversion", "2");
        result = HostScenario.run(scenario);
        assertEquals(new BigDecimal("339.00"), row(result, "entryentity", 0).getBigDecimal("e_transrecamount"));
        assertEquals(0, row(result, "entryentity", 1).getBigDecimal("e_transrecamount").signum());
    }

    /** T1: deleting the plan rows of both bills at once takes the transfer off the rows of both. */
    @Test
    public void deletingPlanRowsOfTwoBillsClearsTheRowsOfBoth() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        scenario.put("steps", JSON.parseArray("[{\"deleteRow\": \"planentity\", \"rows\": [0, 1]}]"));
        JSONObject result = HostScenario.run(scenario);
        // Row 1 comes from the second bill; signum avoids pinning the scale of the zero.
        assertEquals(0, row(result, "entryentity", 1).getBigDecimal("e_transrecamount").signum());
    }

    /** T1: a 1.5% tax rate (1.50) is 0.015, not 0.02: 1130.00 holds 16.70 tax, 565.00 spread holds 8.35. */
    @Test
    public void aFractionalTaxRateKeepsItsDecimals() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        scenario.getJSONObject("data").getJSONArray("bd_taxrate").getJSONObject(0).put("taxrate", new BigDecimal("1.50"));
        JSONArray steps = scenario.getJSONArray("steps");
        // With no steps the run only fills the form, so the first check sees the tax computed for
        // the filled row.
        steps.clear();
        assertEquals(new BigDecimal("16.70"), row(HostScenario.run(scenario), "entryentity", 0).getBigDecimal("e_transtax"));
        steps.add(HostScenario.parse("{'set': 'p_transpricetaxtotal', 'row': 0, 'value': 565.00}"));
        assertEquals(new BigDecimal("8.35"), row(HostScenario.run(scenario), "entryentity", 0).getBigDecimal("e_transtax"));
    }

    @Test
    public void postedValuesOverTheBalanceOrOfTheWrongSignAreRefused() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        // The three posted values cover row 0's transfer amount (1200.00), its quantity (-1.00),
        // and plan row 1's price-tax total (300.00). Each is refused, and the notifications follow
        // the step order.
        scenario.put("steps", JSON.parseArray(("[{'set':'e_transamount','row':0,'value':1200.00},"
            + "{'set':'e_quantity','row':0,'value':-1.00},{'set':'p_transpricetaxtotal','row':1,'value':300.00}]").replace('\'', '"')));
        JSONObject result = HostScenario.run(scenario);
        JSONArray messages = result.getJSONObject("view").getJSONArray("notifications");
        assertEquals("转移应收金额不能大于本行分录应收余额。", messages.getJSONObject(0).getString("message"));
        assertEquals("转移数量、转移金额和转移税额必须大于0。", messages.getJSONObject(1).getString("message"));
        assertEquals("转移应收金额不能大于本行分录应收余额。", messages.getJSONObject(2).getString("message"));
        // The refused 1200.00 is not kept: row 0 still holds 1000.00.
        assertEquals(new BigDecimal("1000.00"), row(result, "entryentity", 0).getBigDecimal("e_transamount"));
    }

    @Test
    public void anAmountBasedPayPropertySetsEachQuantityToOneAndLocksIt() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        // An ar_payproperty record with isbasedonamt true is added to the data, then chosen as the
        // form's pay property.
        scenario.getJSONObject("data").put("ar_payproperty", HostScenario.parse("{'r': [{'id': 41, 'number': 'P01', 'isbasedonamt': true}]}").getJSONArray("r"));
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'payproperty', 'value': 41}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(0, BigDecimal.ONE.compareTo(row(result, "entryentity", 0).getBigDecimal("e_quantity")));
        // The enabled map keys a cell as field#row, so e_quantity#0 is row 0's quantity cell.
        assertFalse(result.getJSONObject("view").getJSONObject("enabled").getBooleanValue("e_quantity#0"));
    }

    @Test
    public void theRowTaxRatePickerListsTaxRatesInForceOnTheTransferDate() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'f7': 'taxrateid', 'row': 1}]}").getJSONArray("s"));
        JSONObject picker = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("bd_taxrate", picker.getString("billFormId"));
        // Only the start of the filter is compared, so the date it is bounded by is left
        // unchecked.
        assertTrue(picker.getString("filters").startsWith("[(activedate <= "));
    }

    @Test
    public void missingExchangeRateIsAnError() throws Exception {
        JSONObject scenario = HostScenario.file("transfer-of-credit.json");
        // With no rate data and no steps, opening the form reports the missing rate first and
        // leaves local amount absent rather than zero.
        scenario.getJSONObject("data").remove("bd_exrate_tree");
        scenario.remove("steps");
        JSONObject result = HostScenario.run(scenario);
        assertEquals("请补充该结算币的“汇率”。", firstMessage(result));
        assertNull(row(result, "entryentity", 0).get("e_localamount"));
    }

    @Test
    public void taxClassServiceSetsTheDependentFields() throws Exception {
        JSONObject scenario = HostScenario.file("tax-class-service.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // Keeping the first two steps sets the tax class and its dependants. The assertions show
        // spec, unit 32, rate record 13 with 0.13, a super type name and istax true.
        steps.subList(2, steps.size()).clear();
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("Q235-8mm", bill.getString("spectype"));
        assertEquals(32L, bill.getJSONObject("measureunit").getLongValue("id"));
        assertEquals(13L, bill.getJSONObject("taxratef7").getLongValue("id"));
        assertEquals(new BigDecimal("0.13"), bill.getBigDecimal("taxrate"));
        assertEquals("货物", bill.getString("taxsupertypename"));
        assertTrue(bill.getBooleanValue("istax"));
        // The second run starts from an empty bill with new values for the first two steps. A call
        // step then invokes GLTEditService#taxrateChanged on taxratef7 with 6, which must give
        // rate 0.06.
        scenario.getJSONObject("form").put("bill", new JSONObject());
        steps.getJSONObject(0).put("value", 7);
        steps.getJSONObject(1).put("value", 100);
        steps.add(HostScenario.parse("{'call': 'kd.fi.ar.formplugin.formservice.GLTEditService#taxrateChanged', 'field': 'taxratef7', 'value': 6}"));
        bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("千克", bill.getJSONObject("measureunit").getString("name"));
        assertEquals(0, new BigDecimal("0.06").compareTo(bill.getBigDecimal("taxrate")));
        // A separate load runs every step of the file, after which taxrate is zero and its field
        // disabled.
        JSONObject all = HostScenario.run(HostScenario.file("tax-class-service.json"));
        assertEquals(0, BigDecimal.ZERO.compareTo(all.getJSONObject("bill").getBigDecimal("taxrate")));
        assertFalse(all.getJSONObject("view").getJSONObject("enabled").getBooleanValue("taxrate"));
    }

    @Test
    public void taxClassWithoutOneMatchingTaxRateClearsTheRate() throws Exception {
        JSONObject scenario = HostScenario.file("tax-class-service.json");
        // The third tax class code is given rate 0.09, leaving no single matching rate record, so
        // the bill's rate reference is cleared and the rate set to zero.
        scenario.getJSONObject("data").getJSONArray("er_taxclasscode").getJSONObject(2).put("taxrate", 0.09);
        scenario.getJSONArray("steps").remove(0);
        // After removing step 0 the list shifts, so subList(1, 3) drops what were the file's third
        // and fourth steps and keeps its second.
        scenario.getJSONArray("steps").subList(1, 3).clear();
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertNull(bill.get("taxratef7"));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("taxrate")));
    }

    @Test
    public void taxExemptClassHoldsItsSpecialManagementAsText() throws Exception {
        JSONObject scenario = HostScenario.file("tax-class-service.json");
        // The third class code gets the tax-exempt special management value. The bill must store
        // the text 1 and set istax false.
        scenario.getJSONObject("data").getJSONArray("er_taxclasscode").getJSONObject(2).put("vatspecialmanagement", "免税");
        JSONArray steps = scenario.getJSONArray("steps");
        steps.subList(2, steps.size()).clear();
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("1", bill.get("vatspecialmanagement"));
        assertFalse(bill.getBooleanValue("istax"));
    }
}
