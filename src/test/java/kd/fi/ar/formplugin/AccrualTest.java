package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Bad debt and accrual: schemes, aging groups, rules, plans, the accrual run and the reserve lists (D1-D10). */
public class AccrualTest {

    /**
     * Keeps only the first `steps` steps of the file's scenario, so a test can see the state part
     * way through. 0 runs only the opening.
     */
    private static JSONObject runSteps(String file, int steps) throws Exception {
        JSONObject scenario = HostScenario.file(file);
        JSONArray all = scenario.getJSONArray("steps");
        while (all.size() > steps) {
            all.remove(all.size() - 1);
        }
        return HostScenario.run(scenario);
    }

    private static JSONArray rows(JSONObject result, String entry) {
        return result.getJSONObject("bill").getJSONArray(entry);
    }

    // D1
    @Test
    public void spreadSchemeRebuildsRowsByFrequencyAndRefusesEndDaysNotAboveDays() throws Exception {
        // After the first step the grid has twelve rows, the last named m12. After two steps it
        // has four, and after three, one row marked whole.
        JSONArray monthly = rows(runSteps("accrual-scheme-spread.json", 1), "entryentity");
        assertEquals(12, monthly.size());
        assertEquals("m12", monthly.getJSONObject(11).getString("range"));
        assertEquals(4, rows(runSteps("accrual-scheme-spread.json", 2), "entryentity").size());
        JSONArray whole = rows(runSteps("accrual-scheme-spread.json", 3), "entryentity");
        assertEquals(1, whole.size());
        assertEquals("whole", whole.getJSONObject(0).getString("rangecbo"));

        // The full file ends with row 0 at end days 31 and the start-after-end refusal. The range
        // combo is hidden and spreading is disabled.
        JSONObject result = HostScenario.run(HostScenario.file("accrual-scheme-spread.json"));
        JSONObject row = rows(result, "entryentity").getJSONObject(0);
        assertEquals(31, row.getIntValue("enddays"));
        assertEquals("30-31天", row.getString("range"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("起始天数不能大于截止天数。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertFalse(view.getJSONObject("visible").getBoolean("rangecbo"));
        assertFalse(view.getJSONObject("enabled").getBoolean("isspread"));
    }

    @Test
    public void aboveDaysClearsEndDaysAndLaterEndDaysNamesTheRange() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-scheme-spread.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // Each run replays the file from the start with every step added so far. End days 90 names
        // row 0 "30-90天".
        steps.add(HostScenario.parse("{'set': 'enddays', 'row': 0, 'value': 90}"));
        JSONObject row = rows(HostScenario.run(scenario), "entryentity").getJSONObject(0);
        assertEquals("30-90天", row.getString("range"));
        // Turning on above-days clears the end days to 0 and renames the range "30天以上".
        steps.add(HostScenario.parse("{'set': 'isabove', 'row': 0, 'value': true}"));
        row = rows(HostScenario.run(scenario), "entryentity").getJSONObject(0);
        assertEquals(0, row.getIntValue("enddays"));
        assertEquals("30天以上", row.getString("range"));
    }

    // D2
    @Test
    public void factorDialogBuildsFactorRowsAndGridThenSpreadGivesTwelveRows() throws Exception {
        // The factor dialog yields two factors: the second maps to bd_customergroup. The last
        // client call builds the grid with the customer column and a required final column.
        JSONObject result = HostScenario.run(HostScenario.file("accrual-scheme-factor.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("客户,客户分组", bill.getString("accrualfactor"));
        assertEquals("bd_customergroup", bill.getJSONArray("fieldmapentry").getJSONObject(1).getString("entityid"));
        assertEquals(12, bill.getJSONArray("entryentity").size());
        assertEquals(61, bill.getJSONArray("entryentity").getJSONObject(0).getIntValue("enddays"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("accrualfactor", view.getJSONArray("forms").getJSONObject(0).getString("closeCallBack"));
        JSONArray calls = view.getJSONArray("clientCalls");
        JSONArray columns = calls.getJSONObject(calls.size() - 1).getJSONArray("args").getJSONObject(0).getJSONArray("columns");
        assertEquals("bd_customer", columns.getJSONObject(1).getString("entity"));
        assertTrue(columns.getJSONObject(columns.size() - 1).getBooleanValue("mustInput"));
    }

    /** Factors picked by id carry the number and name the dialog's list shows of them. */
    @Test
    public void factorsPickedByIdTakeTheirNumberAndName() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-scheme-factor.json");
        // Only ids come back from the dialog. Number and name are taken from the bos_objecttype
        // rows.
        scenario.getJSONObject("data").put("bos_objecttype", HostScenario.parse("{'r': [{'id': 11, 'number': 'bd_customer', 'name': '客户'},"
            + " {'id': 12, 'number': 'bd_customergroup', 'name': '客户分组'}]}").getJSONArray("r"));
        scenario.put("steps", HostScenario.parse("{'s': [{'button': 'accrualfactor'}, {'closed': 'accrualfactor', 'selected': [{'id': 11}, {'id': 12}]}]}").getJSONArray("s"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("客户,客户分组", bill.getString("accrualfactor"));
        assertEquals("bd_customergroup", bill.getJSONArray("fieldmapentry").getJSONObject(1).getString("entityid"));
    }

    /** Both scheme editors: rows rebuilt by spread keep row 1's factor values; a second factor set on a row clears its first. */
    @Test
    public void rebuiltRowsKeepTheFactorValuesAndOneFactorClearsTheOther() throws Exception {
        // Both editors must behave alike. The assertion message names the plugin that failed.
        for (String plugin : new String[] {"AccSchemeEdit", "AccrualSchemeEdit"}) {
            JSONObject scenario = HostScenario.file("accrual-scheme-factor.json");
            scenario.getJSONObject("form").put("plugins", new JSONArray().fluentAdd("kd.fi.ar.formplugin." + plugin));
            scenario.getJSONObject("data").fluentPut("bd_customer", HostScenario.parse("{'r': [{'id': 300, 'name': 'C'}]}").getJSONArray("r"))
                .put("bd_customergroup", HostScenario.parse("{'r': [{'id': 40, 'name': 'G'}]}").getJSONArray("r"));
            JSONArray steps = scenario.getJSONArray("steps");
            // Steps after the third are replaced. Row 0 gets customer 300, spreading is turned off
            // and on again, and row 5 gets group 40.
            steps.subList(3, steps.size()).clear();
            steps.addAll(HostScenario.parse("{'s': [{'set': 'mulbdfactor0', 'row': 0, 'value': [300]}, {'set': 'isspread', 'value': false},"
                + " {'set': 'isspread', 'value': true}, {'set': 'mulbdfactor1', 'row': 5, 'value': [40]}]}").getJSONArray("s"));
            JSONArray rows = rows(HostScenario.run(scenario), "entryentity");
            assertEquals(plugin, 12, rows.size());
            // Row 11 was rebuilt by the spread and still carries row 0's customer 300.
            assertEquals(plugin, 300, rows.getJSONObject(11).getJSONArray("mulbdfactor0").getJSONObject(0).getJSONObject("fbasedataid").getIntValue("id"));
            JSONArray cleared = rows.getJSONObject(5).getJSONArray("mulbdfactor0");
            // Setting the second factor on row 5 cleared its first.
            assertTrue(plugin, cleared == null || cleared.isEmpty());
        }
    }

    @Test
    public void storedSchemeWithFactorsRebuildsItsGridOnOpenAndFiltersCustomersByMaster() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-scheme-factor.json");
        JSONObject scheme = scenario.getJSONObject("data").getJSONArray("ar_accrualscheme").getJSONObject(0);
        // A stored scheme's factor grid is rebuilt on open. The customer picker is filtered to
        // master records.
        scheme.put("accrualfactor", "客户");
        scheme.put("fieldmapentry", HostScenario.parse("{'r': [{'datatype': '0', 'entityid': 'bd_customer', 'fieldname': '客户', 'fieldkey': 'mulbdfactor0'}]}").getJSONArray("r"));
        scenario.put("steps", HostScenario.parse("{'s': [{'f7': 'mulbdfactor0', 'row': 0}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        JSONArray columns = view.getJSONArray("clientCalls").getJSONObject(0).getJSONArray("args").getJSONObject(0).getJSONArray("columns");
        assertEquals("bd_customer", columns.getJSONObject(1).getString("entity"));
        assertEquals("[(id = masterid)]", view.getJSONArray("forms").getJSONObject(0).getString("filters"));
        assertEquals("bd_customer", view.getJSONArray("forms").getJSONObject(0).getString("billFormId"));
        // customer as the third factor: its mulbdfactor2 (a MulBasedataProp) is a MulBasedataEdit as well
        scheme.put("fieldmapentry", HostScenario.parse("{'r': [{'datatype': '0', 'entityid': 'bd_supplier', 'fieldkey': 'mulbdfactor0'}, {'datatype': '0',"
            + " 'entityid': 'bd_customergroup', 'fieldkey': 'mulbdfactor1'}, {'datatype': '0', 'entityid': 'bd_customer', 'fieldkey': 'mulbdfactor2'}]}").getJSONArray("r"));
        scenario.put("steps", HostScenario.parse("{'s': [{'f7': 'mulbdfactor2', 'row': 0}]}").getJSONArray("s"));
        assertEquals("[(id = masterid)]", HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters"));
    }

    /** A stored scheme opened from its list opens as a base-data form, its factor grid rebuilt (getEntityType) as when opened on its own. */
    @Test
    public void schemeOpenedFromItsListRebuildsItsFactorGrid() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-scheme-factor.json");
        scenario.getJSONObject("data").getJSONArray("ar_accrualscheme").getJSONObject(0).put("fieldmapentry",
            HostScenario.parse("{'r': [{'datatype': '0', 'entityid': 'bd_customer', 'fieldname': '客户', 'fieldkey': 'mulbdfactor0'}]}").getJSONArray("r"));
        // Opened from the list: the hyperlink opens a child form, checked like a scheme opened on
        // its own.
        scenario.put("form", HostScenario.parse("{'formId': 'ar_accrualscheme', 'list': true, 'plugins': []}"));
        scenario.put("steps", HostScenario.parse("{'s': [{'hyperlink': 'number', 'row': 0}, {'child': {'plugins': ['kd.fi.ar.formplugin.AccrualSchemeEdit'],"
            + " 'steps': [{'f7': 'mulbdfactor0', 'row': 0}]}}]}").getJSONArray("s"));
        JSONObject child = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0);
        assertEquals("bd_customer", child.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("billFormId"));
    }

    /** A scheme made by its list's new is enabled, as base data is: opened again it shows as enabled (range, not days/enddays). */
    @Test
    public void newSchemeFromItsListIsSavedEnabled() throws Exception {
        // New from the list, saved, refreshed and reopened as the second child. It is enabled and
        // shows the range, not the days fields.
        JSONObject scenario = HostScenario.parse("{'form': {'formId': 'ar_accrualscheme', 'list': true, 'plugins': []}, 'steps': [{'operation': 'new'},"
            + " {'child': {'plugins': ['kd.fi.ar.formplugin.AccrualSchemeEdit'], 'steps': [{'set': 'accrualmethod', 'value': 'acctAgeAnalysis'}, {'operation': 'save'}]}},"
            + " {'operation': 'refresh'}, {'hyperlink': 'number', 'row': 0}, {'child': {'plugins': ['kd.fi.ar.formplugin.AccrualSchemeEdit'], 'steps': []}}]}");
        JSONObject reopened = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(1);
        assertEquals("1", reopened.getJSONObject("bill").getString("enable"));
        assertFalse(reopened.getJSONObject("view").getJSONObject("visible").containsKey("days"));
    }

    /** A row added to a stored scheme (its grid row selected first) asks to save on close, unless it was opened to view. */
    @Test
    public void closingASchemeWithAnAddedRowAsksToSaveUnlessOpenedToView() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-scheme-factor.json");
        // Row 0 is selected before newentry, so the added row makes two rows.
        scenario.put("steps", HostScenario.parse("{'s': [{'selectRows': 'entryentity', 'rows': [0]}, {'operation': 'newentry'}, {'exit': true}]}")
            .getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(2, rows(result, "entryentity").size());
        assertTrue(result.getJSONObject("view").getBooleanValue("askSave"));
        // The same steps in VIEW status close without asking.
        scenario.getJSONObject("form").put("status", "VIEW");
        assertTrue(HostScenario.run(scenario).getJSONObject("view").getBooleanValue("closed"));
    }

    private static JSONObject object(String json) {
        return HostScenario.parse(json);
    }

    private static JSONArray saved(JSONObject result, String entity) {
        return result.getJSONObject("saved").getJSONArray(entity);
    }

    // D3
    @Test
    public void reserveListDefaultsOrgAndItsPeriodsAndSearchFiltersOrgAndPeriod() throws Exception {
        // Opening only: the org filter defaults to the user's org 100 and the period combo holds
        // that org's periods 4 and 5.
        JSONObject opened = runSteps("accrual-reserve-list.json", 0).getJSONObject("view");
        assertEquals("100", opened.getJSONObject("pageCache").getString("org.id"));
        assertEquals("[1001,1002,1003,1005]", opened.getJSONArray("rows").toJSONString()); // the org filter starts on the user's org 100
        assertEquals("[\"4=2024年2期\",\"5=2024年3期\"]",
            opened.getJSONObject("filterPanel").getJSONObject("period.id").getJSONArray("comboItems").toJSONString());
        // The full file's search narrows the rows to 1004 and the periods to period 5.
        JSONObject view = HostScenario.run(HostScenario.file("accrual-reserve-list.json")).getJSONObject("view");
        assertEquals("[1004]", view.getJSONArray("rows").toJSONString());
        assertEquals("[\"5=2024年3期\"]", view.getJSONObject("filterPanel").getJSONObject("period.id").getJSONArray("comboItems").toJSONString());
    }

    // D4
    @Test
    public void summaryGroupsReservesByOrgPolicyPeriodAndCurrencyAndLinksToTheReport() throws Exception {
        // After the first step the summary is empty. The full run groups the reserves into three
        // rows.
        assertTrue(runSteps("accrual-reserve-summary.json", 1).getJSONObject("view").getJSONArray("data").isEmpty());
        JSONObject view = HostScenario.run(HostScenario.file("accrual-reserve-summary.json")).getJSONObject("view");
        JSONArray data = view.getJSONArray("data");
        assertEquals(3, data.size());
        assertEquals(0, new java.math.BigDecimal("450").compareTo(data.getJSONObject(0).getBigDecimal("balanceamt")));
        assertEquals("美元", data.getJSONObject(1).getJSONObject("currency").getString("name"));
        assertEquals(200, data.getJSONObject(2).getJSONObject("org").getIntValue("id"));
        assertEquals("[\"id=Id (hidden)\",\"seq\",\"org.name=核算主体\",\"policytype.name=政策类型\",\"period.name=计提期间\",\"currency.name=结算币\","
            + "\"balanceamt=坏账准备 (link)\"]", view.getJSONArray("columns").toJSONString()); // the columns AccrualReserveRptList makes
        assertEquals(1, view.getJSONArray("forms").size()); // the link opens the report, not the reserve
        JSONObject report = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_baddebtreserve_rpt", report.getString("formId"));
        // The link carries the clicked row's org, policy type, period and currency as report
        // filters.
        assertEquals("[\"q_org.id = 100\",\"q_policytype.id = 2\",\"q_period.id = 5\",\"q_currency.id = 1\"]", report.getJSONArray("filter").toJSONString());
        assertFalse(view.getJSONObject("visible").getBoolean("tblgenvoucher"));
    }

    // D5
    @Test
    public void agingSectionsAreBuiltFromTheBoundsAndAnEndDayNotAboveTheStartIsRefused() throws Exception {
        // Sections are named from start and end days. The third row, above-days, is named from its
        // start of 91.
        JSONObject result = HostScenario.run(HostScenario.file("accrual-aging-sections.json"));
        JSONArray rows = saved(result, "ar_accrualaging").getJSONObject(0).getJSONArray("entry");
        assertEquals("0-30天", rows.getJSONObject(0).getString("e_section"));
        assertEquals("31-90天", rows.getJSONObject(1).getString("e_section"));
        assertEquals("91天以上", rows.getJSONObject(2).getString("e_section"));
        assertEquals("第2行，截止天数应大于起始天数。", result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    /** A header field's change comes with row index -1, which AccrualAgingEdit skips: a group with no rows takes a new number. */
    @Test
    public void headerEditOnAGroupWithoutRowsIsTaken() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-aging-sections.json");
        // A header edit arrives with row -1. It must not be refused for lacking rows.
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'number', 'value': 'ZL-009'}]}").getJSONArray("s"));
        assertEquals("ZL-009", HostScenario.run(scenario).getJSONObject("bill").getString("number"));
    }

    /** An integer field the user clears holds 0, as the platform's: the row's end day is 0 and its section cleared. */
    @Test
    public void clearingAnEndDayLeavesZeroAndNoSection() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-aging-sections.json");
        // Removes steps three to eight, so row 0 keeps the edits the file starts with before its
        // end day is cleared.
        scenario.getJSONArray("steps").subList(3, 9).clear();
        scenario.getJSONArray("steps").add(object("{'set': 'e_endday', 'row': 0, 'value': null}"));
        JSONObject row = rows(HostScenario.run(scenario), "entry").getJSONObject(0);
        assertEquals("0 ", row.get("e_endday") + " " + row.get("e_section"));
    }

    @Test
    public void saveRechecksTheSectionsAndAboveDaysMustBeTheLastRow() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-aging-sections.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // Without the sixth step, save meets row 2's end day below its start and saves nothing.
        steps.remove(5);
        JSONObject result = HostScenario.run(scenario);
        assertEquals("第2行，截止天数应大于起始天数。", result.getString("error"));
        assertTrue(result.getJSONObject("saved") == null);
        // The refusal stays in error from the first save. The added save of end day 90 goes
        // through and names row 3 "91天以上".
        steps.add(object("{'set': 'e_endday', 'row': 1, 'value': 90}"));
        steps.add(object("{'operation': 'save'}"));
        result = HostScenario.run(scenario); // the refusal ended only its request: corrected, the bill saves
        assertEquals("第2行，截止天数应大于起始天数。", result.getString("error"));
        assertEquals("91天以上", saved(result, "ar_accrualaging").getJSONObject(0).getJSONArray("entry").getJSONObject(2).getString("e_section"));

        scenario = HostScenario.file("accrual-aging-sections.json");
        steps = scenario.getJSONArray("steps");
        // Above-days on row 1, which is not the last row, is turned back off.
        steps.set(7, object("{'set': 'e_isdaymore', 'row': 1, 'value': true}"));
        steps.remove(8);
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertFalse(bill.getJSONArray("entry").getJSONObject(1).getBooleanValue("e_isdaymore"));

        scenario = HostScenario.file("accrual-aging-sections.json");
        steps = scenario.getJSONArray("steps");
        // A new row after the above-days row is refused on save.
        steps.set(8, object("{'operation': 'newentry'}"));
        assertEquals("打开天以上开关的行必须是最后一行。", HostScenario.run(scenario).getString("error"));
    }

    /** Row 1's end day moved to 40 starts row 2 at 41 (41-90天); a start day of 50 on row 2 is refused and put back to 41. */
    @Test
    public void movingAnEndDayStartsTheNextRowAfterItAndAStartDayOffItIsRefused() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-aging-sections.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // Row 0's end day of 40 moves row 1's start to 41. The one notification left is row 2's
        // end day 20.
        steps.subList(6, steps.size()).clear();
        steps.add(object("{'set': 'e_endday', 'row': 0, 'value': 40}"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(1, result.getJSONObject("view").getJSONArray("notifications").size()); // only row 2's end day 20
        assertEquals("41-90天", rows(result, "entry").getJSONObject(1).getString("e_section"));
        // A start day of 50 does not join row 0's end of 40. It is refused and put back to 41.
        steps.add(object("{'set': 'e_startday', 'row': 1, 'value': 50}"));
        result = HostScenario.run(scenario);
        assertEquals("第2行，本行设置的起始天数应与上一行截止天数衔接。", result.getJSONObject("view").getJSONArray("notifications").getJSONObject(1).getString("message"));
        assertEquals(41, rows(result, "entry").getJSONObject(1).getIntValue("e_startday"));
    }

    /** By year: an end year on a new row 2 not above row 1's is refused and the row keeps its empty end year (the restore raises no new check). */
    @Test
    public void yearGroupRefusesAnEndYearNotAboveThePreviousRowsAndRestoresIt() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-aging-sections.json");
        // By year: one year is 365 days. Row 1's end year of 1 does not exceed row 0's, so it is
        // refused and reset to empty (0).
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'grouptype', 'value': '0'}, {'operation': 'newentry'}, {'set': 'e_endyear', 'row': 0, 'value': 1},"
            + " {'operation': 'newentry'}, {'set': 'e_endyear', 'row': 1, 'value': 1}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("输入的截止年数应大于上一行截止年数。", result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals(0, rows(result, "entry").getJSONObject(1).getIntValue("e_endyear"));
        assertEquals(365, rows(result, "entry").getJSONObject(0).getIntValue("e_endday")); // one year of daysofyear 365
    }

    // D6
    @Test
    public void agingListNamesTheUseOrgFilterAndSearchesByIt() throws Exception {
        // One step shows orgs 1 and 2 under the use-org caption. The full file's search finds
        // none.
        JSONObject view = runSteps("accrual-aging-list.json", 1).getJSONObject("view");
        assertEquals("使用组织", view.getJSONObject("filterPanel").getJSONObject("useorg.id").getString("caption"));
        assertEquals("[1,2]", view.getJSONArray("rows").toJSONString());
        assertTrue(HostScenario.run(HostScenario.file("accrual-aging-list.json")).getJSONObject("view").getJSONArray("rows").isEmpty());
        JSONObject scenario = HostScenario.file("accrual-aging-list.json");
        // ZL-002 assigned to org 200 is listed for main org 200, and also when searching by use
        // org 200.
        scenario.getJSONObject("data").getJSONArray("ar_accrualaging").getJSONObject(1).put("useorgs",
            HostScenario.parse("{'r':[{'fbasedataid':{'_entity':'bos_org','id':200}}]}").getJSONArray("r"));
        scenario.getJSONObject("form").put("mainOrgIds", new JSONArray(java.util.Arrays.asList(200)));
        scenario.remove("steps");
        assertEquals("[2]", HostScenario.run(scenario).getJSONObject("view").getJSONArray("rows").toJSONString());
        scenario.getJSONObject("form").remove("mainOrgIds"); // searching by use org shows what that org may use, ZL-002 assigned to it
        scenario.put("steps", HostScenario.parse("{'s': [{'search': {'useorg.id': ['200']}}]}").getJSONArray("s"));
        assertEquals("[2]", HostScenario.run(scenario).getJSONObject("view").getJSONArray("rows").toJSONString());
    }

    // D7
    @Test
    public void ruleDialogReturnsAGoodRuleToItsParent() throws Exception {
        // A good rule closes the dialog and returns its number, object, rates and offset. The
        // missing-object notice comes from an earlier step.
        JSONObject view = HostScenario.run(HostScenario.file("accrual-rule.json")).getJSONObject("view");
        assertTrue(view.getBooleanValue("closed"));
        JSONObject data = view.getJSONObject("returnData");
        assertEquals("R02", data.getString("number"));
        assertEquals(1, data.getIntValue("entityobject"));
        JSONArray rates = data.getJSONArray("rate");
        assertEquals(2, rates.getJSONObject(2).getIntValue("seq"));
        assertEquals(0, new java.math.BigDecimal("50").compareTo(rates.getJSONObject(2).getBigDecimal("accrualrate")));
        // Row 1 starts one day after row 0's end of 30.
        assertEquals("31 90", rates.getJSONObject(1).getString("startdays") + " " + rates.getJSONObject(1).getString("enddays"));
        assertEquals("nooffset duedate", data.getString("offset") + " " + data.getString("agingstartdatefield"));
        assertEquals("计提对象不能为空。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals("[\"bizdate\",\"duedate\",\"exratedate\"]", view.getJSONObject("controls").getJSONObject("agingstartdatefield").getJSONArray("comboItems").toJSONString());
    }

    @Test
    public void ruleDialogRefusesADuplicateNumberAMissingRateAndMissingOffsetRows() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-rule.json");
        // Number R01 already exists, so it is refused.
        scenario.getJSONArray("steps").set(0, object("{'set': 'number', 'value': 'R01'}"));
        assertEquals("计提信息中编码“R01”已存在。", HostScenario.run(scenario).getString("error"));

        scenario = HostScenario.file("accrual-rule.json");
        // Removing the rate step leaves a row without a rate. Nothing is returned.
        scenario.getJSONArray("steps").remove(8);
        JSONObject result = HostScenario.run(scenario);
        assertEquals("请补充计提比率。", result.getString("error"));
        assertFalse(result.getJSONObject("view").containsKey("returnData"));

        scenario = HostScenario.file("accrual-rule.json");
        // An offset rule with its only match row deleted is refused, though the three match combos
        // are filled.
        scenario.getJSONArray("steps").set(4, object("{'set': 'offset', 'value': 'recoffsetrev'}"));
        scenario.getJSONArray("steps").add(8, object("{'deleteRow': 'offsetentry', 'rows': [0]}"));
        result = HostScenario.run(scenario);
        assertEquals("请录入抵消规则分录。", result.getString("error"));
        JSONObject controls = result.getJSONObject("view").getJSONObject("controls");
        assertTrue(controls.getJSONObject("o_receivedfield").getJSONArray("comboItems").contains("asstact"));
        assertTrue(controls.getJSONObject("o_recbillfield").getJSONArray("comboItems").contains("corebillno"));
        assertTrue(controls.getJSONObject("o_offsetbillfield").getJSONArray("comboItems").contains("asstact"));
    }

    /** Opened on a stored rule (custom params as the plan hands them: its rates a list of objects), the dialog shows and returns them. */
    @Test
    public void ruleDialogOpenedOnAStoredRuleShowsItsRatesAndOffsetRows() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-rule.json");
        JSONObject params = scenario.getJSONObject("form").getJSONObject("params");
        // Stored rates arrive as a list of objects, and offset rows and formula as JSON text. OK
        // returns them unchanged.
        params.putAll(object("{'number': 'R05', 'name': '旧规则', 'offset': 'recoffsetbus', 'accrualentityobj': 1, 'agingstartdatefield': 'bizdate',"
            + " 'accrualRates': [{'seq': 0, 'accrualrate': 5}, {'seq': 1, 'accrualrate': 15}, {'seq': 2, 'accrualrate': 60}]}"));
        params.put("offsetvo", "[{\"recbillfield\": \"payer\", \"offsetbillfield\": \"asstact\"}]");
        params.put("formula", "{\"filterCondition\": {\"filterRow\": [{\"fieldName\": \"entry.e_material\", \"compareType\": \"in\", \"value\": [3]}]}}");
        scenario.put("steps", HostScenario.parse("{'s': [{'button': 'btnok'}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertTrue(view.getJSONObject("controls").getJSONObject("o_offsetbillfield").getJSONArray("comboItems").contains("asstact")); // ar_busbill's fields
        JSONObject data = view.getJSONObject("returnData");
        assertEquals(0, new java.math.BigDecimal("60").compareTo(data.getJSONArray("rate").getJSONObject(2).getBigDecimal("accrualrate")));
        assertEquals("payer", data.getJSONArray("offsetvo").getJSONObject(0).getString("recbillfield"));
        // An entry field's condition is described by its own caption, without the entry prefix.
        assertEquals("e_material in 3", JSONObject.parseObject(data.getString("exprission")).getString("exprTran")); // an entry field's own caption
    }

    // D8
    @Test
    public void assigningADefaultAgingGroupClearsTheOtherDefaultOfTheSameGroupType() throws Exception {
        // Assigning ZL-001 to org 200 as default clears the other default of its group type only.
        JSONObject result = HostScenario.run(HostScenario.file("accrual-aging-assign.json"));
        JSONArray agings = saved(result, "ar_accrualaging");
        assertTrue(agings.getJSONObject(0).getBooleanValue("isdefault"));
        assertEquals(200, agings.getJSONObject(0).getJSONArray("useorgs").getJSONObject(0).getJSONObject("fbasedataid").getIntValue("id"));
        assertFalse(agings.getJSONObject(1).getBooleanValue("isdefault"));
        assertTrue(agings.getJSONObject(2).getBooleanValue("isdefault"));
        assertTrue(agings.getJSONObject(3).getBooleanValue("isdefault"));

        // An org already assigned is not added a second time.
        JSONObject scenario = HostScenario.file("accrual-aging-assign.json"); // ZL-001 already assigned to org 200 keeps one row of it
        scenario.getJSONObject("data").getJSONArray("ar_accrualaging").getJSONObject(0)
            .put("useorgs", HostScenario.parse("{'r': [{'fbasedataid': {'_entity': 'bos_org', 'id': 200}}]}").getJSONArray("r"));
        assertEquals(1, saved(HostScenario.run(scenario), "ar_accrualaging").getJSONObject(0).getJSONArray("useorgs").size());
    }

    @Test
    public void assigningADefaultGroupOfBothTypesClearsTheDefaultsOfEachType() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-aging-assign.json");
        // Assigning group 4 clears the defaults of both group types.
        scenario.getJSONObject("assign").put("dataIds", HostScenario.parse("{'r': [4]}").getJSONArray("r"));
        JSONArray agings = saved(HostScenario.run(scenario), "ar_accrualaging");
        assertFalse(agings.getJSONObject(1).getBooleanValue("isdefault"));
        assertFalse(agings.getJSONObject(2).getBooleanValue("isdefault"));
    }

    // D9
    @Test
    public void planSaveRefusesADuplicateNumberAndSavesTwoGoodCards() throws Exception {
        // A duplicate card number is refused. The bill keeps three rate rows and the first card's
        // title.
        JSONObject result = HostScenario.run(HostScenario.file("accrual-plan.json"));
        assertEquals("计提信息“编码” 值 “R01” 重复，请重新输入。", result.getString("error"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(3, bill.getJSONArray("entryentity").size());
        assertEquals("账龄计提一", bill.getJSONArray("ruleentry").getJSONObject(0).getString("c_titlename"));
        assertEquals("[\"bizdate\",\"duedate\",\"exratedate\",\"planentity.planduedate\"]", result.getJSONObject("view").getJSONObject("controls")
            .getJSONObject("agingstartdatefield").getJSONArray("comboItems").toJSONString());

        JSONObject scenario = HostScenario.file("accrual-plan.json");
        // With the second card renamed R02, save keeps two cards. The second stores bizdate and a
        // 50 rate.
        scenario.getJSONArray("steps").set(8, object("{'set': 'rulenumber', 'value': 'R02'}"));
        // Inserted early: the object picker is filtered to enabled objects of both receivable
        // bills.
        scenario.getJSONArray("steps").add(3, object("{'f7': 'accrualobject'}")); // a receivable context offers both AR bills' objects
        result = HostScenario.run(scenario);
        assertEquals("[(enable = 1 and (entityobject in [ar_finarbill, ar_busbill]))]",
            result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters"));
        JSONArray cards = saved(result, "ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry");
        assertEquals(2, cards.size());
        assertEquals("bizdate", cards.getJSONObject(1).getString("c_agingstartdate"));
        assertTrue(cards.getJSONObject(1).getString("c_accrualrate_tag").contains("\"accrualrate\":50"));
    }

    /** A new plan or aging group opened with only number and name is the current org's: the plan takes its default aging group, and has a card. */
    @Test
    public void newPlanAndAgingGroupAreTheCurrentOrgs() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        // Only number and name given: the org comes from the context, the default aging group's
        // rates fill in, and one card exists.
        scenario.put("context", HostScenario.parse("{'userId': 1, 'orgId': 100}"));
        scenario.getJSONObject("form").put("bill", HostScenario.parse("{'number': 'FA-002', 'name': 'N'}"));
        scenario.getJSONArray("steps").subList(7, scenario.getJSONArray("steps").size()).clear();
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(100L, bill.getJSONObject("useorg").getLongValue("id"));
        assertEquals("R01", bill.getJSONArray("ruleentry").getJSONObject(0).getString("c_number"));
        assertEquals(new java.math.BigDecimal("50.00"), bill.getJSONArray("entryentity").getJSONObject(2).getBigDecimal("e_accrualrate"));
        scenario = HostScenario.file("accrual-aging-sections.json");
        scenario.put("context", HostScenario.parse("{'userId': 1, 'orgId': 100}"));
        // An aging group without a use org takes the current org and saves its three rows.
        scenario.getJSONObject("form").getJSONObject("bill").remove("useorg");
        assertEquals(3, saved(HostScenario.run(scenario), "ar_accrualaging").getJSONObject(0).getJSONArray("entry").size());
    }

    /** Deleting the selected card selects the one left, whose values the panel then shows, so save keeps that card whole. */
    @Test
    public void deletingACardShowsTheCardLeftAndSaveKeepsIt() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        JSONArray steps = scenario.getJSONArray("steps");
        steps.set(8, object("{'set': 'rulenumber', 'value': 'R02'}"));
        // The second card is deleted while selected. The first is reselected and saved whole.
        steps.addAll(13, HostScenario.parse("{'s': [{'button': 'deleterule'}, {'answer': 'Yes'}]}").getJSONArray("s"));
        JSONArray cards = saved(HostScenario.run(scenario), "ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry");
        assertEquals(1, cards.size());
        assertEquals("R01 账龄计提一 账龄计提一 duedate", cards.getJSONObject(0).getString("c_number") + " " + cards.getJSONObject(0).getString("c_cardname")
            + " " + cards.getJSONObject(0).getString("c_titlename") + " " + cards.getJSONObject(0).getString("c_agingstartdate"));
    }

    /** Deleting the first of two cards shows the second in the panel, so save keeps the second card's own values. */
    @Test
    public void deletingTheFirstCardShowsTheSecondAndSaveKeepsIt() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        JSONArray steps = scenario.getJSONArray("steps");
        steps.set(8, object("{'set': 'rulenumber', 'value': 'R02'}"));
        // Clicking card 0 first: its deletion leaves R02, saved with its own bizdate.
        steps.addAll(13, HostScenario.parse("{'s': [{'rowClick': 'ruleentry', 'row': 0}, {'button': 'deleterule'}, {'answer': 'Yes'}]}").getJSONArray("s"));
        JSONObject card = saved(HostScenario.run(scenario), "ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0);
        assertEquals("R02 bizdate", card.getString("c_number") + " " + card.getString("c_agingstartdate"));
    }

    /** accrual-plan.json opened on a stored plan (BadDebtAccrualPlanEdit, afterLoadData): the plan's JSON, with its id. */
    private static JSONObject storedPlan(String plan) throws Exception {
        // The stored plan replaces the file's plans and opens by its id.
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        JSONObject stored = HostScenario.parse(plan);
        scenario.getJSONObject("data").put("ar_baddebtaccrualplan", new JSONArray(java.util.Collections.singletonList(stored)));
        scenario.put("form", HostScenario.parse("{'formId': 'ar_baddebtaccrualplan', 'billId': " + stored.get("id")
            + ", 'plugins': ['kd.fi.ar.formplugin.baddebtnew.BadDebtAccrualPlanEdit']}"));
        return scenario;
    }

    /** Deleting a stored plan's card (the model's deleteEntryRow) changes the plan: closing asks to save, the card left is numbered 1. */
    @Test
    public void closingAStoredPlanAfterDeletingACardAsksToSave() throws Exception {
        JSONObject scenario = storedPlan("{'id': 78, 'number': 'FA-078', 'enable': '0',"
            + " 'useorg': 100, 'ruleentry': [{'c_number': 'K1', 'c_cardname': '卡一', 'c_accrualentityobj': 1, 'c_aginggroup': 1, 'c_accrualrate_tag': '[]'},"
            + " {'c_number': 'K2', 'c_cardname': '卡二', 'c_accrualentityobj': 1, 'c_aginggroup': 1, 'c_accrualrate_tag': '[]'}]}");
        // Deleting a card changes the stored plan. The remaining K2 is renumbered 1, and closing
        // asks to save.
        scenario.put("steps", HostScenario.parse("{'s': [{'button': 'deleterule'}, {'answer': 'Yes'}, {'exit': true}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(true, result.getJSONObject("view").get("askSave"));
        assertEquals("K2 1", rows(result, "ruleentry").getJSONObject(0).getString("c_number") + " " + rows(result, "ruleentry").getJSONObject(0).get("seq"));
    }

    /** A new plan is enabled (enable "1", the base data's default): closing it after an edit asks nothing (BadDebtAccrualPlanEdit.beforeClosed). */
    @Test
    public void closingANewPlanAsksNothingAsItIsEnabled() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        // With no enable given the plan takes "1", so closing after an edit asks nothing.
        scenario.getJSONObject("form").getJSONObject("bill").remove("enable");
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'number', 'value': 'FA-002'}, {'exit': true}]}").getJSONArray("s"));
        assertEquals(false, HostScenario.run(scenario).getJSONObject("view").get("askSave"));
    }

    /** A plan is base data: audit moves its status to C, so an enabled plan takes no new card; disable clears enable, so it does. */
    @Test
    public void auditedEnabledPlanRefusesANewCardUntilDisabled() throws Exception {
        JSONObject scenario = storedPlan("{'id': 79, 'number': 'FA-079', 'enable': '1',"
            + " 'status': 'A', 'useorg': 100, 'ruleentry': [{'c_number': 'K1', 'c_cardname': '卡一', 'c_accrualentityobj': 1, 'c_aginggroup': 1,"
            + " 'c_accrualrate_tag': '[]'}]}");
        // Audit sets status C while enabled, so a new card is refused. After disable a second card
        // is added.
        scenario.put("steps", HostScenario.parse("{'s': [{'operation': 'audit'}, {'button': 'addimg'}, {'operation': 'disable'},"
            + " {'button': 'addimg'}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("启用状态下不能新增计提规则。", result.get("error"));
        assertEquals("0 C 2", result.getJSONObject("bill").getString("enable") + " " + result.getJSONObject("bill").getString("status")
            + " " + rows(result, "ruleentry").size());
    }

    /**
     * A stored plan's rate rows (given without seq, which the platform numbers) keep their sections through save, refresh and a second save;
     * a refresh with the second card shown leaves that card its own values (the client clicks the first card after the response);
     * closing after a rate edit asks nothing, the rates being the form's panel, no saved field (skipNoField).
     */
    @Test
    public void storedPlanSavedTwiceKeepsItsCardsRates() throws Exception {
        JSONObject scenario = storedPlan("{'id': 77, 'number': 'FA-077', 'enable': '0',"
            + " 'useorg': 100, 'aginggroup': 1, 'accrualobject': 1, 'rulenumber': 'K1', 'rulename': '卡一', 'accrualcontext': '0',"
            + " 'agingstartdatefield': 'duedate', 'ruleentry': [{'c_number': 'K1', 'c_cardname': '卡一', 'c_accrualcontext': '0',"
            + " 'c_accrualentityobj': 1, 'c_agingstartdate': 'duedate', 'c_aginggroup': 1}, {'c_number': 'K2', 'c_cardname': '卡二',"
            + " 'c_accrualcontext': '0', 'c_accrualentityobj': 1, 'c_agingstartdate': 'bizdate', 'c_aginggroup': 1,"
            + " 'c_accrualrate_tag': '[{\\'seq\\':0,\\'accrualrate\\':4}]'}]}");
        scenario.getJSONObject("data").getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0)
            .put("c_accrualrate_tag", "[{\"section\":\"0-30天\",\"seq\":0,\"enddays\":30,\"accrualrate\":3.00},"
                + "{\"section\":\"31天以上\",\"seq\":1,\"startdays\":31,\"daymore\":true,\"accrualrate\":10.00}]");
        // Rate rows edited, saved, refreshed with card 2 shown, and saved again. Each card keeps
        // its own values.
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'e_accrualrate', 'row': 1, 'value': 15.00}, {'operation': 'save'},"
            + " {'rowClick': 'ruleentry', 'row': 1}, {'operation': 'refresh'}, {'operation': 'save'}, {'rowClick': 'ruleentry', 'row': 0},"
            + " {'set': 'e_accrualrate', 'row': 0, 'value': 4.00}, {'exit': true}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(null, result.getJSONObject("view").get("confirms"));
        // The rate grid is a panel with no saved field, so editing it alone never asks to save.
        assertEquals("closing with only the panel (skipNoField) changed asks nothing", false, result.getJSONObject("view").get("askSave"));
        assertEquals(null, result.get("error"));
        JSONArray cards = saved(result, "ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry");
        assertEquals("K2 bizdate", cards.getJSONObject(1).getString("c_number") + " " + cards.getJSONObject(1).getString("c_agingstartdate"));
        String rates = cards.getJSONObject(0).getString("c_accrualrate_tag");
        assertTrue(rates, rates.contains("\"accrualrate\":15.0") && rates.contains("\"section\":\"31天以上\",\"seq\":1"));
    }

    /** A stored card's condition joined by or (the row's logic "1") is saved again as or, its description too. */
    @Test
    public void storedPlanSavedAgainKeepsItsConditionsOr() throws Exception {
        JSONObject scenario = storedPlan("{'id': 76, 'number': 'FA-076', 'enable': '0',"
            + " 'useorg': 100, 'ruleentry': [{'c_number': 'K1', 'c_cardname': '卡一', 'c_accrualcontext': '0', 'c_accrualentityobj': 1,"
            + " 'c_agingstartdate': 'duedate', 'c_aginggroup': 1, 'c_accrualrate_tag': '[{\\'seq\\':0,\\'accrualrate\\':4}]'}]}");
        scenario.getJSONObject("data").getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0)
            .put("c_condition_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"unsettleamount\",\"compareType\":\">=\",\"value\":[\"1000\"],"
                + "\"logic\":\"1\"},{\"fieldName\":\"bizdate\",\"compareType\":\"<\",\"value\":[\"2024-01-01\"]}]}}");
        scenario.put("steps", HostScenario.parse("{'s': [{'operation': 'save'}]}").getJSONArray("s"));
        JSONObject condition = JSONObject.parseObject(saved(HostScenario.run(scenario), "ar_baddebtaccrualplan").getJSONObject(0)
            .getJSONArray("ruleentry").getJSONObject(0).getString("c_condition_tag"));
        assertTrue(condition.getString("exprTran"), condition.getString("exprTran").contains(" or "));
        assertEquals("1", condition.getJSONObject("filterCondition").getJSONArray("filterRow").getJSONObject(0).getString("logic"));
    }

