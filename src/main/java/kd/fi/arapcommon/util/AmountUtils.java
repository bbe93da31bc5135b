/*
 * Compares amount magnitudes regardless of sign, treating missing amounts as zero.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

/**
 * 金额工具
 */
public class AmountUtils {

    /** |a| <= |b|，空值按 0 处理 */
    public static boolean absLessThanEquals(BigDecimal a, BigDecimal b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : a.abs();
        BigDecimal y = b == null ? BigDecimal.ZERO : b.abs();
        // For example, −5 against 3 gives false, and null against null gives true.
        return x.compareTo(y) <= 0;
    }
}
