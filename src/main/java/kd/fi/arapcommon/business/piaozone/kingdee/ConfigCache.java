package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发票云配置缓存：配置项取自设置 invoicecloud.&lt;key&gt;，没有时取 invoicecloud.properties
 */
public class ConfigCache {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        return CACHE.computeIfAbsent(key, k -> {
            String value = System.getProperty("invoicecloud." + k);
            if (value != null) {
                return value;
            }
            Properties file = new Properties();
            try (InputStream in = ConfigCache.class.getClassLoader().getResourceAsStream("invoicecloud.properties")) {
                if (in != null) {
                    file.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return file.getProperty(k, "");
        });
    }

    public static void clear() {
        CACHE.clear();
    }
}
