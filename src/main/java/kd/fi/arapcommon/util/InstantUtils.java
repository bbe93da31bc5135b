/*
 * Formats an instant with a pattern in the JVM's default time zone.
 */
package kd.fi.arapcommon.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 时刻格式化（本地时区）
 */
public class InstantUtils {

    public static String getInstantString(Instant instant, String pattern) {
        // A zone is needed because an Instant has no calendar fields of its own. An invalid
        // pattern throws IllegalArgumentException.
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
