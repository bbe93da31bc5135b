// Part of the stand-in host: replacement of the tax cloud's invoice-management service (imc/sim). It answers from
// the issued invoices in the store (sim_vatinvoice: invoicecode, invoiceno) and the organisations' tax-cloud records.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;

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
        if ("OBBotpConvertServiceImpl".equals(serviceName) && "originalBillsBotpConvert".equals(methodName)) {
            return originalBillsBotpConvert((List<DynamicObject>) params[0]);
        }
        throw new IllegalStateException("no such imc service: " + serviceName + "." + methodName);
    }

    /**
     * The invoice requests (sim_original_bill) a conversion made, completed as the tax cloud completes them, by bill
     * number: the seller's name, tax number, bank and address and the drawer, payee and reviewer come from the
     * enterprise (epinfo) of the organisation's tax-cloud record (bdm_org) where the bill has none.
     */
    private static Map<Object, DynamicObject> originalBillsBotpConvert(List<DynamicObject> bills) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject done = (DynamicObject) OrmUtils.clone(bill, false, false);
            DynamicObject org = bill.getDynamicObject("orgid");
            DynamicObject bdmOrg = org == null ? null : Store.get("bdm_org", org.getPkValue());
            DynamicObject ep = bdmOrg == null ? null : bdmOrg.getDynamicObject("epinfo");
            if (ep != null) {
                String[][] fields = {{"salername", "name"}, {"salertaxno", "number"}, {"salerbank", "openuserbank"},
                    {"saleraddr", "invoiceaddr"}, {"drawer", "drawer"}, {"payee", "payee"}, {"reviewer", "reviewer"}};
                for (String[] f : fields) {
                    if (done.getString(f[0]).isEmpty()) {
                        done.set(f[0], ep.get(f[1]));
                    }
                }
            }
            result.put(bill.getString("billno"), done);
        }
        return result;
    }
}
