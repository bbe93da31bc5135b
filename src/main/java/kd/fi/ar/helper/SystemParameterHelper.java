/*
 * Reads an integer receivable parameter for an organisation: null or empty text gives 0, other
 * text is parsed and throws on non-numbers.
 */
package kd.fi.ar.helper;

/**
 * 应收系统参数读取
 */
public class SystemParameterHelper extends kd.fi.arapcommon.helper.SystemParameterHelper {

    public static int getParameterInteger(long orgId, String key) {
        Object value = getARAppParameter(orgId, key);
        return value == null || "".equals(value.toString()) ? 0 : Integer.parseInt(value.toString());
    }
}
