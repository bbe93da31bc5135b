// Stand-in for the platform's kd.bos.entity.operate.PushAndSave: the pushandsave kind of operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class PushAndSave extends AbstractOperate {
    public PushAndSave(String operateKey) {
        super(operateKey);
    }
}
