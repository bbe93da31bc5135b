package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FinArBillTest {

    private static String notification(JSONObject result, int index) {
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(index).getString("message");
    }

    @Test
    public void newBillRecomputesRowsSplitsPlanAndRefusesUnequalPlan() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("finarbill-new.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(100L, bill.getJSONObject("org").getLongValue("id"));
        assertEquals(1L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals(7L, bill.getJSONObject("paycond").getLongValue("id"));
        JSONArray rows = bill.getJSONArray("entry");
        assertEquals(new BigDecimal("1130.00"), rows.getJSONObject(0).getBigDecimal("e_recamount"));
        assertEquals(new BigDecimal("10.00"), rows.getJSONObject(1).getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("95.39"), rows.getJSONObject(1).getBigDecimal("e_recamount"));
        assertEquals(new BigDecimal("1225.39"), bill.getBigDecimal("recamount"));
        assertEquals(new BigDecimal("135.40"), bill.getBigDecimal("tax"));
        JSONArray plan = bill.getJSONArray("planentity");
        assertEquals("2024-04-09", plan.getJSONObject(0).getString("planduedate"));
        assertEquals(new BigDecimal("857.77"), plan.getJSONObject(1).getBigDecimal("planpricetax"));
        assertEquals("2024-05-09", bill.getString("duedate"));
        assertEquals("收款计划的应收金额合计与整单的应收金额一致方可保存，请修改后重试。", notification(result, 0));
        assertTrue(result.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
    }

    @Test
    public void toolbarRefusesLossWithNothingUnlockedAndWriteOffWithoutLicence() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("finarbill-toolbar.json"));
        assertEquals("只有未锁定金额大于0，才允许坏账损失。", notification(result, 0));
        assertTrue(notification(result, 1).startsWith("No licence"));
        assertEquals("只有已审核态且未锁定金额不等于0的单据允许手工结算。", notification(result, 2));
    }
}
