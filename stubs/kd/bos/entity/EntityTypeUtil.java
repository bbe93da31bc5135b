// Stand-in for the platform's kd.bos.entity.EntityTypeUtil: the fields of an entity that a filter can use.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    /** The header fields, and unless only the main entity is asked for, the fields of its entries. */
    public List<FilterField> getFilterFields(MainEntityType type, boolean onlyMainEntity) {
        List<FilterField> fields = new ArrayList<>();
        for (DynamicProperty prop : type.getProperties().values()) {
            if (!type.isEntry(prop.getName())) {
                fields.add(new FilterField(prop, prop.getName()));
            }
        }
        if (!onlyMainEntity) {
            for (Map.Entry<String, DynamicObjectType> entry : type.getEntryTypes().entrySet()) {
                for (DynamicProperty prop : entry.getValue().getProperties().values()) {
                    fields.add(new FilterField(prop, entry.getKey() + "." + prop.getName()));
                }
            }
        }
        return fields;
    }
}
