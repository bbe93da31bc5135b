// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: an entity's name and
// properties. Without a metadata file a property exists once a value is set on an object of the type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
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
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection all = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        all.addAll(properties.values());
        return all;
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
            properties.put(propertyName, prop);
        } else if (value != null && prop.getPropertyType() == Object.class) {
            prop.setPropertyType(kind);
        }
        return prop;
    }

    /** Declares a property, as an entity's metadata file does. */
    public void addProperty(DynamicProperty property) {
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

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
