/*
 * Checks strings for emptiness, where null and whitespace-only text count as empty.
 */
package kd.fi.arapcommon.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        // For example, "  " is empty, but " a " is not.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
