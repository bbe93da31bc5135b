package kd.fi.arapcommon.util;

/**
 * 标准产品配置项（如 isHiddenArInvoice、isHiddenManualSettle），取自同名的产品设置
 */
public class StdConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
