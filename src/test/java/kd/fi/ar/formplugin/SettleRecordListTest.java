/*
 * Runs the settlement-record list through HostScenario scenarios built on settle-record-list.json.
 * It checks what each run records in its view (shown rows, notifications, confirms, opened forms
 * and invoked operations) plus any top-level error. A test either runs the file's own steps or
 * uses scenario() to swap in new steps, then may edit the loaded data before running. View lists
 * are read by index, so each assertion relies on the order in which the run appended entries.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class SettleRecordListTest {

    /**
     * Going by the assertions, the file's own steps show three rows and then produce several
     * results. These are a same-organization refusal, a confirmed unsettle with its success
     * notice, an opened bill 501, the settle-date form with an updatesettledate call, and a
     * voucher refusal reported as the run's error.
     */
    @Test
    public void arRecordsTwoOrgsRefusedRedReversalConfirmedVoucherRefused() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("settle-record-list.json"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("[\"JS-031\",\"JS-032\",\"JS-034\"]", view.getJSONArray("rows").toJSONString());
        JSONArray notes = view.getJSONArray("notifications");
        assertEquals("请选择同一组织下的数据执行。", notes.getJSONObject(0).getString("message"));
        assertEquals("反结算成功。", notes.getJSONObject(1).getString("message"));
        assertEquals("unsettleCallBack", view.getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        assertEquals(501, view.getJSONArray("forms").getJSONObject(0).getIntValue("pkId"));
        assertEquals("unsettle", view.getJSONArray("operations").getJSONObject(1).getString("operation"));
        assertEquals("ap_modifysettledate", view.getJSONArray("forms").getJSONObject(1).getString("formId"));
        // Operation indices count every operation the run invoked, so an extra earlier step moves
        // updatesettledate away from index 4.
        JSONObject update = view.getJSONArray("operations").getJSONObject(4);
        assertEquals("updatesettledate", update.getString("operation"));
        // Dates travel as epoch milliseconds; the expected value is midnight of 2024-04-10 in the
        // JVM's default time zone, as SimpleDateFormat parses it.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-04-10").getTime(), update.getJSONObject("option").getLongValue("newdate"));
        assertEquals("结算记录已生成凭证，不允许反结算。", result.getString("error"));
    }

    /**
     * Replaces only the steps and keeps the file's data and parameters for the caller to edit.
     * Steps are written single-quoted under a key s so HostScenario.parse receives an object, and
     * the array is unwrapped before storing.
     */
    private static JSONObject scenario(String steps) throws Exception {
        JSONObject scenario = HostScenario.file("settle-record-list.json");
        scenario.put("steps", HostScenario.parse(steps).getJSONArray("s"));
        return scenario;
    }

    /**
     * With the first record's settle date moved to 2024-04-01, unsettle on 31 runs at once. No
     * confirm is recorded, unsettle is the first operation and its success notice the first
     * notification.
     */
    @Test
    public void unsettleInCurrentPeriodWithoutVoucherRunsWithoutAsking() throws Exception {
        JSONObject scenario = scenario("{'s': [{'select': [31]}, {'click': 'unsettle'}]}");
        scenario.getJSONObject("data").getJSONArray("ar_settlerecord").getJSONObject(0).put("settledate", "2024-04-01");
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertNull(view.get("confirms"));
        assertEquals("unsettle", view.getJSONArray("operations").getJSONObject(0).getString("operation"));
        assertEquals("反结算成功。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    /** The list shows a record once per entry row; the chosen row keeps its list row, so its bill-number link opens the entry's bill. */
    @Test
    public void entryBillNumberLinkOfTheChosenRowOpensTheEntrysBill() throws Exception {
        // The first link opens the added entry row's bill (ar_receivedbill 605) and the second the
        // bill 604 as ar_finarbill; the forms list keeps the click order.
        JSONObject scenario = scenario("{'s': [{'select': [3102, 34]}, {'hyperlink': 'billnum', 'row': 1}, {'hyperlink': 'billnum', 'row': 3}]}");
        scenario.getJSONObject("data").getJSONArray("ar_settlerecord").getJSONObject(0).getJSONArray("entry")
            .add(HostScenario.parse("{'id': 3102, 'billid': 605, 'e_billentity': 'ar_receivedbill'}"));
        JSONArray forms = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms");
        assertEquals("ar_receivedbill", forms.getJSONObject(0).getString("formId"));
        assertEquals(605, forms.getJSONObject(0).getIntValue("pkId"));
        assertEquals("ar_finarbill", forms.getJSONObject(1).getString("formId"));
        assertEquals(604, forms.getJSONObject(1).getIntValue("pkId"));
    }

    /** The filter panel's counterpart picker lists the audited counterparts of the type chosen in the panel. */
    @Test
    public void filterPanelCounterpartPickerListsAuditedOnesOfTheChosenType() throws Exception {
        // The search step sets the panel's counterpart type to bd_supplier before the F7 on the
        // name field, so the picker's form and filter both come from that panel value.
        JSONObject scenario = scenario("{'s': [{'search': {'mainasstacttype': ['bd_supplier']}}, {'f7': 'mainasstactid.name'}]}");
        JSONObject form = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("bd_supplier", form.getString("billFormId"));
        // The whole filter list is compared as a string, so any added filter fails this check.
        assertEquals("[(status = C)]", form.getString("filters"));
    }

    @Test
    public void voucherWithoutAr032AsksRedReversalInsteadOfRefusing() throws Exception {
        JSONObject scenario = scenario("{'s': [{'select': [32]}, {'click': 'unsettle'}, {'answer': 'No'}]}");
        scenario.remove("parameters");
        JSONObject result = HostScenario.run(scenario);
        assertNull(result.get("error"));
        assertEquals("No", result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0).getString("answer"));
        assertNull(result.getJSONObject("view").get("operations"));
    }

    @Test
    public void modifySettleDateOpensWithLatestDateTakesTheClosedDateOrRefusesClosedOrVoucher() throws Exception {
        JSONObject scenario = scenario("{'s': [{'select': [31]}, {'operation': 'modifysettledate'}]}");
        JSONObject record = scenario.getJSONObject("data").getJSONArray("ar_settlerecord").getJSONObject(0);
        record.put("settledate", "2024-04-02");
        // Bill 501's book date 2024-03-20 must reach the opened form as maxDate, and the closed
        // step returns 2024-04-12 as the new date for updatesettledate.
        scenario.getJSONObject("data").put("ar_finarbill", HostScenario.parse("{'a': [{'id': 501, 'bookdate': '2024-03-20'}]}").getJSONArray("a"));
        scenario.getJSONArray("steps").add(HostScenario.parse("{'closed': 'updateSettleDate', 'returnData': {'newdate': '2024-04-12'}}"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        JSONObject form = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("ap_modifysettledate", form.getString("formId"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-03-20").getTime(), form.getJSONObject("params").getLongValue("maxDate"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-04-12").getTime(),
            view.getJSONArray("operations").getJSONObject(1).getJSONObject("option").getLongValue("newdate"));
        // record and the steps are the scenario's own objects, so every later edit reaches the
        // next run; without the closed step the run stops after the operation.
        scenario.getJSONArray("steps").remove(2);

        record.put("settledate", "2024-03-31"); // closed, chosen by both of its entry rows
        record.getJSONArray("entry").add(HostScenario.parse("{'id': 3102, 'billdate': '2024-03-12', 'billid': 605}"));
        scenario.getJSONArray("steps").getJSONObject(0).put("select", HostScenario.parse("{'a': [31, 3102]}").getJSONArray("a"));
        view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("所选结算记录日期已经关账，无法修改。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));

        // Record 32 is refused differently: as a batch message counting one bill of which one
        // fails, recorded under messages rather than notifications.
        scenario.getJSONArray("steps").getJSONObject(0).put("select", HostScenario.parse("{'a': [32]}").getJSONArray("a"));
        view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("共1张单据，有1张不符合条件。", view.getJSONArray("messages").getJSONObject(0).getString("message"));
    }
}
