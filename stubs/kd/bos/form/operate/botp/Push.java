// Stand-in for the platform's kd.bos.form.operate.botp.Push: the push kind of operation.
package kd.bos.form.operate.botp;

import kd.bos.form.operate.AbstractOperate;

public class Push extends AbstractOperate {
    public Push(String operateKey) {
        super(operateKey);
    }
}
