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

    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    public void setOption(kd.bos.dataentity.OperateOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }
}
