/*
 * Gives access to the bank entries of a customer or supplier: getBankCollInfo returns the cached
 * entry_bank collection of one partner, and the two show-parameter methods build a list of
 * bd_customer or bd_supplier restricted to a single partner by id.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 往来单位银行信息：客户、供应商的银行分录（entry_bank）
 */
public class DynamicListHelper {

    public static DynamicObjectCollection getBankCollInfo(Object pk, String asstactType) {
        DynamicObject partner = BusinessDataServiceHelper.loadSingleFromCache(pk, asstactType, "entry_bank");
        // Null when the partner cannot be loaded, so callers must check before iterating.
        return partner == null ? null : partner.getDynamicObjectCollection("entry_bank");
    }

    public static ListShowParameter getCustomerBankInfoShowParameter(Object pk) {
        return bankList("bd_customer", pk);
    }

    public static ListShowParameter getSupplierBankInfoShowParameter(Object pk) {
        return bankList("bd_supplier", pk);
    }

    /** 往来单位银行分录的选择列表 */
    private static ListShowParameter bankList(String entity, Object pk) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, true, 2);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "=", pk));
        return parameter;
    }
}
