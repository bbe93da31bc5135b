// Stand-in for the platform's kd.bos.entity.operate.Save: the save operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {
    public Save() {
        super("save");
    }
}
