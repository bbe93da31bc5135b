// Stand-in for the platform's kd.bos.entity.operate.Submit: the submit operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Submit extends AbstractOperate {
    public Submit() {
        super("submit");
    }
}
