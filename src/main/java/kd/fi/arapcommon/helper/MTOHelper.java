package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划跟踪（MTO）：物料在组织下的跟踪方式编码
 */
public class MTOHelper {

    /** 物料主档 → 组织下物料计划信息（mpdm_materialplan）的跟踪方式编码 */
    public static Map<Long, List<String>> getMaterialToTraceWayMap(Set<Long> masterIds, DynamicObject org) {
        Map<Long, List<String>> result = new HashMap<>(masterIds.size());
        QFilter[] filters = {new QFilter("masterid", "in", masterIds), new QFilter("createorg", "=", org == null ? 0L : org.getLong("id"))};
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialplan", "masterid,traceway", filters)) {
            result.computeIfAbsent(row.getLong("masterid"), k -> new ArrayList<>()).add(row.getString("traceway"));
        }
        return result;
    }
}
