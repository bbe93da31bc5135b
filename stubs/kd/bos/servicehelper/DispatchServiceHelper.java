// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a service of another application.
// Only the tax cloud's issued-invoice query is served here: it answers from the sim_vatinvoice rows in the store;
// other imc/sim services go to their replacement kd.bos.host.ImcService, which answers from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.ImcService;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("IssuedInvoiceQueryServiceImpl".equals(serviceName) && "queryInvoicePk".equals(methodName)) {
            List<Long> ids = new ArrayList<>();
            for (Pair<String, String> codeNo : (List<Pair<String, String>>) params[0]) {
                QFilter filter = new QFilter("invoiceno", "=", codeNo.getRight());
                if (!codeNo.getLeft().isEmpty()) {
                    filter.and(new QFilter("invoicecode", "=", codeNo.getLeft()));
                }
                for (DynamicObject inv : Store.find("sim_vatinvoice", filter.toArray())) {
                    ids.add(((Number) inv.getPkValue()).longValue());
                }
            }
            return ids;
        }
        if ("imc".equals(cloudId) && "sim".equals(appId)) {
            return ImcService.invoke(serviceName, methodName, params);
        }
        throw new KDBizException("service " + appId + "." + serviceName + "." + methodName + " is not available here");
    }
}
