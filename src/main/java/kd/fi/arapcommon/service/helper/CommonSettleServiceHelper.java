/*
 * Claims bills for the calling thread in a map all threads share: one bill held by another live
 * thread fails the call before anything is claimed, and each claim ends when that thread's
 * transaction closes.
 */
package kd.fi.arapcommon.service.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

/**
 * 结算公共服务：事务内为单据加结算互斥锁，同一单据不能同时被另一结算或反写处理；事务结束时释放。
 */
public class CommonSettleServiceHelper {
    private static final Map<String, Thread> LOCKS = new HashMap<>();

    public static synchronized void settleAddMutexCtrlInTX(Set<Long> billIds, String entityKey, boolean isSettle) {
        Thread current = Thread.currentThread();
        for (Long billId : billIds) {
            Thread holder = LOCKS.get(entityKey + billId);
            // A dead holder counts as free, and the same thread may claim its own bills again.
            if (holder != null && holder != current && holder.isAlive()) {
                throw new KDBizException(ResManager.loadKDString("单据正在被其他结算或反写处理，请稍后再试。",
                        "CommonSettleServiceHelper_0", "fi-arapcommon"));
            }
        }
        for (Long billId : billIds) {
            String key = entityKey + billId;
            LOCKS.put(key, current);
            TX.onClose(() -> release(key, current));
        }
    }

    private static synchronized void release(String key, Thread holder) {
        // Removes the key only while this thread still holds it, so it never frees a claim a later
        // thread made.
        LOCKS.remove(key, holder);
    }
}
