/*
 * Queries invoice types by number from bd_invoicetype, either one at a time or as a full
 * number-to-id map, and supplies the message shown when the type is empty.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票类型（bd_invoicetype）查询
 */
public class InvoiceTypeHelper {

    /** 编码对应的发票类型 id，没有时为 0 */
    public static Long getInvoiceTypePK(String typeNo) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_invoicetype", "id", new QFilter[] {new QFilter("number", "=", typeNo)});
        // 0 rather than null signals an unknown number, so callers test for zero.
        return type == null ? 0L : type.getLong("id");
    }

    public static String getValidateInfo() {
        return ResManager.loadKDString("开票类型不能为空。", "InvoiceTypeHelper_0", "fi-arapcommon");
    }

    /** 发票类型编码 → 发票类型 id */
    public static Map<String, Long> getInvoiceTypePKMap() {
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject type : QueryServiceHelper.query("bd_invoicetype", "id,number", new QFilter[0])) {
            // If two types shared a number, the later row would overwrite the earlier one.
            map.put(type.getString("number"), type.getLong("id"));
        }
        return map;
    }
}
