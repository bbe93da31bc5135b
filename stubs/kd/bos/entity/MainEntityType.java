// Stand-in for the platform's kd.bos.entity.MainEntityType: the type of a bill or base-data entity (the store makes one per entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
