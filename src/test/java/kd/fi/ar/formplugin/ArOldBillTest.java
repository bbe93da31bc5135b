package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Older bill editors and receipts (jobs B1-B4): ArBaseFinBillEdit, ArBusBillEdit, ReceivedBillEdit and its import. */
public class ArOldBillTest {

    private static BigDecimal amount(JSONObject obj, String key) {
        return obj.getBigDecimal(key);
    }

    @Test
    public void finBillRateRecomputesRowsAndHeadNegativeDiscountIsRestoredAndLossNeedsUnlockedAmount() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("finarbill-rate.json"));
        JSONObject bill = result.getJSONObject("bill");
        JSONArray rows = bill.getJSONArray("entry");
        assertEquals(new BigDecimal("7100.00"), amount(rows.getJSONObject(0), "e_localamt"));
        assertEquals(new BigDecimal("8023.00"), amount(rows.getJSONObject(0), "e_reclocalamt"));
        assertEquals(new BigDecimal("89.99"), amount(rows.getJSONObject(1), "e_amount"));
        assertEquals(new BigDecimal("10.00"), amount(rows.getJSONObject(1), "e_discountrate"));
        assertEquals(new BigDecimal("1225.39"), amount(bill, "recamount"));
        assertEquals(new BigDecimal("8700.27"), amount(bill, "reclocalamt"));
        assertEquals(new BigDecimal("1225.39"), amount(bill, "uninvoicedamt"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("请录入大于等于0的数字。", view.getJSONArray("messages").getString(0));
        assertEquals("未锁定金额大于0时，允许坏账损失。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals("ar_baddebtconfirm", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals("冲销失败，请审核后重试。", view.getJSONArray("notifications").getJSONObject(1).getString("message"));
        assertTrue(view.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
    }
}
