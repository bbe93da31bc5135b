// Stand-in for the platform's kd.bos.entity.MainEntityType: the type of a stored entity; findProperty also finds
// the fields of its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        DynamicProperty own = getProperty(name);
        if (isEntry(name) && !(own instanceof EntryProp)) {
            own = new EntryProp(name);
            addProperty(own);
        }
        if (own != null) {
            return own;
        }
        for (DynamicObjectType entry : getEntryTypes().values()) {
            if (entry.getProperty(name) != null) {
                return entry.getProperty(name);
            }
        }
        return null;
    }
}
