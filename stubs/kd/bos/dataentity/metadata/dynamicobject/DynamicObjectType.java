// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: an entity's name and
// properties. Without a metadata file a property exists once a value is set on an object of the type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private final String name;
    private final kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** Registers a property the first time a value of that kind is set. */
    public DynamicProperty registerProperty(String propertyName, Object value) {
        DynamicProperty prop = properties.get(propertyName);
        Class<?> kind = value == null ? Object.class : value.getClass();
        if (prop == null) {
            prop = new DynamicProperty(propertyName, kind);
            prop.setParent(this);
            properties.put(propertyName, prop);
        } else if (value != null && prop.getPropertyType() == Object.class) {
            prop.setPropertyType(kind);
        }
        return prop;
    }

    /** Declares a property, as an entity's metadata file does. */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /** The row type of an entry of this type; made on first use. */
    public DynamicObjectType getEntryType(String entryName) {
        DynamicProperty prop = registerProperty(entryName, null);
        if (prop.getPropertyType() == Object.class) {
            prop.setPropertyType(DynamicObjectCollection.class);
        }
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    public boolean isEntry(String propertyName) {
        return entryTypes.containsKey(propertyName);
    }

    @Override
    public String toString() {
        return name;
    }

    /** The fields of the bill and of its entries' rows (entries themselves left out), by name. */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        properties.forEach((k, p) -> {
            if (!entryTypes.containsKey(k)) {
                fields.put(k, p);
            }
        });
        entryTypes.values().forEach(t -> fields.putAll(t.getAllFields()));
        return fields;
    }

    /** The entity's name as shown to users; the stand-in has only its key. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /** The property of this type, or else of one of its entries' rows; null when none has it. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        for (DynamicObjectType entry : entryTypes.values()) {
            if (entry.getProperty(name) != null) {
                return entry.getProperty(name);
            }
        }
        return null;
    }
}
