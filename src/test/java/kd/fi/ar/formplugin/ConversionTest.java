package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConversionTest {

    private static JSONArray saved(JSONObject result, String entity) {
        return result.getJSONObject("saved").getJSONArray(entity);
    }

    @Test
    public void payBillTakesThePayeeNameUnlessTheRuleGaveOne() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("convert-finar-paybill.json"));
        JSONArray bills = saved(result, "cas_paybill");
        assertEquals("星河贸易", bills.getJSONObject(0).getString("payeename"));
        assertEquals("北辰电子", bills.getJSONObject(1).getString("payeename"));
        assertEquals("北辰电子（代收）", bills.getJSONObject(2).getString("payeename"));
        assertEquals(3, saved(result, "botp_billtracker").size());
    }
}
