/*
 * Collects, per target entry, the amounts written back to receivable bill rows for the two
 * unlock-amount fields, then passes them to the lock write-back service once the source bills are
 * saved. afterCommitAmount fills srcWriteBackFinArMap keyed by target entry ID, so it has to run
 * for the rows before afterSaveSourceBill reads the map. Amounts are negated for delete or invalid
 * operations. The same operations send the collected data to the inverse write-back instead of the
 * direct one.
 */
package kd.fi.ar.formplugin.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;

public class FinArBillWriteBack extends AbstractWriteBackPlugIn {

    private static final Log logger = LogFactory.getLog( FinArBillWriteBack.class );
    /**
     * Maps each target entry ID to every DisposerInfo recorded for it. Both event handlers on this
     * instance share it.
     */
    private final Map<Long, List<DisposerInfo>> srcWriteBackFinArMap = new HashMap<>(64);
    private final List<String> fieldKeys = Arrays.asList("e_unlockamt","unplanlockamt");

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        // Commits on any other source field are ignored, so only the two listed keys feed the map.
        if (!fieldKeys.contains(e.getSrcFieldKey())) {
            return;
        }

        String srcEntityKey = e.getSrcSubMainType().getName();
        DynamicObject srcBill = (DynamicObject) e.getSrcActiveRow().getParent();
        //应收单ID/分录ID
        long sourceId = srcBill.getLong("id");
        long sourceEntryId = e.getSrcActiveRow().getLong("id");
        //目标单分录ID
        long tarRowId = e.getTargetRowId().getEntryId();
        BigDecimal disposeAmt = e.getCurrVal();
        // Delete and invalid undo a commit, so the amount is recorded with the opposite sign; for
        // example 100 becomes -100.
        if (isRelease()) {
            disposeAmt = disposeAmt.negate();
        }
        //处理应收单
        if ("ar_finarbill".equals(srcEntityKey)) {
            DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt);
            // One target row may draw on several source rows, so each commit is appended to that
            // row's list instead of replacing it.
            List<DisposerInfo> disposerInfos = srcWriteBackFinArMap.getOrDefault(tarRowId, new ArrayList<>(8));
            disposerInfos.add(info);
            srcWriteBackFinArMap.put(tarRowId, disposerInfos);
        }
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        logger.info("Baddebt FinArBillWriteBack afterSaveSourceBill start ");
        boolean isRelease = isRelease();
        // Turns each target row's list into a single DisposerInfo before the bill IDs are taken
        // from the values.
        Map<Long, DisposerInfo> writeBackFinArMap = ArApHelper.processWriteBackMap(srcWriteBackFinArMap);
        if (!srcWriteBackFinArMap.isEmpty()) {
            // Collected as a set so a bill referenced by several target rows is passed once.
            Set<Long> finArBillIds = writeBackFinArMap.values().stream().map(DisposerInfo::getSourceId).collect(Collectors.toSet());
            // Called with the collected bill IDs and the entity key before either write-back path
            // runs.
            CommonSettleServiceHelper.settleAddMutexCtrlInTX(finArBillIds, "ar_finarbill", false);

            if (isRelease) {
                FinArLockWBServiceHelper.inverseWriteBack(finArBillIds, writeBackFinArMap);
            } else {
                FinArLockWBServiceHelper.directWriteBack(finArBillIds, writeBackFinArMap);
            }
        }
        logger.info("Baddebt FinArBillWriteBack afterSaveSourceBill end ");
    }

    private boolean isRelease(){
        String opType = getOpType();
        // The comparison ignores case, so "Delete" and "delete" both count as a release.
        return "delete".equalsIgnoreCase(opType)
                || "invalid".equalsIgnoreCase(opType);
    }

}
