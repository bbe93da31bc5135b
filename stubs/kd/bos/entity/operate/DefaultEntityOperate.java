// Stand-in for the platform's kd.bos.entity.operate.DefaultEntityOperate: an operation of an entity, with its type.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class DefaultEntityOperate extends AbstractOperate {
    private final String entityId;

    public DefaultEntityOperate(String operateKey, String entityId) {
        super(operateKey);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The operation type; for the standard operations it is their key. */
    public String getType() {
        return getOperateKey();
    }
}
