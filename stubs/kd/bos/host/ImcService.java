// Part of the stand-in host: replacement of the tax cloud's invoice-management service (imc/sim). It answers from
// the issued invoices in the store (sim_vatinvoice: invoicecode, invoiceno).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;

public final class ImcService {
    private ImcService() {
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(String serviceName, String methodName, Object[] params) {
        if ("IssuedInvoiceQueryServiceImpl".equals(serviceName) && "queryInvoicePk".equals(methodName)) {
            List<Long> ids = new ArrayList<>();
            for (Pair<String, String> codeNo : (List<Pair<String, String>>) params[0]) {
                for (DynamicObject inv : Store.table("sim_vatinvoice").values()) {
                    if (inv.getString("invoicecode").equals(String.valueOf(codeNo.getLeft())) && inv.getString("invoiceno").equals(codeNo.getRight())) {
                        ids.add(inv.getLong("id"));
                    }
                }
            }
            return ids;
        }
        throw new IllegalStateException("no such imc service: " + serviceName + "." + methodName);
    }
}
