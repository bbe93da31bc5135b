// Stand-in for the platform's kd.bos.entity.BillEntityType: a bill entity's type, as conversion and write-back name it.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends DynamicObjectType {
    public BillEntityType(String name) {
        super(name);
    }
}
