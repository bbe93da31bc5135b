// Stand-in for the platform's kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs: a source row after the excess
// check; a plug-in may mark it excess with a message, which refuses the operation.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class AfterExcessCheckEventArgs {
    private final BillEntityType srcSubMainType;
    private final DynamicObject srcActiveRow;
    private boolean excess;
    private String message;

    public AfterExcessCheckEventArgs(BillEntityType srcSubMainType, DynamicObject srcActiveRow) {
        this.srcSubMainType = srcSubMainType;
        this.srcActiveRow = srcActiveRow;
    }

    public BillEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public boolean isExcess() {
        return excess;
    }

    public void setExcess(boolean excess) {
        this.excess = excess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
