// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry (its rows) of a bill.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name) {
        super(name, DynamicObjectCollection.class);
    }

    /** The type of the entry's rows. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getParent().getEntryType(getName());
    }
}
