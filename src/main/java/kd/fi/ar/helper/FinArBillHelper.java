/*
 * Fills customer defaults from the settlement customer on a receivable bill. One query reads that
 * customer's invoice, delivery and payment customers. The payment customer goes straight into the
 * model, and the other two go back to the caller; the second overload also records the result in
 * the page cache.
 */
package kd.fi.ar.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收单工具：按结算客户带出开票客户、交货客户与付款客户
 */
public class FinArBillHelper {

    /**
     * 结算客户上维护的开票客户、交货客户、付款客户（未维护时为客户本身）；付款客户填入表头，
     * 返回 invoiceCustomerId、deliverCustomerId 供分录使用。往来户不是客户时返回空集合
     */
    public static Map<String, Object> setCustomersToViewCash(IDataModel model) {
        Map<String, Object> customers = new HashMap<>(4);
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        // Any counterparty other than a customer returns an empty map and leaves the model
        // untouched.
        if (asstact == null || !"bd_customer".equals(model.getValue("asstacttype"))) {
            return customers;
        }
        long customerId = asstact.getLong("id");
        DynamicObject row = QueryServiceHelper.queryOne("bd_customer", "invoicecustomerid,delivercustomerid,paymentcustomerid",
                new QFilter[] {new QFilter("id", "=", customerId)});
        if (row == null) {
            return customers;
        }
        // An unset id reads as 0 and falls back to the customer itself, e.g. invoicecustomerid 0
        // with customer 101 gives 101.
        customers.put("invoiceCustomerId", orSelf(row.getLong("invoicecustomerid"), customerId));
        customers.put("deliverCustomerId", orSelf(row.getLong("delivercustomerid"), customerId));
        model.setValue("paymentcustomerid", orSelf(row.getLong("paymentcustomerid"), customerId));
        return customers;
    }

    /** 同上，并把带出的客户记入页面缓存 */
    public static Map<String, Object> setCustomersToViewCash(IDataModel model, IPageCache pageCache) {
        Map<String, Object> customers = setCustomersToViewCash(model);
        // An empty result is cached as null rather than as the text "{}".
        pageCache.put("customersMap", customers.isEmpty() ? null : customers.toString());
        return customers;
    }

    private static long orSelf(long id, long self) {
        return id == 0L ? self : id;
    }
}
