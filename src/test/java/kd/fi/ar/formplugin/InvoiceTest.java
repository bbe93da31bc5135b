package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class InvoiceTest {

    /** I1: defaults from ar_init, org and staff config; rows and header recomputed; a 150% discount is refused. */
    @Test
    public void newInvoiceTakesDefaultsAndRecomputesRows() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("invoice-new.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("CNY", bill.getJSONObject("currency").getString("number"));
        assertEquals("华东销售有限公司", bill.getString("sellername"));
        assertEquals("王开票", bill.getJSONObject("drawer").getString("name"));
        JSONArray rows = bill.getJSONArray("entry");
        assertEquals(new BigDecimal("100.00"), rows.getJSONObject(0).getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("1017.00"), rows.getJSONObject(0).getBigDecimal("e_recamount"));
        assertEquals(new BigDecimal("-2120.00"), rows.getJSONObject(1).getBigDecimal("e_recamount"));
        assertEquals(new BigDecimal("-1103.00"), bill.getBigDecimal("recamount"));
        assertTrue(bill.getBooleanValue("redinvoice"));
        JSONObject tip = result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0);
        assertEquals("“明细”第1行“单位折扣(率)”字段录入的数字不能超过100。", tip.getString("message"));
        assertEquals(new BigDecimal("10.00"), rows.getJSONObject(0).getBigDecimal("e_discountrate"));
    }
}
