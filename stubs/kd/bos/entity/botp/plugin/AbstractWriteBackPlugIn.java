// Stand-in for the platform's kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn: the base of write-back plug-ins,
// raised while a target bill's operation writes amounts back to its source bills.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

public class AbstractWriteBackPlugIn {
    private String opType;

    /** The target bill's operation (Save, Submit, Audit, Delete ...). */
    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
