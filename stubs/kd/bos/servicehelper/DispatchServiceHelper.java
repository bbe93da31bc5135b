// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a service of another application.
// Only the tax cloud's invoice-management service (imc/sim) is reachable here, through its replacement
// kd.bos.host.ImcService, which answers from the store.
package kd.bos.servicehelper;

import kd.bos.host.ImcService;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("imc".equals(cloudId) && "sim".equals(appId)) {
            return ImcService.invoke(serviceName, methodName, params);
        }
        throw new IllegalStateException("service not available: " + cloudId + "/" + appId + "/" + serviceName);
    }
}
