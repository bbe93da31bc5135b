/*
 * Answers questions about bills chosen for write-off. It checks whether any selected bill has a
 * boolean property set. It also finds which bills each selected bill was settled against, using
 * audited settlement records, and turns the result into one confirmation message per bill.
 */
package kd.fi.arapcommon.service.writeoff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 冲销辅助：所选单据的属性判断，及与所选单据结算过的单据
 */
public class WriteOffHelper {

    /** 所选单据中是否有属性为真的单据 */
    public static boolean containProperty(ListSelectedRowCollection selectedRows, String entity, String property) {
        // Uses one existence query over the selected primary keys.
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).and(new QFilter(property, "=", Boolean.TRUE));
        return QueryServiceHelper.exists(entity, new QFilter[] {filter});
    }

    /** 单据编号 → 与之结算过的对方单据编号（来自已审核的结算记录） */
    public static Map<String, Set<String>> getSettleBillNumberMap(Object[] pks) {
        List<Object> ids = new ArrayList<>(Arrays.asList(pks));
        // A record qualifies when a selected bill is its main bill or one of its entry bills. The
        // query returns one row per entry.
        QFilter filter = new QFilter("mainbillid", "in", ids).or(new QFilter("entry.billid", "in", ids));
        DynamicObjectCollection rows = QueryServiceHelper.query("ar_settlerecord",
                "mainbillid,mainbillnum,entry.billid,entry.billnum",
                new QFilter[] {filter, new QFilter("billstatus", "=", "C")});
        Map<String, Set<String>> result = new LinkedHashMap<>();
        Map<Long, Boolean> selected = new HashMap<>();
        // Primary keys are parsed from their text form, so they must be numeric.
        ids.forEach(id -> selected.put(Long.valueOf(id.toString()), Boolean.TRUE));
        for (DynamicObject row : rows) {
            // Both checks run for each row, so when both sides are selected, each is listed
            // against the other.
            if (selected.containsKey(row.getLong("mainbillid"))) {
                // LinkedHashSet drops repeats and keeps query order. For example, main bill AR001
                // with entries AP01 and AP02 gives AR001 → [AP01, AP02].
                result.computeIfAbsent(row.getString("mainbillnum"), k -> new LinkedHashSet<>()).add(row.getString("entry.billnum"));
            }
            if (selected.containsKey(row.getLong("entry.billid"))) {
                result.computeIfAbsent(row.getString("entry.billnum"), k -> new LinkedHashSet<>()).add(row.getString("mainbillnum"));
            }
        }
        return result;
    }

    /** 操作确认界面中逐条列出的结算关系 */
    public static List<String> getOperationConfirmMessage(Map<String, Set<String>> settleBillNumberMap, boolean isAr) {
        List<String> msgs = new ArrayList<>(settleBillNumberMap.size());
        String text = isAr ? ResManager.loadKDString("应收单%1$s与以下单据进行过结算：%2$s", "WriteOffHelper_0", "fi-arapcommon")
                : ResManager.loadKDString("应付单%1$s与以下单据进行过结算：%2$s", "WriteOffHelper_1", "fi-arapcommon");
        // Counterpart numbers are joined with "、" into the %2$s slot, giving one message per
        // selected bill.
        settleBillNumberMap.forEach((billNo, others) -> msgs.add(String.format(text, billNo, String.join("、", others))));
        return msgs;
    }
}
