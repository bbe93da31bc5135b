// Stand-in for the platform's kd.bos.entity.MainEntityType: the type of a bill or base-data entity (the store makes one per entity).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's name as shown: its "name" in the metadata file, else its number. */
    public LocaleString getDisplayName() {
        String name = kd.bos.host.Metadata.of(getName()).getString("name");
        return new LocaleString(name == null ? getName() : name);
    }
}
