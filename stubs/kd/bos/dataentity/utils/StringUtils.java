// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: blank checks, split and join.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static String[] split(String text, String separator) {
        return org.apache.commons.lang.StringUtils.split(text, separator);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang.StringUtils.join(items, separator);
    }
}
