/*
 * Tests values for emptiness. Blank text and numeric zero are handled here; everything else goes
 * to the platform's ObjectUtils.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 判空工具：null、空白文本、空集合/数组/Map 以及数值 0 都视为空
 */
public class EmptyUtils {

    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Number) {
            // Any numeric type is compared by its double value, so 0, 0.0 and BigDecimal 0.00 all
            // count as empty.
            return ((Number) value).doubleValue() == 0;
        }
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
