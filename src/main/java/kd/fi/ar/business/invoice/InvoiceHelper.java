package kd.fi.ar.business.invoice;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 开票方式：配置 invoiceMicroService 为 true 时经税务云发票管理服务（imc/sim）查看发票，否则经发票云门户
 */
public class InvoiceHelper {

    public static boolean isMicroService() {
        return "true".equalsIgnoreCase(StdConfig.get("invoiceMicroService"));
    }
}
