/*
 * The constructor loads all enabled tax-class mappings for the given materials or expense items
 * once, and lookups then scan that list without further queries. A lookup returns at once a
 * mapping whose customer equals the requested one, and otherwise falls back to the first mapping
 * that has no customer.
 */
package kd.fi.ar.business.invoice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税收分类匹配：物料或费用项目的税收分类映射（ar_goodslinktaxtype），指定了客户的映射优先于通用映射
 */
public class TaxClassMatcher {

    private final DynamicObject customer;
    private final List<DynamicObject> mappings = new ArrayList<>();

    public TaxClassMatcher(DynamicObject customer, Collection<DynamicObject> items) {
        this.customer = customer;
        for (DynamicObject item : items) {
            if (item != null) {
                // Null items are skipped, and each item runs its own query on materiel or
                // expenseitem, depending on its entity.
                QFilter filter = new QFilter(itemField(item), "=", item.getPkValue()).and(new QFilter("enable", "=", "1"));
                for (DynamicObject mapping : BusinessDataServiceHelper.load("ar_goodslinktaxtype",
                    "materiel,expenseitem,customer,taxsupertypenum,taxratef7,taxrate,spectype,invname", filter.toArray())) {
                    mappings.add(mapping);
                }
            }
        }
    }

    private static String itemField(DynamicObject item) {
        // Any entity other than bd_material is treated as an expense item.
        return "bd_material".equals(item.getDataEntityType().getName()) ? "materiel" : "expenseitem";
    }

    /** 物料或费用项目的映射：先找本客户的，再找未指定客户的；没有时为 null */
    public DynamicObject getTaxClassMappingInfo(DynamicObject item) {
        return getTaxClassMappingInfo(customer == null ? null : customer.getLong("id"), item);
    }

    /** 指定客户的物料或费用项目映射：先找该客户的，再找未指定客户的；没有时为 null */
    public DynamicObject getTaxClassMappingInfo(Long customerId, DynamicObject item) {
        if (item == null) {
            return null;
        }
        DynamicObject general = null;
        for (DynamicObject mapping : mappings) {
            if (mapping.getLong(itemField(item)) != item.getLong("id")) {
                continue;
            }
            long mappedCustomer = mapping.getLong("customer");
            // A customer match wins even if a general mapping came earlier in the list; with a
            // null customer id, only general mappings can match.
            if (customerId != null && mappedCustomer == customerId) {
                return mapping;
            }
            if (mappedCustomer == 0 && general == null) {
                general = mapping;
            }
        }
        return general;
    }
}
