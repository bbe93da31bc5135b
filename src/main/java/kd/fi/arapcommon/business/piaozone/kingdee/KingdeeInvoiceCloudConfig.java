package kd.fi.arapcommon.business.piaozone.kingdee;

/**
 * 金蝶发票云配置
 */
public class KingdeeInvoiceCloudConfig {

    /** 发票云服务地址 */
    public static String getDomain() {
        return ConfigCache.get("domain");
    }

    public static String getClientId() {
        return ConfigCache.get("client_id");
    }
}
