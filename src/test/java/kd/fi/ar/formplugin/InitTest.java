/*
 * Runs opening-balance (init) scenarios through HostScenario and checks the host's result: the
 * edit form's bill with its entryentity balance rows, the view's opened forms, notifications,
 * confirms and messages, and the saved tables. Three fixtures are used: init-edit.json for one
 * org's init form, init-list.json for the init list, and init-upgrade.json for upgrading old init
 * data. Tests replace steps, settings, parameters or data rows before running. Steps are a JSON
 * array of user actions such as click, set, select, search, hyperlink, operation and answer; where
 * a step raises a confirm, the test's next step answers it.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class InitTest {

    /**
     * Lets test JSON use single quotes; like HostScenario.parse it also turns any apostrophe in a
     * value, but it parses without Feature.OrderedField.
     */
    private static JSONArray array(String json) {
        return JSON.parseArray(json.replace('\'', '"'));
    }

    /**
     * Tests index notifications by the order of the steps that raised them.
     */
    private static JSONArray notes(JSONObject result) {
        return result.getJSONObject("view").getJSONArray("notifications");
    }

    @Test
    public void openingBalancesPerCustomerAndCurrencyWithHyperlinkAndFinishUndo() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("init-edit.json"));
        // One row per customer and currency.
        JSONArray rows = result.getJSONObject("bill").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals(new BigDecimal("1500.00"), first.getBigDecimal("e_finrecamt"));
        assertEquals(new BigDecimal("100.00"), first.getBigDecimal("e_recamt"));
        // 1400.00 is the 1500.00 receivable less the 100.00 received; the 50.00 bad debt is shown
        // but not taken off the balance.
        assertEquals(new BigDecimal("1400.00"), first.getBigDecimal("e_balanceamt"));
        assertEquals(new BigDecimal("50.00"), first.getBigDecimal("e_baddebtamt"));
        assertEquals(new BigDecimal("500.00"), rows.getJSONObject(1).getBigDecimal("e_balanceamt"));
        JSONObject list = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_finarbill", list.getString("billFormId"));
        // The hyperlink opens the receivable list filtered to the row's org, opening bills,
        // customer type, customer ids and currency.
        assertEquals("[(org.id = 100), (isperiod = true), (asstacttype = bd_customer), (asstact in [300]), (currency = 1)]", list.getString("filters"));
        // In order: a warning that the org's init is unfinished, then finish succeeded, then undo
        // succeeded, after which the bill reads unfinished again.
        assertEquals("组织“华东公司”未结束初始化。", notes(result).getJSONObject(0).getString("message"));
        assertEquals("1个组织结束初始化成功。", notes(result).getJSONObject(1).getString("message"));
        assertEquals("1个组织反结束初始化成功。", notes(result).getJSONObject(2).getString("message"));
        assertFalse(result.getJSONObject("bill").getBooleanValue("isfinishinit"));
        // The undo leaves no bad-debt reserve bill saved.
        assertTrue(result.getJSONObject("saved").getJSONArray("ar_baddebtreservebill").isEmpty());
    }

    @Test
    public void twoVersionsOfACustomerMakeOneRowWhoseLinkOpens() throws Exception {
        JSONObject scenario = HostScenario.file("init-edit.json");
        JSONObject data = scenario.getJSONObject("data");
        // Customer 310 is a later version of master 300.
        data.getJSONArray("bd_customer").add(JSON.parseObject("{\"id\": 310, \"masterid\": 300, \"name\": \"星河贸易（新）\"}"));
        data.getJSONArray("bd_customer").getJSONObject(0).remove("masterid"); // the master version: its own id
        // The second receivable bill now refers to version 310 rather than to the master.
        data.getJSONArray("ar_finarbill").getJSONObject(1).getJSONObject("asstact").put("id", 310);
        data.getJSONArray("ar_receivedbill").getJSONObject(0).put("asstact", 300); // a bare id: base data by asstacttype
        // The only step is the first row's hyperlink, so forms holds just that list.
        scenario.put("steps", array("[{'hyperlink':'e_finrecamt','row':0}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONArray rows = result.getJSONObject("bill").getJSONArray("entryentity");
        // Still two rows and the same 1400.00 balance: bills of either version, and a receipt
        // given by bare id, land on the master's row.
        assertEquals(2, rows.size());
        assertEquals(new BigDecimal("1400.00"), rows.getJSONObject(0).getBigDecimal("e_balanceamt"));
        String filters = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters");
        // The link filter lists both version ids, so the opened list finds bills of either.
        assertTrue(filters.contains("(asstact in [300, 310])"));
    }

    @Test
    public void aReceiptAsReceivedBillEditStoresItCountsAsAdvance() throws Exception {
        JSONObject scenario = HostScenario.file("init-edit.json");
        // Without isperiod the receipt still counts into the row.
        scenario.getJSONObject("data").getJSONArray("ar_receivedbill").getJSONObject(0).remove("isperiod");
        // An empty steps array opens the form and runs no action.
        scenario.put("steps", array("[]"));
        JSONObject first = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entryentity").getJSONObject(0);
        // The receipt's 100.00 still lowers the balance from 1500.00 to 1400.00.
        assertEquals(new BigDecimal("100.00"), first.getBigDecimal("e_recamt"));
        assertEquals(new BigDecimal("1400.00"), first.getBigDecimal("e_balanceamt"));
    }

    @Test
    public void aCurrencyAndRateTableSetOnTheInitAreTheOpeningBillsDefaults() throws Exception {
        JSONObject scenario = HostScenario.file("init-edit.json");
        scenario.getJSONObject("data").put("bd_exratetable", array("[{'id':5,'number':'ERT-05'}]"));
        // standardcurrency is removed from the fixture so the value comes only from the set step.
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).remove("standardcurrency");
        // Currency 1 and rate table 5 are set through the form and then submitted.
        scenario.put("steps", array("[{'set':'standardcurrency','value':1},{'set':'exratetable','value':5},{'operation':'submit'}]"));
        // The init saved by the first run becomes the only ar_init of the opening-bill scenario,
        // so the second run reads what the first stored.
        JSONObject init = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_init").getJSONObject(0);
        JSONObject opening = HostScenario.file("finarbill-opening.json");
        // fluentPut returns the data object, so put adds the same rate table there too.
        opening.getJSONObject("data").fluentPut("ar_init", new JSONArray().fluentAdd(init)).put("bd_exratetable", array("[{'id':5,'number':'ERT-05'}]"));
        JSONObject bill = HostScenario.run(opening).getJSONObject("bill");
        // Currency 1 shows as CNY and table 5 as ERT-05 on the new opening bill.
        assertEquals("CNY", bill.getJSONObject("currency").getString("number"));
        assertEquals("ERT-05", bill.getJSONObject("exratetable").getString("number"));
    }

    @Test
    public void anOpeningListTheUserMayNotViewIsRefusedByTheBillsName() throws Exception {
        JSONObject scenario = HostScenario.file("init-edit.json");
        // A single permission row: user 1, org 100, entity ar_finarbill.
        scenario.getJSONObject("data").put("perm_userpermission",
            array("[{'user':1,'org':100,'entity':'ar_finarbill','permitem':'47150e89000000ac'}]"));
        // The first three clicks open lists the user holds no permission row for; the last is the
        // one permitted.
        scenario.put("steps", array("[{'click':'bar_ar_busbill'},{'click':'bar_ar_receivedbill'},{'click':'bar_ar_baddebtreservebill'},"
            + "{'click':'bar_ar_finarbill'}]"));
        JSONObject result = HostScenario.run(scenario);
        // Each refusal names the org and the bill type in place of the form id.
        assertEquals("您没有华东公司暂估应收单的查看权限。", notes(result).getJSONObject(0).getString("message"));
        assertEquals("您没有华东公司收款单的查看权限。", notes(result).getJSONObject(1).getString("message"));
        assertEquals("您没有华东公司坏账准备单的查看权限。", notes(result).getJSONObject(2).getString("message"));
        // Only the permitted list reaches forms, as its first entry.
        assertEquals("ar_finarbill", result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("billFormId"));
    }

    @Test
    public void finishedOrgShowsNoBalancesAndUndoAlsoRemovesOpeningAdjustments() throws Exception {
        JSONObject scenario = HostScenario.file("init-edit.json");
        // The org starts finished.
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).put("isfinishinit", true);
        // One AR and one AP opening exchange adjustment on org 100.
        scenario.getJSONObject("data").put("ap_adjustexch", array("[{'id':951,'org':{'_entity':'bos_org','id':100},'isperiod':true,"
            + "'bizsystem':'AR'},{'id':952,'org':{'_entity':'bos_org','id':100},'isperiod':true,'bizsystem':'AP'}]"));
        // With ar_adjexch on for org 100, undo also clears the AR adjustments.
        scenario.put("parameters", JSON.parseObject("{\"100\": {\"ar_adjexch\": true}}"));
        scenario.put("steps", array("[{'click':'antiinit_btn'},{'answer':'Yes'}]"));
        JSONObject result = HostScenario.run(scenario);
        // The undo confirm lists opening exchange adjustment bills (期初调汇单) among what it deletes.
        String detail = result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0).getString("detail");
        assertTrue(detail.contains("期初调汇单"));
        JSONArray left = result.getJSONObject("saved").getJSONArray("ap_adjustexch");
        // Only the AP row 952 is left; bizsystem decides which adjustments go.
        assertEquals(1, left.size());
        assertEquals(952L, left.getJSONObject(0).getLongValue("id"));
        // After the undo the two balance rows show again.
        assertEquals(2, result.getJSONObject("bill").getJSONArray("entryentity").size());
        scenario.put("steps", new JSONArray());
        // Run again without steps, the org stays finished and its form shows no balance rows.
        assertTrue(HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entryentity").isEmpty());
    }

    @Test
    public void listOpensPolicyClosesInitAndRefusesReconciliationOfTwoRows() throws Exception {
        // The fixture's own steps produce the form and the three notifications below.
        JSONObject result = HostScenario.run(HostScenario.file("init-list.json"));
        JSONObject form = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_policysetting", form.getString("formId"));
        assertEquals(41L, form.getJSONObject("params").getLongValue("policyPk"));
        assertEquals("EDIT", form.getString("status")); // the org's policy opens to edit, not to add one
        assertEquals("1个组织结束初始化成功。", notes(result).getJSONObject(0).getString("message"));
        // Reconciliation needs exactly one selected row.
        assertEquals("请选择单条数据执行操作。", notes(result).getJSONObject(1).getString("message"));
        // contains matches only part of the message, the missing start date.
        assertTrue(notes(result).getJSONObject(2).getString("message").contains("未设置启用日期"));
        // The finish reaches the saved ar_init, not just the view.
        assertTrue(result.getJSONObject("saved").getJSONArray("ar_init").getJSONObject(0).getBooleanValue("isfinishinit"));
    }

    @Test
    public void aListOnOneChosenOrgShowsItsRowAndSetsUpItsPolicy() throws Exception {
        JSONObject scenario = HostScenario.file("init-list.json");
        // fluentPut returns the form object, so mainOrgIds goes on it too; with no row selected,
        // the chosen org decides.
        scenario.getJSONObject("form").fluentPut("selected", new JSONArray()).put("mainOrgIds", array("[200]"));
        scenario.put("steps", array("[{'click':'btn_policy'}]"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        // Only init 10, of org 200, is listed.
        assertEquals("[10]", view.getJSONArray("rows").toJSONString());
        // SELECT_ORG_ID carries the org id as a string.
        assertEquals("200", view.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("SELECT_ORG_ID"));
    }

    @Test
    public void anOrgSearchedInTheFilterIsTheOneWhosePolicyIsSetUp() throws Exception {
        JSONObject scenario = HostScenario.file("init-list.json");
        // The filter offers orgs 100 and 200; the search step narrows to 200 and the policy opens
        // for that org.
        scenario.getJSONObject("form").fluentPut("selected", new JSONArray()).put("filterColumns", JSON.parseObject("{\"org.id\": [\"100\", \"200\"]}"));
        scenario.put("steps", array("[{'search':{'org.id':['200']}},{'click':'btn_policy'}]"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("200", view.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("SELECT_ORG_ID"));
    }

    @Test
    public void closeInitOfARowSelectedLaterCountsItsOrgsOpeningBills() throws Exception {
        JSONObject scenario = HostScenario.file("init-list.json");
        // A limit of 1 lets two bills exceed the volume, so closing raises a confirm with the
        // counts.
        scenario.put("settings", JSON.parseObject("{\"init.datavolume.limit\": 1}"));
        // org is a bare id here, and both bills are opening bills of org 200.
        scenario.getJSONObject("data").put("ar_finarbill", array("[{'id':1,'isperiod':true,'org':200},{'id':2,'isperiod':true,'org':200}]"));
        // Row 10 is selected by a step after the form opens; the count still follows its org.
        scenario.put("steps", array("[{'select':[10]},{'click':'bar_closeinit'}]"));
        JSONObject confirm = HostScenario.run(scenario).getJSONObject("view").getJSONArray("confirms").getJSONObject(0);
        assertTrue(confirm.getString("detail").contains("财务应收单：2张；"));
    }

    @Test
    public void policyOfAnOrgWithBillsIsRefusedAndOneRowIsReconciled() throws Exception {
        JSONObject scenario = HostScenario.file("init-list.json");
        // One invoice on org 100 is enough to refuse resetting its policy.
        scenario.getJSONObject("data").put("ar_invoice", array("[{'id':1,'org':{'_entity':'bos_org','id':100}}]"));
        scenario.put("steps", array("[{'click':'btn_policy'},{'click':'bar_reconciliation'}]"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("该组织存在业务单据，不能重新设置。", notes(result).getJSONObject(0).getString("message"));
        JSONObject form = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_initreconciliation", form.getString("formId"));
        // With one row selected, reconciliation opens for init 9.
        assertEquals(9L, form.getJSONObject("params").getLongValue("initId"));
    }

    @Test
    public void largeOpeningDataAsksBeforeFinishingInTheBackground() throws Exception {
        JSONObject scenario = HostScenario.file("init-edit.json");
        // A limit of 3 is below the five opening bills counted (3 + 1 + 1).
        scenario.put("settings", JSON.parseObject("{\"init.datavolume.limit\": 3}"));
        scenario.put("steps", array("[{'click':'finishinit_btn'},{'answer':'Yes'}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject confirm = result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0);
        // The confirm returns through submitCallBack; answering Yes runs the finish in the
        // background, and the bill still ends finished.
        assertEquals("submitCallBack", confirm.getString("callBackId"));
        assertTrue(confirm.getString("detail").contains("财务应收单：3张；暂估应收单：1张；期初预收单：1张；"));
        assertTrue(result.getJSONObject("view").getJSONArray("messages").getString(0).contains("后台执行"));
        assertTrue(result.getJSONObject("bill").getBooleanValue("isfinishinit"));
    }

    @Test
    public void anticloseOfTheChosenRowAnsweredYesUndoesItsOrgOnly() throws Exception {
        JSONObject scenario = HostScenario.file("init-list.json");
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).put("isfinishinit", true);
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(1).put("isfinishinit", true);
        // Both orgs start finished; the click acts on the row selected in the fixture's form.
        scenario.put("steps", array("[{'click':'bar_anticlose'},{'answer':'Yes'}]"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("1个组织反结束初始化成功。", notes(result).getJSONObject(0).getString("message"));
        JSONArray inits = result.getJSONObject("saved").getJSONArray("ar_init");
        // Only the first init is undone; the other keeps its finished flag.
        assertFalse(inits.getJSONObject(0).getBooleanValue("isfinishinit"));
        assertTrue(inits.getJSONObject(1).getBooleanValue("isfinishinit"));
    }

    @Test
    public void upgradeRemovesAFinishedInitOfAnOrgThatNoLongerExists() throws Exception {
        JSONObject scenario = HostScenario.file("init-upgrade.json");
        // The fifth init is marked finished with a later start date.
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(4).fluentPut("isfinishinit", true).put("startdate", "2024-01-15");
        JSONArray inits = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_init");
        // Being finished does not keep it: two inits remain, 13 second.
        assertEquals(2, inits.size());
        assertEquals(13L, inits.getJSONObject(1).getLongValue("id"));
    }

    /** N3: of an org's two inits without a policy, one stays and is upgraded; only the duplicate goes. */
    @Test
    public void upgradeKeepsOneOfAnOrgsInitsWithoutPolicy() throws Exception {
        JSONObject scenario = HostScenario.file("init-upgrade.json");
        JSONArray data = scenario.getJSONObject("data").getJSONArray("ar_init");
        // A copy of the fourth init under id 15 gives that org a second init without a policy.
        data.add(JSON.parseObject(data.getJSONObject(3).toJSONString()).fluentPut("id", 15));
        JSONArray inits = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_init");
        // The same two inits remain as without the copy, with 13 second.
        assertEquals(2, inits.size());
        assertEquals(13L, inits.getJSONObject(1).getLongValue("id"));
    }

    @Test
    public void upgradeRemovesDuplicateAndOrphanedInitsAndBuildsPolicies() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("init-upgrade.json"));
        JSONObject saved = result.getJSONObject("saved");
        JSONArray inits = saved.getJSONArray("ar_init");
        assertEquals(2, inits.size());
        // Init 9 stays, first.
        assertEquals(9L, inits.getJSONObject(0).getLongValue("id"));
        JSONObject upgraded = inits.getJSONObject(1);
        JSONObject policy = saved.getJSONArray("ar_policy").getJSONObject(1);
        // The upgraded init is linked to the second policy by its policyid.
        assertEquals(policy.getLongValue("id"), upgraded.getLongValue("policyid"));
        assertEquals(202402L, policy.getJSONObject("startperiod").getLongValue("id"));
        assertEquals("2024-02-01", upgraded.getString("currentdate"));
        // The existing policy 41 keeps its id and its place first.
        assertEquals(41L, saved.getJSONArray("ar_policy").getJSONObject(0).getLongValue("id"));
        // fluentPut returns the scenario, so the fixture runs directly with empty data and reports
        // there is nothing to upgrade.
        result = HostScenario.run(HostScenario.file("init-upgrade.json").fluentPut("data", JSON.parseObject("{}")));
        assertEquals("没有需要升级的数据。", notes(result).getJSONObject(0).getString("message"));
    }
}
