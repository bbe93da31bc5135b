package kd.fi.ar.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务应收单工具
 */
public class FinArBillHelper {

    /**
     * 往来户（客户）上关联的开票客户、收货客户与付款客户：付款客户带到单据头，开票、收货客户交回调用方按行赋值
     *
     * @return invoiceCustomerId、deliverCustomerId；往来户不是客户时为空
     */
    public static Map<String, Object> setCustomersToViewCash(IDataModel model, IPageCache pageCache) {
        Map<String, Object> customers = new HashMap<>(2);
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        if (asstact == null || !"bd_customer".equals(model.getValue("asstacttype"))) {
            return customers;
        }
        DynamicObject customer = QueryServiceHelper.queryOne("bd_customer", "invoicecustomerid,deliverycustomerid,paymentcustomerid",
            new QFilter[] {new QFilter("id", "=", asstact.getPkValue())});
        if (customer == null) {
            return customers;
        }
        customers.put("invoiceCustomerId", customer.getLong("invoicecustomerid"));
        customers.put("deliverCustomerId", customer.getLong("deliverycustomerid"));
        if (customer.getLong("paymentcustomerid") != 0L) {
            model.setValue("paymentcustomerid", customer.getLong("paymentcustomerid"));
        }
        return customers;
    }
}
