// Stand-in for the platform's kd.bos.entity.EntityType: an entity (or an entry's rows) with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity (entries not included), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach((k, p) -> {
            if (!isEntry(k)) {
                fields.put(k, p);
            }
        });
        return fields;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
