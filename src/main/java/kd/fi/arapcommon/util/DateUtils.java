/*
 * Day arithmetic on Calendar in the default time zone and locale. It truncates to midnight, takes
 * day differences, steps back by days, gives the start or end of a day, and checks for the same
 * month. getDiffDays truncates both ends before subtracting, so the time of day never changes the
 * count.
 */
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 日期工具
 */
public class DateUtils {

    /** 两个日期（按天截断）相差的天数：end 晚于 start 时为正 */
    public static int getDiffDays(Date start, Date end) {
        // Example: 23:00 on one day to 01:00 on the next truncates to two midnights and counts 1
        // day. An end before the start gives a negative count.
        return (int) TimeUnit.MILLISECONDS.toDays(truncate(end).getTime() - truncate(start).getTime());
    }

    /** 日期的零点 */
    public static Date truncate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 指定日期之前第 days 天（如启用日期的前一天为期初单据的最晚日期） */
    public static Date getLastDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A negative days value moves the date forward instead; 1 gives the day before.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /** 日期取到天：isBegin 为 true 时为当天零点，否则为当天 23:59:59 */
    public static Date getDataFormat(Date date, boolean isBegin) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The end of day is 23:59:59 with milliseconds set to 0, so the result is 23:59:59.000.
        calendar.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        calendar.set(Calendar.MINUTE, isBegin ? 0 : 59);
        calendar.set(Calendar.SECOND, isBegin ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** 两个日期是否同年同月 */
    public static boolean isSameMonth(Date one, Date other) {
        Calendar a = Calendar.getInstance();
        a.setTime(one);
        Calendar b = Calendar.getInstance();
        b.setTime(other);
        // The year is compared as well as the month, so the same month in different years is not a
        // match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }
}
