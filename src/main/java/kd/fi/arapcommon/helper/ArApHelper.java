/*
 * Collects small receivable and payable helpers: checking whether source bills already have
 * targets, collapsing write-back records per target entry, number conversion, assigning fields
 * without events, and extracting keys.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;

/**
 * 应收应付公共工具
 */
public class ArApHelper {

    /**
     * 源单是否已下推生成过指定类型的目标单
     * @return 源单ID → 是否已有目标单
     */
    public static Map<Long, Boolean> isHasSameTarBill(String srcEntity, Long[] srcBillIds, String tgtEntity) {
        // Only whether a source id appears in the returned map counts. Ids absent from it come
        // back false, in input order.
        Map<Long, Set<Long>> targets = BOTPHelper.findDirtTargetBillIds(srcEntity, srcBillIds, tgtEntity, tgtEntity);
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Long id : srcBillIds) {
            result.put(id, targets.containsKey(id));
        }
        return result;
    }

    /**
     * 反写信息按目标单分录归并：一行目标单分录只处理一次（同一行对明细、计划字段都会反写，取先反写的明细行信息，
     * 不论反写的先后；没有明细行的取第一条）
     * @return 目标单分录ID → 反写信息
     */
    public static Map<Long, DisposerInfo> processWriteBackMap(Map<Long, List<DisposerInfo>> srcWriteBackMap) {
        Set<Long> billIds = new HashSet<>();
        // Source bill ids are gathered from all records to find which source entry ids exist among
        // ar_finarbill's entries.
        srcWriteBackMap.values().forEach(infos -> infos.forEach(info -> billIds.add(info.getSourceId())));
        Set<Long> detailIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ar_finarbill", "entry.id", new QFilter("id", "in", billIds).toArray())) {
            detailIds.add(row.getLong("entry.id"));
        }
        Map<Long, DisposerInfo> result = new LinkedHashMap<>();
        for (Map.Entry<Long, List<DisposerInfo>> entry : srcWriteBackMap.entrySet()) {
            for (DisposerInfo info : entry.getValue()) {
                // A record whose source entry is in that set takes priority over the list's first
                // record. The first such match for each key is kept.
                if (detailIds.contains(info.getSourceEntryId())) {
                    result.putIfAbsent(entry.getKey(), info);
                }
            }
            // An empty list leaves no entry for its key.
            if (!entry.getValue().isEmpty()) {
                result.putIfAbsent(entry.getKey(), entry.getValue().get(0));
            }
        }
        return result;
    }

    /** 转为金额，空值为 0 */
    public static BigDecimal getBigDecimal(Object value) {
        // Blank strings count as zero. A non-numeric string throws NumberFormatException.
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** 给单据头字段赋值，不触发值更新事件 */
    public static void setValue(IDataModel model, String key, Object value) {
        // Passes row -1 for a header field.
        setValue(model, key, value, -1);
    }

    /** 给分录行字段赋值，不触发值更新事件 */
    public static void setValue(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
    }

    /** 对象的主键 */
    public static List<Object> getPks(DynamicObject[] objs) {
        return getPks(Arrays.asList(objs));
    }

    /** 各行的主键 */
    public static List<Object> getPks(List<DynamicObject> rows) {
        List<Object> pks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /** 多选基础资料字段中选中资料的 id */
    public static List<Long> getIdList4MultiBase(DynamicObjectCollection multiBaseColl) {
        List<Long> ids = new ArrayList<>(multiBaseColl.size());
        for (DynamicObject row : multiBaseColl) {
            // Each row of a multi-select base data collection carries the selected id in
            // fbasedataid.
            ids.add(row.getLong("fbasedataid"));
        }
        return ids;
    }
}
