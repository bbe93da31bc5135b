// Stand-in for the platform's kd.bos.entity.MainEntityType: a bill or base-data entity with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A field of the header or of any entry. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        for (DynamicObjectType entry : getEntryTypes().values()) {
            if (property == null) {
                property = entry.getProperty(name);
            }
        }
        return property;
    }

    /** The entity itself and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        getEntryTypes().forEach((name, rowType) -> {
            EntityType entity = new EntityType(name);
            rowType.getProperties().values().forEach(entity::addProperty);
            entities.put(name, entity);
        });
        return entities;
    }
}
