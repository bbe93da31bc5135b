/*
 * Caches configuration values read through StdConfig in a shared concurrent map, so each key is
 * looked up once until clear() empties the cache.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 发票云配置缓存：配置项（产品设置）读过一次后缓存，关闭发票界面时清除
 */
public class ConfigCache {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        String value = CACHE.get(key);
        if (value == null) {
            value = StdConfig.get(key);
            // Null results are not cached, so a missing key is read again on every call.
            if (value != null) {
                CACHE.put(key, value);
            }
        }
        return value;
    }

    public static void clear() {
        CACHE.clear();
    }
}
