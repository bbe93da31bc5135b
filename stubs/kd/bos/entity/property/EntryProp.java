// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name) {
        super(name, DynamicObjectCollection.class);
    }
}
