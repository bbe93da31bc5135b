// Part of the stand-in host: turns scenario JSON into platform values and objects, and objects back into JSON.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public final class Json {
    private Json() {
    }

    /**
     * A scenario value as the platform holds it: {"_entity": e, "id": n} is the stored object (or, if not stored,
     * one made of the given fields), an id given to a base-data field loads the object of that field's entity,
     * whole numbers are Long (BigDecimal for an amount field), decimals BigDecimal, yyyy-MM-dd text a Date.
     */
    public static Object toValue(Object value, Object oldValue) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            String entity = json.getString("_entity");
            DynamicObject stored = entity == null ? null : Store.get(entity, toValue(json.get("id"), null));
            return stored != null ? stored : toObject(entity == null ? "object" : entity, json);
        }
        if (oldValue instanceof DynamicObject && (value instanceof Number || value instanceof String)) {
            return Store.get(((DynamicObject) oldValue).getDataEntityType().getName(), toValue(value, null));
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return oldValue instanceof BigDecimal ? new BigDecimal(value.toString()) : (Object) ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    /** An object of the entity made from JSON fields; an array is an entry, its elements the rows. */
    public static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(Store.type(entity));
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            if ("_entity".equals(field.getKey())) {
                continue;
            }
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    DynamicObject added = rows.addNew();
                    added.set("seq", rows.size()); // an entry row's sequence number (from 1), as the platform keeps it
                    fill(added, (JSONObject) row);
                }
            } else {
                Object property = obj.getDataEntityType().getProperty(field.getKey());
                Object value = toValue(field.getValue(), property == null ? null : ((DynamicProperty) property).getDefaultValue());
                if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                    DynamicObject stored = Store.get(baseEntity(property, obj, json), value);
                    value = stored != null ? stored : value;
                }
                obj.set(field.getKey(), typed(value, property));
            }
        }
    }

    /** A copy of a stored object, as a form loads it: its own rows, the same base data. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            if (field.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) field.getValue()) {
                    rows.add(copy(row));
                }
            } else {
                copy.set(field.getKey(), field.getValue());
            }
        }
        return copy;
    }

    /** An object as JSON: entries as arrays of rows, base data as nested objects. */
    public static JSONObject toJson(DynamicObject obj) {
        return toJson(obj, 0);
    }

    private static JSONObject toJson(DynamicObject obj, int depth) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> field : obj.getValues().entrySet()) {
            json.put(field.getKey(), toJsonValue(field.getValue(), depth));
        }
        return json;
    }

    public static Object toJsonValue(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return depth > 2 ? ref.getPkValue() : toJson(ref, depth + 1);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object row : (Collection<?>) value) {
                array.add(toJsonValue(row, depth));
            }
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object o : (Object[]) value) {
                array.add(toJsonValue(o, depth));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJsonValue(e.getValue(), depth));
            }
            return json;
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof kd.bos.dataentity.entity.LocaleString) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** The entity of a base-data field of an object: its own, or for an ItemClassProp the one its type field names
     *  (in the values being filled, else on the object). */
    static String baseEntity(Object property, DynamicObject owner, Map<String, Object> values) {
        if (!(property instanceof kd.bos.entity.property.ItemClassProp)) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        String typeField = ((kd.bos.entity.property.ItemClassProp) property).getTypePropName();
        Object type = typeField == null ? null : values != null && values.get(typeField) != null ? values.get(typeField) : owner.get(typeField);
        return type == null || "".equals(type) ? null : type.toString();
    }

    /** A value as a field of the declared kind holds it: ids load base data, text and numbers convert. */
    public static Object typed(Object value, Object property) {
        if (value == null && property instanceof kd.bos.entity.property.LongProp) {
            return 0L;
        }
        if (value == null && property instanceof kd.bos.entity.property.IntegerProp) {
            return 0; // an integer field set empty holds 0
        }
        if (value == null && property instanceof kd.bos.entity.property.DecimalProp) {
            return BigDecimal.ZERO; // a decimal field set empty holds 0
        }
        if (value == null && property instanceof kd.bos.entity.property.TextProp) {
            return ""; // a text field set empty holds an empty text
        }
        if (value == null && property instanceof kd.bos.entity.property.MuliLangTextProp) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(); // a multi-language text set empty holds an empty text
        }
        if (value == null || !(property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)) {
            return value;
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property;
        Class<?> kind = prop.getPropertyType();
        if (prop instanceof kd.bos.entity.property.MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            kd.bos.entity.property.MulBasedataProp mul = (kd.bos.entity.property.MulBasedataProp) prop;
            DynamicObjectCollection rows = new DynamicObjectCollection(mul.getDynamicCollectionItemPropertyType(), null);
            Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Iterable ? (Iterable<?>) value : java.util.Collections.singletonList(value);
            for (Object item : items) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", item instanceof DynamicObject ? item : Store.get(mul.getBaseEntityId(), toValue(item, null)));
            }
            return rows;
        }
        if (prop instanceof kd.bos.entity.property.BasedataProp && !(value instanceof DynamicObject)) {
            if ("".equals(value)) {
                return null;
            }
            DynamicObject stored = Store.get(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId(), toValue(value, null));
            return stored != null ? stored : value;
        }
        String text = value.toString();
        if (prop instanceof kd.bos.entity.property.ComboProp && value instanceof Number) {
            return text; // a drop-down holds its value as text
        }
        if (kind == Integer.class && !(value instanceof Integer)) {
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        }
        if (kind == Boolean.class && !(value instanceof Boolean)) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (kind == BigDecimal.class && !(value instanceof BigDecimal)) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text); // an emptied decimal holds 0
        }
        if (kind == kd.bos.dataentity.entity.OrmLocaleValue.class && !(value instanceof kd.bos.dataentity.entity.OrmLocaleValue)) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(text);
        }
        return value;
    }
}
