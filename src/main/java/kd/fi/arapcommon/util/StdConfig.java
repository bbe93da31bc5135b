/*
 * Reads configuration values from JVM system properties by key.
 */
package kd.fi.arapcommon.util;

/**
 * 标准配置项：取自系统配置（启动设置），没有时为 null
 */
public class StdConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
