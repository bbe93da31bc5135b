// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry (its rows) of a bill.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name) {
        super(name, DynamicObjectCollection.class);
    }

    /** Declared on a type, it is an entry there: an empty field holds no rows (not null), as the platform's. */
    @Override
    public void setParent(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType parent) {
        super.setParent(parent);
        getDynamicCollectionItemPropertyType();
    }

    /** The type of the entry's rows. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getParent().getEntryType(getName());
    }
}
