package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据关联（BOTP）：按单据上记录的来源单据类型及分录来源单据 id 找出源单
 */
public class BOTPHelper {

    /** 源单实体 → 源单 id */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, long billId) {
        Map<String, HashSet<Long>> sources = new HashMap<>(2);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null || bill.getString("sourcebilltype").isEmpty()) {
            return sources;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            if (row.getLong("e_srcid") != 0L) {
                sources.computeIfAbsent(bill.getString("sourcebilltype"), k -> new HashSet<>()).add(row.getLong("e_srcid"));
            }
        }
        return sources;
    }
}
