// Stand-in for the platform's kd.bos.entity.property.ItemClassProp: a base-data field whose entity another field names.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {
    public ItemClassProp(String name) {
        super(name, DynamicObject.class);
    }
}
