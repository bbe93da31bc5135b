// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: values by property name, with the type,
// the primary key "id" and, for an entry row, the parent object.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** A property's value; a dotted name (currency.amtprecision) reads through base data when no property has it. */
    public Object get(String name) {
        if (type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object ref = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if ("masterid".equals(name.substring(0, dot)) && ref != null && !(ref instanceof DynamicObject)) {
                ref = kd.bos.host.Store.get(type.getName(), ref); // masterid refers to the master version
            }
            if (ref instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) ref;
                return "id".equals(rest) ? obj.getPkValue() : obj.get(rest);
            }
            return null;
        }
        if (!values.containsKey(name) && type.getProperty(name) != null) {
            return type.getProperty(name).getDefaultValue();
        }
        // A name that neither has a value nor is a declared property gives null here; the
        // platform's DynamicObject throws for a property its type does not have.
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        // Any name is accepted and registered on the type on first set, while the platform's
        // DynamicObject throws when its type has no such property.
        type.registerProperty(name, value);
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? "" : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            DynamicObjectType rowType = type.getEntryType(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    /** Whether the object was read from the store (a saved object is). */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }
}
