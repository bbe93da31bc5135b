/*
 * Runs the discount pre-check that bizCheck calls first. It removes the bill status from the
 * header and, for each entry, rejects a percent discount above 100 or a per-unit discount larger
 * than the unit price, naming the 1-based row.
 */
package kd.fi.ar.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class RevCfmBillImportCheck{
    public static void importCheck(Map<String, Object> data) {

        data.remove("billstatus");

        // 分录校验
        JSONArray entryList = (JSONArray) data.get("entry");
        if (entryList != null) {
            for (int i = 0; i < entryList.size(); i++) {
                JSONObject entry = (JSONObject) entryList.get(i);
                String discountMode = entry.getString("e_discountmode");
                if ("PERCENT".equals(discountMode)) {
                    BigDecimal discountRate = getEntryBigDecimal(entry, "e_discountrate");
                    // Only an upper bound is checked, so 100 itself passes.
                    if (discountRate.compareTo(BigDecimal.valueOf(100)) > 0) {
                        throw new KDBizException(ResManager.loadKDString("第%s行分录，折扣方式为“折扣率”时，折扣率不得超过100。",
                                "RevCfImportCheck_1", "fi-ar-formplugin", new Object[]{i + 1}));
                    }
                } else if ("PERUNIT".equals(discountMode)) {
                    BigDecimal discountRate = getEntryBigDecimal(entry, "e_discountrate");
                    BigDecimal unitPrice = getEntryBigDecimal(entry, "e_unitprice");
                    // Equal values pass, for example price 20 with a discount of 20.
                    if (unitPrice.compareTo(discountRate) < 0) {
                        throw new KDBizException(ResManager.loadKDString("第%s行分录，折扣方式为“单位折扣额”时，单位折扣（率）须小于等于单价。",
                                "RevCfImportCheck_2", "fi-ar-formplugin", new Object[]{i + 1}));
                    }
                }

            }
        }
    }


    /**
     * Absent values read as zero, and values that are not BigDecimal are parsed from their string
     * form. Text that is not a number throws NumberFormatException.
     */
    private static BigDecimal getEntryBigDecimal(JSONObject row, String key) {
        Object value = row.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else {
            return new BigDecimal(value.toString());
        }
    }
}
