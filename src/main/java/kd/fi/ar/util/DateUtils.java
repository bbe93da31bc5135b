/*
 * Adds month and day boundary helpers that first cut the time off through the inherited truncate
 * and then adjust a Calendar in the default time zone.
 */
package kd.fi.ar.util;

import java.util.Date;

import java.util.Calendar;

/**
 * 应收日期工具
 */
public class DateUtils extends kd.fi.arapcommon.util.DateUtils {

    /** 所在月的第一天（零点） */
    public static Date getMinMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** 所在月的最后一天（零点） */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncate(date));
        // getActualMaximum follows the month's real length, e.g. 30 for April and 29 for February
        // in a leap year.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** 日期的开始时刻（isStart）或最后时刻 23:59:59 */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncate(date));
        if (!isStart) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c.getTime();
    }
}
