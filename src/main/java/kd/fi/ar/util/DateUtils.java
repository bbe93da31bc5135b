package kd.fi.ar.util;

/**
 * 应收日期工具
 */
public class DateUtils extends kd.fi.arapcommon.util.DateUtils {
}
