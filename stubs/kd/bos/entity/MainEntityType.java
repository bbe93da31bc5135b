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

    /** A field of the header or of any entry. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        kd.bos.dataentity.metadata.IDataEntityProperty property = getProperty(name);
        for (DynamicObjectType entry : getEntryTypes().values()) {
            if (property == null) {
                property = entry.getProperty(name);
            }
        }
        return property;
    }

    /** The entity itself and its entries, by name (an entry's fields without its row id and sequence). */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> entities = new java.util.LinkedHashMap<>();
        getEntryTypes().forEach((name, rowType) -> {
            EntityType entity = new EntityType(name);
            rowType.getProperties().values().stream().filter(p -> !"id".equals(p.getName()) && !"seq".equals(p.getName()))
                .forEach(entity::addProperty);
            entities.put(name, entity);
        });
        return entities;
    }
}
