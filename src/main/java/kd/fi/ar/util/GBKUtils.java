/*
 * Measures and trims strings by their GBK byte length rather than their char count.
 */
package kd.fi.ar.util;

import java.nio.charset.Charset;

/**
 * GBK 字节长度工具：税控备注等按 GBK 字节计长
 */
public class GBKUtils {
    private static final Charset GBK = Charset.forName("GBK");

    public static int getGBKLength(String str) {
        return str == null ? 0 : str.getBytes(GBK).length;
    }

    /** 截取不超过 maxLength 个 GBK 字节的前缀，不拆开汉字 */
    public static String splitAndBuildGbkStr(String str, int maxLength) {
        StringBuilder sb = new StringBuilder();
        int length = 0;
        // Walking by code point keeps surrogate pairs whole, and the loop stops at the first
        // character that would pass the limit, e.g. "ab中" with limit 3 gives "ab".
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            length += getGBKLength(ch);
            if (length > maxLength) {
                break;
            }
            sb.append(ch);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
