// Stand-in for the platform's kd.bos.entity.operate.SubmitAndNew: the submitandnew operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class SubmitAndNew extends AbstractOperate {
    public SubmitAndNew() {
        super("submitandnew");
    }
}
