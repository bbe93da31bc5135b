/*
 * Immutable record of one write-back: source bill ID, source entry ID and the signed amount to
 * apply, which is negative when releasing.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;

/**
 * 反写处理信息：源单ID、源单分录ID及本次处理金额
 */
public class DisposerInfo {
    private final long sourceId;
    private final long sourceEntryId;
    private final BigDecimal disposeAmt;

    public DisposerInfo(long sourceId, long sourceEntryId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.sourceEntryId = sourceEntryId;
        this.disposeAmt = disposeAmt;
    }

    /**
     * Returns a boxed Long. Callers that compare it with a primitive long unbox it, so the
     * comparison is numeric.
     */
    public Long getSourceId() {
        return sourceId;
    }

    public long getSourceEntryId() {
        return sourceEntryId;
    }

    /**
     * Added with its sign to the entry's locked amount. Its absolute value is spread over the plan
     * rows.
     */
    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }
}
