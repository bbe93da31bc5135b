package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FinArBillListTest {

    @Test
    public void periodListFiltersByOrgAndChecksLossLiquidationAndOpensHandSettle() throws Exception {
        JSONObject view = HostScenario.run(HostScenario.file("finarbill-list.json")).getJSONObject("view");
        assertEquals("[\"AR-012\",\"AR-011\"]", view.getJSONArray("rows").toJSONString());
        assertEquals("[\"billno\",\"bizdate\"]", view.getJSONArray("columns").toJSONString());
        JSONArray notes = view.getJSONArray("notifications");
        assertEquals("请选择要执行的数据。", notes.getJSONObject(0).getString("message"));
        assertEquals("请选择相同结算组织的财务应收单进行清理操作。", notes.getJSONObject(1).getString("message"));
        assertEquals(true, view.getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
        JSONObject form = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_handsettle", form.getString("formId"));
        assertEquals("[\"11\",\"12\"]", form.getJSONObject("params").getJSONArray("finarbills").toJSONString());
    }

    private static JSONObject run(String steps, String... edits) throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.put("steps", HostScenario.parse(steps).getJSONArray("s"));
        JSONArray bills = scenario.getJSONObject("data").getJSONArray("ar_finarbill");
        for (int i = 0; i < edits.length; i += 3) {
            bills.getJSONObject(Integer.parseInt(edits[i])).put(edits[i + 1], edits[i + 2]);
        }
        return HostScenario.run(scenario);
    }

    private static String firstNote(JSONObject result) {
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message");
    }

    @Test
    public void ordinaryListShowsEveryBillOfTheOrgLatestFirst() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.getJSONObject("form").remove("params");
        scenario.put("steps", HostScenario.parse("{'s': [{'search': {'org.id': ['100']}}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("[\"AR-014\",\"AR-012\",\"AR-011\"]", view.getJSONArray("rows").toJSONString());
        assertEquals(5, view.getJSONArray("columns").size());
    }

    @Test
    public void badDebtLossNeedsSameBillsAuditedWithUnlockedAmount() throws Exception {
        assertEquals("所选单据的单据类型、往来类型、结算组织、往来户、结算币、汇率表、换算方式必须一致，请重新选择。",
            firstNote(run("{'s': [{'select': [11, 13]}, {'click': 'tblloss'}]}")));
        assertEquals("只有已审核且未锁定金额大于0，才允许坏账损失。",
            firstNote(run("{'s': [{'select': [11, 12]}, {'click': 'tblloss'}]}", "1", "billstatus", "B")));
        JSONObject form = run("{'s': [{'select': [11, 12]}, {'click': 'tblloss'}]}").getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_baddebtconfirm", form.getString("formId"));
    }

    @Test
    public void handSettleRefusesOtherStatusesAndOtherCustomers() throws Exception {
        assertEquals("只有已审核态的单据允许进行手工结算。",
            firstNote(run("{'s': [{'select': [11, 12]}, {'click': 'handsettle'}]}", "1", "billstatus", "B")));
        assertEquals("请选择相同结算组织下的数据进行手工结算。", firstNote(run("{'s': [{'select': [11, 13]}, {'click': 'handsettle'}]}")));
        assertEquals("请选择已审核态，结算组织、往来类型、往来户、结算币相同，未锁定金额不全部为0，且未完全结算的数据。",
            firstNote(run("{'s': [{'select': [11]}, {'click': 'handsettle'}]}", "0", "settlestatus", "settled")));
    }

    @Test
    public void writeoffIsCheckedAndTheLicenceRefusesTheDhcApp() throws Exception {
        assertEquals("单据AR-012：只有已审核的单据允许冲销。",
            firstNote(run("{'s': [{'select': [12]}, {'click': 'tblwriteoff'}]}", "1", "billstatus", "B")));
        assertEquals("单据AR-012：期初单据不允许冲销。", firstNote(run("{'s': [{'select': [12]}, {'click': 'tblwriteoff'}]}")));
        JSONObject ok = run("{'s': [{'select': [14]}, {'click': 'tblwriteoff'}]}");
        assertEquals("writeoff", ok.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getString("operation"));
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.getJSONObject("form").put("appId", "dhc");
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [14]}, {'click': 'tblwriteoff'}]}").getJSONArray("s"));
        JSONObject refused = HostScenario.run(scenario);
        assertEquals("error", refused.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("type"));
        assertNull(refused.getJSONObject("view").get("operations"));
    }
}
