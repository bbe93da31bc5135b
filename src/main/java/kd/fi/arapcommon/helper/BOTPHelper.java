package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据转换（BOTP）关系查询：读取平台的单据关联记录 botp_billtracker
 * （源单实体 sbillentity、源单 sbillid、源单分录 sentryid → 目标单实体 tbillentity、目标单 tbillid）。
 */
public class BOTPHelper {
    private static final String TRACKER = "botp_billtracker";
    private static final String FIELDS = "sbillentity,sbillid,sentryid,tbillentity,tbillid";

    /**
     * 目标单的直接上游源单
     * @return 目标单ID → 上游源单ID
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String tgtEntity, String srcEntity, Long[] tgtBillIds) {
        QFilter filter = new QFilter("tbillentity", "=", tgtEntity).and(new QFilter("sbillentity", "=", srcEntity))
                .and(new QFilter("tbillid", "in", Arrays.asList(tgtBillIds)));
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, FIELDS, filter.toArray())) {
            List<Long> ids = result.computeIfAbsent(link.getLong("tbillid"), k -> new ArrayList<>());
            if (!ids.contains(link.getLong("sbillid"))) {
                ids.add(link.getLong("sbillid"));
            }
        }
        return result;
    }

    /**
     * 源单直接下推生成的目标单
     * @param tgtMainTable 目标单主表（单据关联记录按目标单实体记录，与目标单相同）
     * @return 源单ID → 目标单ID
     */
    public static Map<Long, Set<Long>> findDirtTargetBillIds(String srcEntity, Long[] srcBillIds, String tgtEntity, String tgtMainTable) {
        QFilter filter = new QFilter("sbillentity", "=", srcEntity).and(new QFilter("sbillid", "in", Arrays.asList(srcBillIds)))
                .and(new QFilter("tbillentity", "in", Arrays.asList(tgtEntity, tgtMainTable)));
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, FIELDS, filter.toArray())) {
            result.computeIfAbsent(link.getLong("sbillid"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return result;
    }

    /**
     * 源单分录直接下推生成的目标单
     * @return 源单ID → 目标单ID
     */
    public static Map<Long, List<Long>> loadNearTarBillIds(String srcEntity, String entryKey, Long[] srcBillIds, Long[] srcEntryIds, String tgtEntity) {
        QFilter filter = new QFilter("sbillentity", "=", srcEntity).and(new QFilter("sbillid", "in", Arrays.asList(srcBillIds)))
                .and(new QFilter("sentryid", "in", Arrays.asList(srcEntryIds))).and(new QFilter("tbillentity", "=", tgtEntity));
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, FIELDS, filter.toArray())) {
            List<Long> ids = result.computeIfAbsent(link.getLong("sbillid"), k -> new ArrayList<>());
            if (!ids.contains(link.getLong("tbillid"))) {
                ids.add(link.getLong("tbillid"));
            }
        }
        return result;
    }
}
