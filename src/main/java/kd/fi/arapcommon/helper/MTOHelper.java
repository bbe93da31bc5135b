/*
 * Maps each material master id to the tracking-way codes defined for it by the given org, grouping
 * bd_materialmftinfo rows from a single query.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按单生产（MTO）：物料在组织下的跟踪方式（bd_materialmftinfo：masterid 物料、createorg 组织、tracingway 跟踪方式编码）
 */
public class MTOHelper {

    public static Map<Long, List<String>> getMaterialToTraceWayMap(Set<Long> masterIds, DynamicObject org) {
        QFilter filter = new QFilter("masterid", "in", masterIds).and(new QFilter("createorg", "=", org.getPkValue()));
        Map<Long, List<String>> result = new HashMap<>(masterIds.size());
        // Masters with no row in the org are absent from the map, not mapped to an empty list; a
        // master with several rows gets all of their codes.
        QueryServiceHelper.query("bd_materialmftinfo", "masterid,tracingway", new QFilter[] {filter}).stream()
            .collect(Collectors.groupingBy(r -> r.getLong("masterid"), Collectors.mapping(r -> r.getString("tracingway"), Collectors.toList())))
            .forEach(result::put);
        return result;
    }
}
