/*
 * Applies lock and release write-backs to receivable bills. For each disposer, the locked amount
 * of its source entry is changed by the signed amount. The absolute amount is then spread over
 * plan rows of the same split dimension. A first pass fills rows whose unlocked amount the rule
 * has already moved, and a second pass fills rows in order (reversed for release). All bills are
 * loaded once and saved together at the end.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务应收单锁定金额反写：下游单据占用（锁定）或释放应收单明细行及收款计划行的金额。
 * 未锁定金额（e_unlockamt、unplanlockamt）由反写规则写入，这里维护已锁定金额（e_lockedamt、planlockedamt）；明细行只锁定、释放拆分维度相同（p_splitdimensionid = e_splitdimensionid）的计划行。
 */
public class FinArLockWBServiceHelper {

    /** 锁定：明细行已锁定金额增加，收款计划先锁反写规则写过的计划行，再按行序依次锁定。 */
    public static void directWriteBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> writeBackMap) {
        writeBack(finArBillIds, writeBackMap, false);
    }

    /** 释放：处理金额为负，明细行已锁定金额减少，收款计划按行序倒序释放。 */
    public static void inverseWriteBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> writeBackMap) {
        writeBack(finArBillIds, writeBackMap, true);
    }

    private static void writeBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> writeBackMap, boolean release) {
        // Only the fields read or written here are loaded.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill", "id,entry.e_lockedamt,entry.e_splitdimensionid,planentity.p_splitdimensionid,planentity.planlockedamt,planentity.planpricetax,planentity.plansettledamt,planentity.unplanlockamt",
                new QFilter[] {new QFilter("id", "in", finArBillIds)});
        for (DisposerInfo info : writeBackMap.values()) {
            for (DynamicObject bill : bills) {
                // A disposer whose source bill is not among the loaded bills changes nothing.
                if (bill.getLong("id") != info.getSourceId()) {
                    continue;
                }
                Long dimension = null;
                for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    if (row.getLong("id") == info.getSourceEntryId()) {
                        row.set("e_lockedamt", row.getBigDecimal("e_lockedamt").add(info.getDisposeAmt()));
                        // The matched entry's dimension limits which plan rows are touched. If no
                        // entry matches, the dimension stays null and every plan row is eligible.
                        dimension = row.getLong("e_splitdimensionid");
                    }
                }
                // 收款计划只关联拆分维度相同的明细行
                Long splitDimension = dimension;
                List<DynamicObject> plans = bill.getDynamicObjectCollection("planentity").stream()
                    .filter(plan -> splitDimension == null || plan.getLong("p_splitdimensionid") == splitDimension).collect(Collectors.toList());
                if (release) {
                    // Reversing the rows means releasing starts from the last plan row.
                    Collections.reverse(plans);
                }
                BigDecimal rest = info.getDisposeAmt().abs();
                // 先落在反写规则已改动未锁定金额（unplanlockamt）的计划行，余额再按行序
                for (int pass = 0; pass < 2; pass++) {
                    for (DynamicObject plan : plans) {
                        // 红字计划行金额为负，按计划行方向锁定、释放
                        BigDecimal sign = BigDecimal.valueOf(plan.getBigDecimal("planpricetax").signum());
                        BigDecimal locked = plan.getBigDecimal("planlockedamt").multiply(sign);
                        // 已结算的金额不能锁定，也不是反写规则改动的
                        BigDecimal open = plan.getBigDecimal("planpricetax").abs().subtract(plan.getBigDecimal("plansettledamt").multiply(sign));
                        BigDecimal room = release ? locked : open.subtract(locked);
                        if (pass == 0) {
                            // Example: planpricetax 100, settled 0, locked 0 and unplanlockamt 70
                            // give moved = 30. A lock of 50 therefore puts 30 here in pass 0. The
                            // remaining 20 goes here in pass 1, where the room is 100 − 30 = 70.
                            BigDecimal moved = open.subtract(plan.getBigDecimal("unplanlockamt").multiply(sign)).subtract(locked);
                            room = release ? moved.negate() : moved;
                        }
                        // Negative room counts as zero, and no row takes more than the amount
                        // still left.
                        BigDecimal part = rest.min(room.max(BigDecimal.ZERO));
                        plan.set("planlockedamt", (release ? locked.subtract(part) : locked.add(part)).multiply(sign));
                        rest = rest.subtract(part);
                    }
                }
            }
        }
        // All loaded bills are saved in one call, including any that no disposer touched.
        SaveServiceHelper.save(bills);
    }
}
