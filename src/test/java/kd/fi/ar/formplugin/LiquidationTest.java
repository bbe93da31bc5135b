/*
 * Runs the receivables liquidation edit and list plugins end to end by handing JSON scenarios to
 * HostScenario.run and asserting on the bill, view, saved and error parts of the result. A
 * scenario holds seed data, a form description and ordered steps. Most tests load a fixture file
 * and then change its data, form or step list before running again, so one fixture covers several
 * cases. Steps replay user actions in order, so replacing or removing a step by index changes the
 * state the assertions see.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class LiquidationTest {

    /**
     * The fixture run must recompute both row local amounts and the header total, where 712.34 +
     * 237.42 = 949.76. It must also report an error notification and keep deleteentry visible
     * under the default parent.
     */
    @Test
    public void exchangeRateRecomputesLocalAmountsAndEmptyRateIsAnError() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("liquidation-rate.json"));
        JSONObject bill = result.getJSONObject("bill");
        JSONArray rows = bill.getJSONArray("entryentity");
        assertEquals(new BigDecimal("712.34"), rows.getJSONObject(0).getBigDecimal("e_lqdlocalamt"));
        assertEquals(new BigDecimal("237.42"), rows.getJSONObject(1).getBigDecimal("e_lqdlocalamt"));
        assertEquals(new BigDecimal("949.76"), bill.getBigDecimal("liquidationlocalamt"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("error", view.getJSONArray("notifications").getJSONObject(0).getString("type"));
        assertTrue(view.getJSONObject("visible").getBoolean("deleteentry"));
        assertEquals("2024-03-05", view.getJSONObject("controls").getJSONObject("liquidationdate").getString("minDate"));
        // A fresh copy of the fixture gets new steps: select row 0, delete it, then set the rate
        // to 2. parse needs an object root, so the array is wrapped under 's' and then taken back
        // out.
        JSONObject scenario = HostScenario.file("liquidation-rate.json");
        scenario.put("steps", HostScenario.parse("{'s':[{'selectRows':'entryentity','rows':[0]},{'operation':'deleteentry'},"
            + "{'set':'exchangerate','value':2}]}").getJSONArray("s"));
        JSONObject deleted = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(1, deleted.getJSONArray("entryentity").size());
        // With one row left, the total 66.66 is that row alone at rate 2, which shows the deleted
        // row drops out of the sum.
        assertEquals(new BigDecimal("66.66"), deleted.getBigDecimal("liquidationlocalamt"));
    }

    /** Local amounts round at the base currency's precision (0: 712 and 237); looksettle on the bill opens its settle records. */
    @Test
    public void localAmountsRoundAtBaseCurrencyPrecisionAndLooksettleOpensTheBillsRecords() throws Exception {
        JSONObject scenario = HostScenario.file("liquidation-rate.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_currency").getJSONObject(0).put("amtprecision", 0);
        // The settle record's entry refers to billid 15 while its mainbillid is 70, so the billId
        // asserted below tells which of the two the lookup passes on.
        data.put("ar_settlerecord", HostScenario.parse("{'a': [{'id': 90, 'mainbillid': 70, 'entry': [{'billid': 15}]}]}").getJSONArray("a"));
        scenario.getJSONObject("form").getJSONObject("bill").put("id", 15);
        // Replaces the fixture's second step with a click on looksettle.
        scenario.getJSONArray("steps").set(1, HostScenario.parse("{'click': 'looksettle'}"));
        JSONObject result = HostScenario.run(scenario);
        JSONArray rows = result.getJSONObject("bill").getJSONArray("entryentity");
        assertEquals(new BigDecimal("712"), rows.getJSONObject(0).getBigDecimal("e_lqdlocalamt"));
        assertEquals(new BigDecimal("237"), rows.getJSONObject(1).getBigDecimal("e_lqdlocalamt"));
        // With precision 0 the total is 949, the sum of the rounded rows 712 + 237, not the 950
        // that rounding 949.76 would give.
        assertEquals(new BigDecimal("949"), result.getJSONObject("bill").getBigDecimal("liquidationlocalamt"));
        JSONObject form = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_viewsettle", form.getString("billFormId"));
        assertEquals(15L, form.getJSONObject("params").getLongValue("billId"));
    }

    /** A row with no unsettled amount reads it as 0; base currency given by id is the stored currency. */
    @Test
    public void emptyUnsettledAmountGivesZeroLocalAmount() throws Exception {
        JSONObject scenario = HostScenario.file("liquidation-rate.json");
        JSONObject bill = scenario.getJSONObject("form").getJSONObject("bill").fluentPut("basecurrency", 1);
        // Appends a third row that has only a source date and no unsettled amount; index 2 below
        // is this row.
        bill.getJSONArray("entryentity").add(HostScenario.parse("{'sourcebilldate': '2024-03-06'}"));
        // Removes the fixture's second step. The total then staying at 949.76 shows the empty row
        // adds nothing.
        scenario.getJSONArray("steps").remove(1);
        JSONObject result = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(new BigDecimal("0.00"), result.getJSONArray("entryentity").getJSONObject(2).getBigDecimal("e_lqdlocalamt"));
        assertEquals(new BigDecimal("949.76"), result.getBigDecimal("liquidationlocalamt"));
    }

    /**
     * Runs the same scenario twice: the fixture bill asks to save on exit, and once billstatus is
     * "A" the exit closes the view instead.
     */
    @Test
    public void closingAChangedNewBillAsksToSaveAStoredOneNot() throws Exception {
        JSONObject scenario = HostScenario.file("liquidation-rate.json");
        scenario.getJSONArray("steps").set(1, HostScenario.parse("{'exit': true}"));
        assertTrue(HostScenario.run(scenario).getJSONObject("view").getBooleanValue("askSave"));
        scenario.getJSONObject("form").getJSONObject("bill").put("billstatus", "A");
        assertTrue(HostScenario.run(scenario).getJSONObject("view").getBooleanValue("closed"));
    }

    /**
     * Quotation "1" divides by the rate instead of multiplying, giving 14.04 + 4.68 = 18.72.
     * Opening under the botp_lookuptracker parent hides both deleteentry and bar_submit.
     */
    @Test
    public void indirectQuotationDividesAndOtherParentsHideDeleteEntry() throws Exception {
        JSONObject scenario = HostScenario.file("liquidation-rate.json");
        JSONObject form = scenario.getJSONObject("form");
        form.put("parent", "botp_lookuptracker");
        form.getJSONObject("bill").put("quotation", "1");
        scenario.getJSONArray("steps").remove(1);
        JSONObject result = HostScenario.run(scenario);
        JSONArray rows = result.getJSONObject("bill").getJSONArray("entryentity");
        assertEquals(new BigDecimal("14.04"), rows.getJSONObject(0).getBigDecimal("e_lqdlocalamt"));
        assertEquals(new BigDecimal("4.68"), rows.getJSONObject(1).getBigDecimal("e_lqdlocalamt"));
        assertEquals(new BigDecimal("18.72"), result.getJSONObject("bill").getBigDecimal("liquidationlocalamt"));
        JSONObject visible = result.getJSONObject("view").getJSONObject("visible");
        assertFalse(visible.getBoolean("deleteentry"));
        assertFalse(visible.getBoolean("bar_submit"));
    }

    /**
     * The fixture steps report three operations: the first succeeds, the second is held back for
     * an opcheck confirm carrying unaudit, and answering Yes reruns it to success. That saves the
     * second ar_liquidation record with status A and one log whose description lists both selected
     * bill numbers.
     */
    @Test
    public void listOperationIsCheckedAndYesRerunsAndLogs() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("liquidation-list.json"));
        JSONArray operations = result.getJSONObject("view").getJSONArray("operations");
        assertTrue(operations.getJSONObject(0).getBooleanValue("success"));
        assertTrue(operations.getJSONObject(1).getBooleanValue("cancelled"));
        assertTrue(operations.getJSONObject(2).getBooleanValue("success"));
        JSONObject confirm = result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0);
        assertEquals("opcheck", confirm.getString("callBackId"));
        assertEquals("unaudit", confirm.getString("customValue"));
        JSONObject saved = result.getJSONObject("saved");
        assertEquals("A", saved.getJSONArray("ar_liquidation").getJSONObject(1).getString("billstatus"));
        JSONObject log = saved.getJSONArray("bos_operationlog").getJSONObject(0);
        assertEquals("QL-011", log.getString("billno"));
        assertTrue(log.getString("opdescription").contains("[\"QL-011\",\"QL-012\"]"));
        JSONObject scenario = HostScenario.file("liquidation-list.json");
        // Deleting only id 12 with a Yes answer leaves QL-011 in the list rows and writes the log
        // against QL-012.
        scenario.put("steps", HostScenario.parse("{'s':[{'select':[12]},{'operation':'delete'},{'answer':'Yes'}]}").getJSONArray("s"));
        JSONObject deleted = HostScenario.run(scenario);
        assertEquals("[\"QL-011\"]", deleted.getJSONObject("view").getJSONArray("rows").toJSONString());
        assertEquals("QL-012", deleted.getJSONObject("saved").getJSONArray("bos_operationlog").getJSONObject(0).getString("billno"));
    }

    @Test
    public void looksettleOpensSettleRecordsOfTheBillOrTellsThereAreNone() {
        // Shared seed data: only bill 11 is referred to by a settle record entry, and bill 12 has
        // none.
        String data = "'data':{'ar_liquidation':[{'id':11,'billno':'QL-011'},{'id':12,'billno':'QL-012'}],"
            + "'ar_settlerecord':[{'id':90,'mainbillid':70,'entry':[{'billid':11}]}]}";
        JSONObject found = HostScenario.run(HostScenario.parse("{" + data + ",'form':{'formId':'ar_liquidation','list':true,"
            + "'selected':[11],'plugins':['kd.fi.ar.formplugin.LiquidationList']},'steps':[{'click':'looksettle'}]}"));
        JSONObject form = found.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_viewsettle", form.getString("billFormId"));
        // billId is the selected bill 11, not the record's mainbillid 70.
        assertEquals(11L, form.getJSONObject("params").getLongValue("billId"));
        JSONObject none = HostScenario.run(HostScenario.parse("{" + data + ",'form':{'formId':'ar_liquidation','list':true,"
            + "'selected':[12],'plugins':['kd.fi.ar.formplugin.LiquidationList']},'steps':[{'click':'looksettle'}]}"));
        // Checks the list's notification text for a selected bill that no settle record entry
        // refers to.
        assertEquals("暂无结算记录。", none.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    /**
     * Without the SZJK-PRE-0057 setting, submit runs at once: the second reported operation is
     * refresh and the status becomes B. The liquidationdate minimum follows the single row's
     * sourcebilldate.
     */
    @Test
    public void editOperationNeedsConfirmationOnlyWhenConfigured() {
        String form = "'form':{'formId':'ar_liquidation','plugins':['kd.fi.ar.formplugin.LiquidationEdit'],"
            + "'bill':{'billno':'QL-1','billstatus':'','entryentity':[{'sourcebilldate':'2024-05-06'}]}},'steps':[{'operation':'submit'}]";
        JSONObject plain = HostScenario.run(HostScenario.parse("{" + form + "}"));
        assertEquals("2024-05-06", plain.getJSONObject("view").getJSONObject("controls").getJSONObject("liquidationdate").getString("minDate"));
        JSONArray ops = plain.getJSONObject("view").getJSONArray("operations");
        assertEquals("refresh", ops.getJSONObject(1).getString("operation"));
        assertEquals("B", plain.getJSONObject("bill").getString("billstatus"));
        // The replace only changes the tail of the steps, adding a Yes answer after submit. The
        // setting is prepended on its own, so its 'submit' value is left as it is.
        JSONObject checked = HostScenario.run(HostScenario.parse("{'settings':{'SZJK-PRE-0057':'submit'}," + form
            .replace("'submit'}]", "'submit'},{'answer':'Yes'}]") + "}"));
        // The confirmed path writes an operation log for QL-1 and still ends in status B.
        assertEquals("QL-1", checked.getJSONObject("saved").getJSONArray("bos_operationlog").getJSONObject(0).getString("billno"));
        assertEquals("B", checked.getJSONObject("bill").getString("billstatus"));
    }

    /**
     * Converting the fixture's source bill saves one ar_liquidation whose rows each get their own
     * itemtype and item. Without org on the ar_finarbill source, the run returns the error text
     * and saves nothing.
     */
    @Test
    public void conversionSetsItemPerRowAndRefusesABillWithoutOrg() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("liquidation-convert.json"));
        JSONArray rows = result.getJSONObject("saved").getJSONArray("ar_liquidation").getJSONObject(0).getJSONArray("entryentity");
        assertEquals("bd_material", rows.getJSONObject(0).getString("itemtype"));
        assertEquals(7L, rows.getJSONObject(0).getJSONObject("item").getLongValue("id"));
        assertEquals("er_expenseitemedit", rows.getJSONObject(1).getString("itemtype"));
        assertEquals(8L, rows.getJSONObject(1).getJSONObject("item").getLongValue("id"));
        JSONObject scenario = HostScenario.file("liquidation-convert.json");
        // Removing org from the first source bill is the only change from the successful run
        // above.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).remove("org");
        JSONObject refused = HostScenario.run(scenario);
        assertEquals("该结算组织没有生成清理单的权限。", refused.getString("error"));
        assertNull(refused.get("saved"));
    }
}
