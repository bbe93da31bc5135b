// Stand-in for the platform's kd.bos.form.events.AfterDoOperationEventArgs: an operation that has run.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(String operateKey, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    /** The operation that has run. */
    public Object getSource() {
        return new kd.bos.form.operate.AbstractOperate(operateKey);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
