/*
 * Pairs a MergeKey with an amount value that this class stores as an Object without looking at it.
 */
package kd.fi.arapcommon.init.info;

/**
 * 期初明细行：汇总维度及其金额
 */
public class InitEntryInfo {

    private final MergeKey mergeKey;
    private final Object amtPair;

    public InitEntryInfo(MergeKey mergeKey, Object amtPair) {
        this.mergeKey = mergeKey;
        this.amtPair = amtPair;
    }

    public MergeKey getMergeKey() {
        return mergeKey;
    }

    public Object getAmtPair() {
        return amtPair;
    }
}
