/*
 * Queries the bill tracker table to find which bills were generated from which, in either
 * direction, and runs a push conversion through the platform convert service. Each lookup builds a
 * QFilter on source entity, source id, target entity and target id, queries only the columns it
 * needs, and groups the rows into a LinkedHashMap keyed by the bill on the known side.
 * findSourceBills and findTargetBills share find, which swaps which column pair is filtered and
 * which is returned. The tracker can hold several rows per bill pair, one per source entry, so the
 * same pair may come back more than once.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据转换关系查询：关联记录保存在 botp_billtracker（源单实体 sbillentity、源单 sbillid、目标实体 tbillentity、目标单 tbillid）
 */
public class BOTPHelper {

    /**
     * Entity name of the link table; BillRelationBuilder writes new links into it.
     */
    public static final String TRACKER = "botp_billtracker";

    /** 直接下游单据：源单 id → 目标实体中的下游单 id */
    public static Map<Long, List<Long>> loadDirtTarBillIds(String srcEntity, Long[] srcIds, String tarEntity) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("sbillentity", "=", srcEntity).and(new QFilter("sbillid", "in", Arrays.asList(srcIds)))
                .and(new QFilter("tbillentity", "=", tarEntity));
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "sbillid,tbillid", filter.toArray())) {
            // Each row appends its target id with no duplicate check, so a source bill linked
            // through several rows lists the same target more than once.
            result.computeIfAbsent(link.getLong("sbillid"), k -> new ArrayList<>()).add(link.getLong("tbillid"));
        }
        return result;
    }

    /** 上游单据：源单实体 → 源单 id */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return find("tbillentity", "tbillid", "sbillentity", "sbillid", entity, ids);
    }

    /** 下游单据：目标实体 → 目标单 id */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long... ids) {
        return find("sbillentity", "sbillid", "tbillentity", "tbillid", entity, ids);
    }

    /**
     * Filters on byEntity equal to entity and byId in ids, then groups the rows by the toEntity
     * value with ids from toId; findSourceBills passes the target columns as by and the source
     * columns as to, giving source entity → source ids.
     */
    private static Map<String, HashSet<Long>> find(String byEntity, String byId, String toEntity, String toId, String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        QFilter filter = new QFilter(byEntity, "=", entity).and(new QFilter(byId, "in", Arrays.asList(ids)));
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, toEntity + "," + toId, filter.toArray())) {
            // The HashSet drops the repeated ids that arise when several rows link the same pair.
            result.computeIfAbsent(link.getString(toEntity), k -> new HashSet<>()).add(link.getLong(toId));
        }
        return result;
    }

    /**
     * 目标单的直接上游源单
     * @return 目标单ID → 上游源单ID
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String tgtEntity, String srcEntity, Long[] tgtBillIds) {
        QFilter filter = new QFilter("tbillentity", "=", tgtEntity).and(new QFilter("sbillentity", "=", srcEntity))
                .and(new QFilter("tbillid", "in", Arrays.asList(tgtBillIds)));
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "sbillentity,sbillid,sentryid,tbillentity,tbillid", filter.toArray())) {
            List<Long> ids = result.computeIfAbsent(link.getLong("tbillid"), k -> new ArrayList<>());
            // Rows are read down to the source entry, so one source bill can repeat for a target;
            // the contains check keeps each id once, in first-seen order.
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
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "sbillentity,sbillid,sentryid,tbillentity,tbillid", filter.toArray())) {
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
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "sbillentity,sbillid,sentryid,tbillentity,tbillid", filter.toArray())) {
            List<Long> ids = result.computeIfAbsent(link.getLong("sbillid"), k -> new ArrayList<>());
            if (!ids.contains(link.getLong("tbillid"))) {
                ids.add(link.getLong("tbillid"));
            }
        }
        return result;
    }

    /** 一张单据的源单：源单实体 → 源单 id */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, long billId) {
        // Boxes the single id into an array and reuses the array form, so the result may hold
        // several source entities.
        return findSourceBills(entity, new Long[] {billId});
    }

    /**
     * 按转换规则下推：成功时 "trgBills" 为生成的目标单（未保存），失败时 "convertResult" 为转换结果
     */
    public static Map<String, Object> push4Result(String srcEntity, String tgtEntity, String ruleId, List<Long> srcBillIds) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(tgtEntity);
        args.setRuleId(ruleId);
        List<ListSelectedRow> rows = new ArrayList<>();
        // Each id becomes one selected row; the rule given by ruleId decides how the rows are
        // converted.
        srcBillIds.forEach(id -> rows.add(new ListSelectedRow(id)));
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        Map<String, Object> map = new LinkedHashMap<>();
        // Exactly one key is put, so callers check for trgBills to tell success from failure; the
        // target objects are not saved here.
        if (!result.isSuccess()) {
            map.put("convertResult", result);
        } else {
            map.put("trgBills", result.getTargetDataObjects());
        }
        return map;
    }

    /** 转换失败的说明 */
    public static String getConvertReport(ConvertOperationResult result) {
        return result.getMessage();
    }

    /** 单据在指定源单实体中的上游单据 */
    public static Set<Long> findSouBillIds(String entity, Long billId, String srcEntity) {
        Set<Long> ids = new HashSet<>();
        // findSourceBills has no key when the bill has no source in srcEntity; the null check
        // turns that into an empty set, so callers never get null.
        HashSet<Long> found = findSourceBills(entity, new Long[] {billId}).get(srcEntity);
        if (found != null) {
            ids.addAll(found);
        }
        return ids;
    }
}
