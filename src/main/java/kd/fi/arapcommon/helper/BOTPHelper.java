package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据关联关系（下推生成的上下游单据，botp_billtracker：sbillentity、sbillid、tbillentity、tbillid）
 */
public class BOTPHelper {

    /** 单据的直接下游单据：目标单据实体 → 单据主键 */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long... billIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        QFilter filter = new QFilter("sbillentity", "=", entity).and(new QFilter("sbillid", "in", billIds));
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "tbillentity,tbillid", new QFilter[] {filter})) {
            targets.computeIfAbsent(link.getString("tbillentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return targets;
    }
}
