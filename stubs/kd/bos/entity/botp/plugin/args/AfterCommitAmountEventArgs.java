// Stand-in for the platform's kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs: one amount written back to
// a source row's field.
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.BFRowId;

public class AfterCommitAmountEventArgs {
    private final BillEntityType srcSubMainType;
    private final DynamicObject srcActiveRow;
    private final String srcFieldKey;
    private final DynamicObject targetActiveRow;
    private final BFRowId targetRowId;
    private final BigDecimal currVal;
    private final BigDecimal realVal;

    public AfterCommitAmountEventArgs(BillEntityType srcSubMainType, DynamicObject srcActiveRow, String srcFieldKey,
            DynamicObject targetActiveRow, BFRowId targetRowId, BigDecimal currVal, BigDecimal realVal) {
        this.srcSubMainType = srcSubMainType;
        this.srcActiveRow = srcActiveRow;
        this.srcFieldKey = srcFieldKey;
        this.targetActiveRow = targetActiveRow;
        this.targetRowId = targetRowId;
        this.currVal = currVal;
        this.realVal = realVal;
    }

    public BillEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public BFRowId getTargetRowId() {
        return targetRowId;
    }

    public BigDecimal getCurrVal() {
        return currVal;
    }

    public BigDecimal getRealVal() {
        return realVal;
    }
}
