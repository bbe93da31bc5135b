/*
 * Resolves the invoice-cloud base URL from StdConfig on every call, trimming it and falling back
 * to the local default when it is unset or blank.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 金蝶发票云配置：发票云地址取产品设置 kingdee.invoicecloud.domain（默认本机）
 */
public class KingdeeInvoiceCloudConfig {

    public static final String DOMAIN_KEY = "kingdee.invoicecloud.domain";
    public static final String DEFAULT_DOMAIN = "http://127.0.0.1:18089";

    public static String getDomain() {
        String domain = StdConfig.get(DOMAIN_KEY);
        return domain == null || domain.trim().isEmpty() ? DEFAULT_DOMAIN : domain.trim();
    }
}
