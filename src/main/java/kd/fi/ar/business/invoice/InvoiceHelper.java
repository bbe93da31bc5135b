/*
 * Only the exact value "true" of config key ar.invoice.microservice turns this on; anything else,
 * or no value, means false.
 */
package kd.fi.ar.business.invoice;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 开票工具
 */
public class InvoiceHelper {

    /** 是否通过税务云微服务（sim）开票；否则走金蝶发票云 H5 */
    public static boolean isMicroService() {
        return "true".equals(StdConfig.get("ar.invoice.microservice"));
    }
}