    /** newentryforoffset adds an offset row, which names the offset bill of a business-bill card. */
    @Test
    public void offsetRowsAddedForABusinessBillCardNameTheOffsetBill() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        scenario.getJSONObject("data").getJSONArray("ar_accrualentityobj").add(object("{'id': 2, 'entityobject': 'ar_busbill', 'enable': '1'}"));
        // Each newentryforoffset adds a row naming ar_busbill as the offset bill.
        scenario.put("steps", HostScenario.parse("{'s': [{'set': 'accrualobject', 'value': 2}, {'operation': 'newentryforoffset'},"
            + " {'operation': 'newentryforoffset'}]}").getJSONArray("s"));
        JSONArray offsets = rows(HostScenario.run(scenario), "offsetentry");
        assertEquals(2, offsets.size());
        assertEquals("ar_busbill", offsets.getJSONObject(1).getString("o_offsetedobj"));
        // A business bill offers only bizdate and duedate as aging start.
        assertEquals("[\"bizdate\",\"duedate\"]", HostScenario.run(scenario).getJSONObject("view").getJSONObject("controls")
            .getJSONObject("agingstartdatefield").getJSONArray("comboItems").toJSONString());
    }

    /** A card added and left empty, shown again after the first: its name is an empty multi-language text, as the platform's. */
    @Test
    public void returningToANewCardFromTheFirstShowsItsEmptyName() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        JSONArray steps = scenario.getJSONArray("steps");
        // Card 2 is left empty, then card 0 is clicked and back. Its title shows the prompt for an
        // empty name.
        steps.subList(8, steps.size()).clear();
        steps.addAll(HostScenario.parse("{'s': [{'rowClick': 'ruleentry', 'row': 0}, {'rowClick': 'ruleentry', 'row': 1}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(null, result.get("error"));
        assertEquals("账龄计提一 请输入计提信息中的名称。", rows(result, "ruleentry").getJSONObject(0).getString("c_cardname") + " "
            + rows(result, "ruleentry").getJSONObject(1).getString("c_titlename"));
    }

    @Test
    public void planSaveRefusesACardOnBothTheDetailAndThePlanEntry() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        JSONObject card = object("{'c_number': 'R09', 'c_cardname': '计划账龄', 'c_accrualcontext': '0', 'c_accrualentityobj': 1,"
            + " 'c_aginggroup': 1, 'c_agingstartdate': 'planentity.planduedate'}");
        card.put("c_condition_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"entry.e_material\",\"compareType\":\"in\",\"value\":[3]}]}}");
        card.put("c_accrualrate_tag", "[{\"seq\":0,\"accrualrate\":8}]");
        scenario.getJSONObject("form").getJSONObject("bill").getJSONArray("ruleentry").add(card);
        // Removes the edit steps, so only the injected second card is checked on save.
        scenario.getJSONArray("steps").subList(7, 13).clear();
        JSONObject result = HostScenario.run(scenario);
        assertTrue(result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0).getString("message").startsWith("第2张卡片，计提对象为财务应收单时"));
        assertEquals(null, result.get("saved"));
    }

    @Test
    public void planSaveRefusesAnEmptyRequiredCardFieldAndAZeroRate() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        JSONArray steps = scenario.getJSONArray("steps");
        steps.set(8, object("{'set': 'rulenumber', 'value': 'R02'}"));
        // Removing the step that fills a card field leaves card 2 with a required field empty.
        steps.remove(12);
        assertEquals("第2张卡片存在必录字段为空，请检查。", HostScenario.run(scenario).getString("error"));

        scenario = HostScenario.file("accrual-plan.json");
        steps = scenario.getJSONArray("steps");
        steps.set(8, object("{'set': 'rulenumber', 'value': 'R02'}"));
        // A zero rate cancels the save, and a confirm reports the failure.
        steps.set(6, object("{'set': 'e_accrualrate', 'row': 2, 'value': 0}"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertTrue(view.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        assertTrue(view.getJSONArray("confirms").getJSONObject(0).getString("message").startsWith("保存失败"));
    }

    /** An offset row left without its match fields refuses the save. */
    @Test
    public void planSaveRefusesAnOffsetRowWithEmptyMatchFields() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-plan.json");
        scenario.getJSONObject("data").getJSONArray("ar_accrualentityobj").add(object("{'id': 2, 'entityobject': 'ar_busbill', 'enable': '1'}"));
        JSONArray steps = scenario.getJSONArray("steps");
        steps.subList(7, steps.size()).clear();
        // A business-bill card with an offset row whose match fields are empty is refused.
        steps.add(0, object("{'set': 'accrualobject', 'value': 2}"));
        steps.addAll(HostScenario.parse("{'s': [{'operation': 'newentryforoffset'}, {'operation': 'save'}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("第1张卡片抵消设置存在匹配字段为空，请检查。", result.getString("error"));
        assertEquals(null, result.get("saved"));
    }

    // D10
    @Test
    public void accrualRunReservesEachOrgsReceivablesByTheAgingRates() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("accrual-run.json"));
        assertEquals("组织“华南公司、华东公司”，计提成功。",
            result.getJSONObject("parentView").getJSONArray("notifications").getJSONObject(0).getString("message"));
        // Period 5's reserves keyed by bill number. AR-801's accrual of 20 is its new balance less
        // the previous period's 30, so its balance is 50.
        java.util.Map<String, JSONObject> reserves = reserves(result, 5);
        assertEquals(4, reserves.size());
        assertEquals("0-30天", reserves.get("AR-801").getString("section"));
        assertEquals(0, new java.math.BigDecimal("20").compareTo(reserves.get("AR-801").getBigDecimal("accrualamt")));
        assertEquals(0, new java.math.BigDecimal("400").compareTo(reserves.get("AR-802").getBigDecimal("balanceamt")));
        // 355 is the table's direct rate applied to AR-803's USD balance. The indirect case below
        // divides instead.
        assertEquals(0, new java.math.BigDecimal("355").compareTo(reserves.get("AR-803").getBigDecimal("localbalanceamt")));
        assertEquals(0, new java.math.BigDecimal("300").compareTo(reserves.get("AR-804").getBigDecimal("balanceamt")));
        JSONArray accrues = saved(result, "ar_baddebtaccrue");
        // The run's accrual records are marked done. The third record points to period 6, the next
        // one.
        assertEquals("1", accrues.getJSONObject(0).getString("accrualstatus"));
        assertEquals(6, accrues.getJSONObject(2).getJSONObject("period").getIntValue("id"));
        assertTrue(result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message").contains("华南公司下无使用权"));
    }

    /** BadDebtAccrueEdit ends the run with the close operation: the dialog closes. */
    @Test
    public void accrualRunClosesTheDialog() throws Exception {
        assertTrue(HostScenario.run(HostScenario.file("accrual-run.json")).getJSONObject("view").getBooleanValue("closed"));
    }

    /** An aging group typed in, its picker never opened, is checked as a picked one: org 200 may not use it. */
    @Test
    public void agingGroupTypedInWithoutItsPickerIsCheckedForEachOrg() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // Without the step that opens the picker, the typed aging group is still checked per org.
        scenario.getJSONArray("steps").remove(0);
        assertTrue(HostScenario.run(scenario).getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message").contains("华南公司下无使用权"));
    }

    /**
     * Reserves saved for one period, keyed by source bill number. A later bill number overwrites
     * an earlier one.
     */
    private static java.util.Map<String, JSONObject> reserves(JSONObject result, int periodId) {
        java.util.Map<String, JSONObject> reserves = new java.util.HashMap<>();
        for (Object o : saved(result, "ar_baddebtreserve")) {
            JSONObject r = (JSONObject) o;
            if (r.getJSONObject("period") != null && r.getJSONObject("period").getIntValue("id") == periodId) {
                reserves.put(r.getString("sourcebillno"), r);
            }
        }
        return reserves;
    }

    @Test
    public void billBeforeTheFirstSectionGetsNoReserveAndASettledBillReversesItsPriorBalance() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        JSONObject data = scenario.getJSONObject("data");
        JSONObject card = data.getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0);
        // The first section now starts at 10 days.
        card.put("c_accrualrate_tag", card.getString("c_accrualrate_tag").replace("\"0-30天\",\"startdays\":0", "\"10-30天\",\"startdays\":10"));
        // AR-801 is settled and no longer queried. Its previous 30 is reversed: balance 0, accrual
        // −30.
        data.getJSONArray("ar_finarbill").getJSONObject(0).put("unsettleamount", new java.math.BigDecimal("0.00"));
        // Due 2024-03-26 is 5 days to the period end, before day 10, so AR-802 gets no section and
        // no reserve.
        data.getJSONArray("ar_finarbill").getJSONObject(1).put("duedate", "2024-03-26");
        java.util.Map<String, JSONObject> reserves = reserves(HostScenario.run(scenario), 5);
        assertFalse(reserves.containsKey("AR-802"));
        assertEquals(0, new java.math.BigDecimal("-30").compareTo(reserves.get("AR-801").getBigDecimal("accrualamt")));
        assertEquals(0, reserves.get("AR-801").getBigDecimal("balanceamt").signum());
    }

    /** The run builds each card's condition with ignoreEmpty: a condition row comparing with no value is left out. */
    @Test
    public void accrualConditionRowWithNoValueIsLeftOut() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        JSONObject card = scenario.getJSONObject("data").getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0);
        // A condition row with an empty value is dropped, so the same four bills accrue.
        card.put("c_condition_tag", card.getString("c_condition_tag").replace("]}]}", "]},{\"fieldName\":\"currency\",\"compareType\":\"=\",\"value\":[]}]}"));
        assertEquals(4, reserves(HostScenario.run(scenario), 5).size());
    }

    /** The next period's run on a store holding a previous run's reserve (id 100004, as that run gave it): it stays beside the new ones. */
    @Test
    public void anEarlierRunsReserveKeepsItsIdBesideTheNewReserves() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // Only period 5's reserves are deleted and rewritten, so the period-4 row keeps its 30
        // beside them.
        scenario.getJSONObject("data").getJSONArray("ar_baddebtreserve").getJSONObject(0).put("id", 100004);
        JSONObject result = HostScenario.run(scenario);
        assertEquals(4, reserves(result, 5).size());
        assertEquals(0, new java.math.BigDecimal("30").compareTo(reserves(result, 4).get("AR-801").getBigDecimal("balanceamt")));
    }

    @Test
    public void agingDaysAndThePeriodsLastDayAreByTheDayNotTheTime() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        JSONArray bills = scenario.getJSONObject("data").getJSONArray("ar_finarbill");
        // Due 2023-12-31 09:00 to 2024-03-31 counts 91 days whatever the hour, which puts it past
        // the 31-90 section.
        bills.getJSONObject(1).put("duedate", "2023-12-31 09:00:00");
        // Dated 10:00 on the last day, AR-805 is still queried: the bill date filter ends at
        // 23:59:59.
        bills.getJSONObject(4).fluentPut("billstatus", "C").fluentPut("bizdate", "2024-03-31 10:00:00").put("duedate", "2024-03-31 10:00:00");
        java.util.Map<String, JSONObject> reserves = reserves(HostScenario.run(scenario), 5);
        assertEquals(91, reserves.get("AR-802").getIntValue("agingdays"));
        assertEquals(0, new java.math.BigDecimal("1000").compareTo(reserves.get("AR-802").getBigDecimal("balanceamt")));
        assertEquals(0, new java.math.BigDecimal("45").compareTo(reserves.get("AR-805").getBigDecimal("balanceamt")));
    }

    @Test
    public void revenueConfirmationAccruesOnItsUnverifiedAmount() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("ar_accrualentityobj").add(object("{'id': 3, 'number': 'JTDX-03', 'entityobject': 'ar_revcfmbill', 'enable': '1'}"));
        data.getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0)
            .put("c_accrualentityobj", object("{'_entity': 'ar_accrualentityobj', 'id': 3}"));
        // Accrued on unverifyamt. 45 days from 2024-02-15 to 2024-03-31 falls in 31-90. 300 is 20
        // % of 1500.
        data.put("ar_revcfmbill", HostScenario.parse("{'r': [{'id': 301, 'billno': 'SR-301', 'billstatus': 'C', 'org': 100, 'asstact': 502,"
            + " 'currency': 1, 'basecurrency': 1, 'unverifyamt': 1500.00, 'bizdate': '2024-02-15'}]}").getJSONArray("r"));
        JSONObject reserve = reserves(HostScenario.run(scenario), 5).get("SR-301");
        assertEquals("31-90天", reserve.getString("section"));
        assertEquals(0, new java.math.BigDecimal("300").compareTo(reserve.getBigDecimal("balanceamt")));
    }

    @Test
    public void openingAccrualMarksItsRecordAndReplacesEarlierOpeningReserves() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        JSONObject data = scenario.getJSONObject("data");
        // Previous opening records for both orgs, and an opening reserve for AR-802, are replaced.
        // AR-802 appears once among five reserves.
        data.put("ar_baddebtaccrue", HostScenario.parse("{'a': [{'id': 911, 'org': {'_entity': 'bos_org', 'id': 100}, 'isperiod': true},"
            + " {'id': 912, 'org': {'_entity': 'bos_org', 'id': 200}, 'isperiod': true}]}").getJSONArray("a"));
        data.getJSONArray("ar_baddebtreserve").add(object("{'id': 960, 'org': {'_entity': 'bos_org', 'id': 100}, 'sourcebillid': 802,"
            + " 'sourcebilltype': 'ar_finarbill', 'sourcebillno': 'AR-802', 'balanceamt': 1000.00}"));
        scenario.getJSONObject("form").put("params", object("{'multyorg': [100, 200], 'isperiod': true, 'exratetable': 1}"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("1", saved(result, "ar_baddebtaccrue").getJSONObject(0).getString("accrualstatus"));
        JSONArray reserves = saved(result, "ar_baddebtreserve");
        assertEquals(1, reserves.stream().filter(r -> "AR-802".equals(((JSONObject) r).getString("sourcebillno"))).count());
        assertEquals(5, reserves.size());
    }

    @Test
    public void accrualRunWithoutExrateTableIsRefusedAndAMissingRateFailsOnlyThatOrg() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // No rate table is refused before the run.
        scenario.getJSONObject("form").getJSONObject("params").remove("exratetable");
        assertEquals("请填写以下字段：汇率表。", HostScenario.run(scenario).getString("error"));

        scenario = HostScenario.file("accrual-run.json");
        // Without rates only org 200's USD bill fails. Org 100 still succeeds.
        scenario.getJSONObject("data").remove("bd_exrate_tree");
        JSONObject result = HostScenario.run(scenario);
        JSONArray notes = result.getJSONObject("parentView").getJSONArray("notifications");
        assertEquals("组织“华南公司”，计提成功。", notes.getJSONObject(0).getString("message"));
        assertTrue(notes.getJSONObject(1).getString("message").startsWith("组织“华东公司”，汇率表中没有“USD”到“CNY”"));

        // an indirectly quoted rate of the rate table divides: 50.00 USD at 0.1408 is 355.11 CNY
        scenario = HostScenario.file("accrual-run.json");
        scenario.getJSONObject("data").getJSONArray("bd_exrate_tree").getJSONObject(0).fluentPut("quotetype", true).put("excval", new java.math.BigDecimal("0.1408"));
        assertEquals(0, new java.math.BigDecimal("355.11").compareTo(reserves(HostScenario.run(scenario), 5).get("AR-803").getBigDecimal("localbalanceamt")));
    }

    /** btn_ok refuses a customer on two individual rows of one accrual object, and an individual row of rate 0. */
    @Test
    public void individualRowsWithARepeatedCustomerOrARateOfZeroAreRefused() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // Customer 502 on two individual rows of one object is refused.
        scenario.getJSONArray("steps").addAll(0, HostScenario.parse("{'s': [{'operation': 'newentry'}, {'set': 'e_accrualobj', 'row': 0, 'value': 1},"
            + " {'set': 'e_customer', 'row': 0, 'value': [502]}, {'set': 'e_accrualrate', 'row': 0, 'value': 100}, {'operation': 'newentry'},"
            + " {'set': 'e_accrualobj', 'row': 1, 'value': 1}, {'set': 'e_customer', 'row': 1, 'value': [501, 502]}, {'set': 'e_accrualrate', 'row': 1, 'value': 50}]}")
            .getJSONArray("s"));
        assertEquals("个别认定页签相同计提对象下存在重复的客户，请检查修改后重试。", HostScenario.run(scenario).getString("error"));
        // With the customer corrected, rate 0 is refused as a required field left empty.
        scenario.getJSONArray("steps").set(6, object("{'set': 'e_customer', 'row': 1, 'value': [501]}"));
        scenario.getJSONArray("steps").set(7, object("{'set': 'e_accrualrate', 'row': 1, 'value': 0}"));
        assertEquals("个别认定页签存在必录字段为空，请填写以下字段：计提对象、计提比率。", HostScenario.run(scenario).getString("error"));
    }

    @Test
    public void aCardOnAnEntryFieldIsRefusedForAnOrgSettlingByPlan() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // Org 200's parameter ar_003 set to 2 makes a card condition on an entry field refused,
        // and nothing is saved.
        scenario.put("parameters", object("{'200': {'ar_003': '2'}}"));
        scenario.getJSONObject("data").getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0)
            .put("c_condition_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"entry.e_material\",\"compareType\":\"in\",\"value\":[7]}]}}");
        JSONObject result = HostScenario.run(scenario);
        assertTrue(result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0).getString("message").startsWith("分组认定第2行："));
        assertTrue(result.getJSONObject("saved") == null);
    }

    /** A card's condition holds the filter grid's values as text, read as the field's kind: only AR-801 is of 1000.00 or more and of 2024. */
    @Test
    public void cardConditionValuesCompareAsTheFieldsKind() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // Values given as text are read as amount and date, so only AR-801 passes both.
        scenario.getJSONObject("data").getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0)
            .put("c_condition_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"unsettleamount\",\"compareType\":\">=\",\"value\":[\"1000\"]},"
                + "{\"fieldName\":\"bizdate\",\"compareType\":\">=\",\"value\":[\"2024-01-01\"]}]}}");
        assertEquals(java.util.Collections.singleton("AR-801"), reserves(HostScenario.run(scenario), 5).keySet());
    }

    /** A card condition "asstact is null" (the grid's 为空) is taken, not refused as bad syntax: only AR-802, without customer, is reserved. */
    @Test
    public void cardConditionIsNullReservesTheBillsWithoutThatField() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).remove("asstact");
        // is null takes no value. Only AR-802, its customer removed, is reserved.
        scenario.getJSONObject("data").getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0)
            .put("c_condition_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"asstact\",\"compareType\":\"is null\",\"value\":[]}]}}");
        java.util.Map<String, JSONObject> reserves = reserves(HostScenario.run(scenario), 5);
        assertEquals(0, new java.math.BigDecimal("400").compareTo(reserves.get("AR-802").getBigDecimal("balanceamt")));
        assertFalse(reserves.containsKey("AR-803"));
    }

    /** An individual row added to the run (newentry) reserves its customer's bills at its own rate, before the plan's cards. */
    @Test
    public void individualRowReservesItsCustomersBillsAtItsOwnRate() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // The individual row runs before the plan's cards. AR-802 of customer 502 accrues 2000 at
        // 100 % as type 1, and AR-801 stays group type 2.
        scenario.getJSONArray("steps").addAll(0, HostScenario.parse("{'s': [{'operation': 'newentry'}, {'set': 'e_accrualobj', 'row': 0, 'value': 1},"
            + " {'set': 'e_customer', 'row': 0, 'value': [502]}, {'set': 'e_accrualrate', 'row': 0, 'value': 100}]}").getJSONArray("s"));
        java.util.Map<String, JSONObject> reserves = reserves(HostScenario.run(scenario), 5);
        assertEquals("1", reserves.get("AR-802").getString("accrualtype"));
        assertEquals(0, new java.math.BigDecimal("2000").compareTo(reserves.get("AR-802").getBigDecimal("balanceamt")));
        assertEquals("2", reserves.get("AR-801").getString("accrualtype"));
    }

    /** An individual row's extra condition names an entry field bare, as the filter grid does: it selects the bills with such a row. */
    @Test
    public void individualRowExtraConditionOnABareEntryFieldSelectsBillsByTheirRows() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // e_material names an entry field bare. AR-801 has such a row, so it is accrued
        // individually, while AR-803 is not.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("entry", HostScenario.parse("{'s': [{'id': 8011, 'e_material': 7}]}").getJSONArray("s"));
        scenario.getJSONArray("steps").addAll(0, HostScenario.parse("{'s': [{'operation': 'newentry'}, {'set': 'e_accrualobj', 'row': 0, 'value': 1},"
            + " {'set': 'e_customer', 'row': 0, 'value': [501]}, {'set': 'e_accrualrate', 'row': 0, 'value': 100}]}").getJSONArray("s"));
        scenario.getJSONArray("steps").add(4, HostScenario.parse("{'set': 'e_extfilter_tag', 'row': 0}")
            .fluentPut("value", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"e_material\",\"compareType\":\"in\",\"value\":[7]}]}}"));
        java.util.Map<String, JSONObject> reserves = reserves(HostScenario.run(scenario), 5);
        assertEquals("1", reserves.get("AR-801").getString("accrualtype"));
        assertEquals("2", reserves.get("AR-803").getString("accrualtype"));
    }

    /** The condition dialog's description (not its expression) names an individual row's extra filter. */
    @Test
    public void individualRowShowsTheExtraConditionsDescription() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        scenario.put("steps", HostScenario.parse("{'s': [{'operation': 'newentry'}, {'set': 'e_accrualobj', 'row': 0, 'value': 1},"
            + " {'button': 'e_extfilterdes'}, {'closed': 'e_extfilterdes'}]}").getJSONArray("s"));
        // The dialog returns both description and expression. The row shows the description.
        scenario.getJSONArray("steps").getJSONObject(3).put("returnData", "{\"exprDesc\":\"价税合计 大于 100\",\"exprTran\":\"recamount > 100\"}");
        assertEquals("价税合计 大于 100", HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").getJSONObject(0).getString("e_extfilterdes"));
    }

    @Test
    public void quarterlySchemeOpensTheAccrualThreePeriodsLater() throws Exception {
        JSONObject scenario = HostScenario.file("accrual-run.json");
        // A quarterly plan's next record is period 8, three periods on, not 6.
        scenario.getJSONObject("data").getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).put("accrualfrequency", "season");
        JSONArray accrues = saved(HostScenario.run(scenario), "ar_baddebtaccrue");
        assertEquals(8, accrues.getJSONObject(2).getJSONObject("period").getIntValue("id"));
    }

    /** accrual-run.json whose card accrues ar_busbill (JTDX-02) net of the receipts whose field matches the bill's. */
    private static JSONObject busBillOffsetRun(String recBillField, String offsetBillField) throws Exception {
        // The card accrues ar_busbill with offset "1" and one match row, receipt field = bill
        // field.
        JSONObject scenario = HostScenario.file("accrual-run.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("ar_accrualentityobj").add(object("{'id': 2, 'number': 'JTDX-02', 'entityobject': 'ar_busbill', 'enable': '1'}"));
        JSONObject card = data.getJSONArray("ar_baddebtaccrualplan").getJSONObject(0).getJSONArray("ruleentry").getJSONObject(0);
        card.put("c_accrualentityobj", object("{'_entity': 'ar_accrualentityobj', 'id': 2}"));
        card.put("c_offset", "1");
        card.put("c_offset_tag", "[{\"recbillfield\":\"" + recBillField + "\",\"offsetbillfield\":\"" + offsetBillField + "\",\"matchrelation\":\"=\"}]");
        return scenario;
    }

    /** The reserves of busBillOffsetRun over BB-701 (1000.00) and BB-702 (800.00) of customer 501, against the given cash receipt. */
    private static java.util.Map<String, JSONObject> twoBusBillOffsets(String recBillField, String offsetBillField, String receipt) throws Exception {
        // Both bills belong to customer 501. Receipts come only from cas_recbill, as the card does
        // not include the period.
        JSONObject scenario = busBillOffsetRun(recBillField, offsetBillField);
        JSONObject data = scenario.getJSONObject("data");
        data.put("ar_busbill", HostScenario.parse("{'r': [{'id': 701, 'billno': 'BB-701', 'billstatus': 'C', 'org': 100, 'asstact': 501, 'unwoffamt': 1000.00,"
            + " 'bizdate': '2024-03-01', 'duedate': '2024-03-11'}, {'id': 702, 'billno': 'BB-702', 'billstatus': 'C', 'org': 100, 'asstact': 501,"
            + " 'unwoffamt': 800.00, 'bizdate': '2024-03-02', 'duedate': '2024-03-12'}]}").getJSONArray("r"));
        data.put("cas_recbill", HostScenario.parse("{'r': [" + receipt + "]}").getJSONArray("r"));
        return reserves(HostScenario.run(scenario), 5);
    }

    @Test
    public void offsetRuleAccruesABusinessBillNetOfItsMatchingReceipts() throws Exception {
        JSONObject scenario = busBillOffsetRun("corebillno", "billno");
        JSONObject data = scenario.getJSONObject("data");
        data.put("ar_busbill", HostScenario.parse("{'r': [{'id': 701, 'billno': 'BB-701', 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 100},"
            + " 'asstact': {'_entity': 'bd_customer', 'id': 501}, 'unwoffamt': 1000.00, 'bizdate': '2024-03-01', 'duedate': '2024-03-11'}]}").getJSONArray("r"));
        // a cash receipt is settled once received (D); its unsettled amount is that of its rows the org settles (e_settleorg), as the bill editors read it
        data.put("cas_recbill", HostScenario.parse("{'r': [{'id': 601, 'billno': 'SK-601', 'billstatus': 'D', 'org': {'_entity': 'bos_org', 'id': 200},"
            + " 'corebillno': 'BB-701', 'entry': [{'e_settleorg': {'_entity': 'bos_org', 'id': 100}, 'e_unsettledamt': 150.00},"
            + " {'e_settleorg': {'_entity': 'bos_org', 'id': 100}, 'e_unsettledamt': 250.00}, {'e_settleorg': {'_entity': 'bos_org', 'id': 200}, 'e_unsettledamt': 500.00}]},"
            + " {'id': 602, 'billno': 'SK-602', 'billstatus': 'D', 'org': {'_entity': 'bos_org', 'id': 100}, 'corebillno': 'BB-999',"
            + " 'entry': [{'e_settleorg': {'_entity': 'bos_org', 'id': 100}, 'e_unsettledamt': 300.00}]}]}").getJSONArray("r"));
        JSONObject reserve = reserves(HostScenario.run(scenario), 5).get("BB-701");
        assertEquals(0, new java.math.BigDecimal("400").compareTo(reserve.getBigDecimal("offsetamt")));
        // 30 is (1000 − 400) × 5 / 100.
        assertEquals(0, new java.math.BigDecimal("30").compareTo(reserve.getBigDecimal("balanceamt")));
    }

    /** A receipt offsets the bills it matches once, each up to its own amount: 1500.00 against BB-701 (1000.00) and BB-702 (800.00) gives 1000.00 and 500.00. */
    @Test
    public void aReceiptOffsetsEachMatchingBillUpToItsAmountAndOnlyOnce() throws Exception {
        // Bills are offset in billno order. BB-701 takes 1000 of 1500, and BB-702 the 500 left.
        java.util.Map<String, JSONObject> reserves = twoBusBillOffsets("payer", "asstact", "{'id': 601, 'billno': 'SK-601', 'billstatus': 'D', 'org': 100, 'payer': 501,"
            + " 'entry': [{'e_settleorg': 100, 'e_unsettledamt': 1500.00}]}");
        assertEquals(0, new java.math.BigDecimal("1000").compareTo(reserves.get("BB-701").getBigDecimal("offsetamt")));
        assertEquals(0, new java.math.BigDecimal("500").compareTo(reserves.get("BB-702").getBigDecimal("offsetamt")));
    }

    /** A receipt's entry field (entry.e_corebillno) matches row by row: its row for BB-701 (300.00) offsets BB-701, its row for BB-702 (200.00) BB-702. */
    @Test
    public void aReceiptsEntryMatchFieldOffsetsEachBillWithItsOwnRows() throws Exception {
        // Each receipt row is matched on its own entry value, so each bill takes only its own row.
        java.util.Map<String, JSONObject> reserves = twoBusBillOffsets("entry.e_corebillno", "billno", "{'id': 601, 'billno': 'SK-601', 'billstatus': 'D', 'org': 100, 'entry': ["
            + "{'e_settleorg': 100, 'e_corebillno': 'BB-701', 'e_unsettledamt': 300.00}, {'e_settleorg': 100, 'e_corebillno': 'BB-702', 'e_unsettledamt': 200.00}]}");
        assertEquals(0, new java.math.BigDecimal("300").compareTo(reserves.get("BB-701").getBigDecimal("offsetamt")));
        assertEquals(0, new java.math.BigDecimal("200").compareTo(reserves.get("BB-702").getBigDecimal("offsetamt")));
    }
}
