// Stand-in for the platform's kd.bos.form.operate.AbstractOperate: the operation a form is about to run.
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    private final kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }
}
