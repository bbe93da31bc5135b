// Stand-in for the platform's kd.bos.form.operate.formop.DeleteEntry: the deleteentry kind of operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class DeleteEntry extends AbstractOperate {
    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
