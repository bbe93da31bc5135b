package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Bad debt and accrual: schemes, aging groups, rules, plans, the accrual run and the reserve lists (D1-D10). */
public class AccrualTest {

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
        JSONArray monthly = rows(runSteps("accrual-scheme-spread.json", 1), "entryentity");
        assertEquals(12, monthly.size());
        assertEquals("m12", monthly.getJSONObject(11).getString("range"));
        assertEquals(4, rows(runSteps("accrual-scheme-spread.json", 2), "entryentity").size());
        JSONArray whole = rows(runSteps("accrual-scheme-spread.json", 3), "entryentity");
        assertEquals(1, whole.size());
        assertEquals("whole", whole.getJSONObject(0).getString("rangecbo"));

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
        steps.add(HostScenario.parse("{'set': 'enddays', 'row': 0, 'value': 90}"));
        JSONObject row = rows(HostScenario.run(scenario), "entryentity").getJSONObject(0);
        assertEquals("30-90天", row.getString("range"));
        steps.add(HostScenario.parse("{'set': 'isabove', 'row': 0, 'value': true}"));
        row = rows(HostScenario.run(scenario), "entryentity").getJSONObject(0);
        assertEquals(0, row.getIntValue("enddays"));
        assertEquals("30天以上", row.getString("range"));
    }

    // D2
    @Test
    public void factorDialogBuildsFactorRowsAndGridThenSpreadGivesTwelveRows() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("accrual-scheme-factor.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("客户,客户分组", bill.getString("accrualfactor"));
        assertEquals("bd_customergroup", bill.getJSONArray("fieldmapentry").getJSONObject(1).getString("entityid"));
        assertEquals(12, bill.getJSONArray("entryentity").size());
        assertEquals(61, bill.getJSONArray("entryentity").getJSONObject(0).getIntValue("enddays"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("accrualfactor", view.getJSONArray("forms").getJSONObject(0).getString("closeCallBack"));
        JSONArray columns = view.getJSONArray("clientCalls").getJSONObject(0).getJSONArray("args").getJSONObject(0).getJSONArray("columns");
        assertEquals("bd_customer", columns.getJSONObject(1).getString("entity"));
        assertTrue(columns.getJSONObject(columns.size() - 1).getBooleanValue("mustInput"));
    }
}
