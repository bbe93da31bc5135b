package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BusArBillTest {

    @Test
    public void salesLayoutDefaultsSalesOrgFiltersSalesmenAndSetsSalesGroup() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("busbill-sales-layout.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(501L, bill.getJSONObject("salesgroup").getLongValue("id"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("[(opergrptype = XSZ and (opergrpnumber in [XSZ-01]))]", view.getJSONArray("forms").getJSONObject(0).getString("filters"));
        assertEquals("请选择销售组织。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    @Test
    public void nonSalesOrgLeavesSalesOrgEmptyAndNoSalesGroupCancelsThePicker() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-sales-layout.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("org", 2);
        JSONArray steps = new JSONArray();
        steps.add(HostScenario.parse("{'f7':'salesman'}"));
        steps.add(HostScenario.parse("{'set':'salesorg','value':1}"));
        steps.add(HostScenario.parse("{'f7':'salesman'}"));
        scenario.put("steps", steps);
        scenario.getJSONObject("data").getJSONArray("bd_operatorgroup").remove(0);
        JSONObject result = HostScenario.run(scenario);
        assertEquals(1L, result.getJSONObject("bill").getJSONObject("salesorg").getLongValue("id"));
        JSONObject view = result.getJSONObject("view");
        assertNull(view.get("forms"));
        assertEquals("请选择销售组织。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals("未查询到符合条件的销售组。", view.getJSONArray("notifications").getJSONObject(1).getString("message"));
    }
}
