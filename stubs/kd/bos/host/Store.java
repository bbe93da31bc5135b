// Stand-in for the platform's database: one in-memory table of whole objects per entity.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store, its types and its record of changes. */
    public static void clear() {
        TABLES.clear();
        TYPES.clear();
        CHANGED.clear();
        nextId = 100000L;
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            MainEntityType type = new MainEntityType(name);
            Metadata.declare(type, Metadata.of(name));
            return type;
        });
    }

    public static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The entities that have a table. */
    public static Set<String> entities() {
        return TABLES.keySet();
    }

    /** The entities whose tables a save or delete changed since the store was filled. */
    public static Set<String> changed() {
        return CHANGED;
    }

    public static void markClean() {
        CHANGED.clear();
    }

    /** Stores the object; a new one (and each new entry row) gets an id none holds. */
    public static Object save(DynamicObject obj) {
        giveIds(obj);
        storeTyped(obj);
        obj.getDataEntityState().setFromDatabase(true);
        String entity = obj.getDataEntityType().getName();
        if (obj.get("masterid") == null && Metadata.isBase(entity)) {
            obj.set("masterid", obj.getPkValue()); // base data without a master version is its own master (masterid = id)
        }
        table(entity).put(key(obj.getPkValue()), obj);
        CHANGED.add(entity);
        return obj.getPkValue();
    }

    /** A declared field is stored as its column holds it, whatever a plug-in set (a drop-down's 8 as "8", a decimal's 0 as 0);
     *  a field of no declared kind (one whose kind came from the first value set) keeps what was set. */
    private static void storeTyped(DynamicObject obj) {
        for (Map.Entry<String, Object> field : obj.getValues().entrySet()) {
            Object property = obj.getDataEntityType().getProperty(field.getKey());
            if (field.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) field.getValue()).forEach(Store::storeTyped);
            } else if (field.getValue() != null && !(field.getValue() instanceof DynamicObject) && !(property instanceof kd.bos.entity.property.BasedataProp)
                    && property != null && property.getClass() != kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.class) {
                field.setValue(Json.typed(field.getValue(), property));
            }
        }
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            obj.setPkValue(newId());
        } else if (pk instanceof Number && ((Number) pk).longValue() > nextId) {
            nextId = ((Number) pk).longValue(); // an id in use is never handed out again
        }
        for (String entry : obj.getDataEntityType().getEntryTypes().keySet()) {
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                giveIds(row);
            }
        }
    }

    /** Saves a conversion link (botp_billtracker): the source bill (and row) a target bill was made from. */
    public static void saveLink(String sourceEntity, Object sourceId, Object sourceEntryId, String targetEntity, Object targetId) {
        DynamicObject link = new DynamicObject(type("botp_billtracker"));
        link.set("sbillentity", sourceEntity);
        link.set("sbillid", sourceId);
        link.set("sentryid", sourceEntryId);
        link.set("tbillentity", targetEntity);
        link.set("tbillid", targetId);
        save(link);
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    public static DynamicObject get(String entity, Object pk) {
        return entity == null ? null : table(entity).get(key(pk));
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject obj : find(entity, filters)) {
            keys.add(key(obj.getPkValue()));
        }
        keys.forEach(table(entity)::remove);
        if (!keys.isEmpty()) {
            CHANGED.add(entity);
        }
        return keys.size();
    }

    /** The stored objects that satisfy every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (QFilter.testRows(filters, obj, new LinkedHashMap<>())) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Flat rows of the selected fields, one per entry row when an entry field is selected. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String[][] fields = parseFields(selectFields);
        String entry = null;
        DynamicObjectType type = type(entity);
        Map<DynamicObject, Object[]> sources = new java.util.IdentityHashMap<>();
        for (String[] f : fields) {
            String first = f[0].split("\\.")[0];
            if (f[0].contains(".") && type.isEntry(first)) {
                entry = first;
            }
        }
        for (DynamicObject obj : table(entity).values()) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = new LinkedHashMap<>();
                if (entryRow != null) {
                    bound.put(entry, entryRow);
                }
                if (!QFilter.testRows(filters, obj, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    List<Object> values = QFilter.resolve(obj, f[0], bound);
                    row.set(f[1], values.isEmpty() ? null : values.get(0));
                }
                rows.add(row);
                sources.put(row, new Object[] {obj, bound});
            }
        }
        // the platform orders by the named fields of the bills and entry rows, selected or not
        sort(rows, orderBy, (row, path) -> {
            if (row.getValues().containsKey(path)) {
                return row.get(path);
            }
            @SuppressWarnings("unchecked")
            List<Object> values = QFilter.resolve((DynamicObject) sources.get(row)[0], path, (Map<String, DynamicObject>) sources.get(row)[1]);
            return values.isEmpty() ? null : values.get(0);
        });
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static String[][] parseFields(String selectFields) {
        String[] parts = selectFields.split(",");
        List<String[]> fields = new ArrayList<>();
        for (String part : parts) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] alias = p.trim().split("(?i)\\s+as\\s+|\\s+");
            fields.add(new String[] {alias[0].trim(), alias.length > 1 ? alias[1].trim() : alias[0].trim()});
        }
        return fields.toArray(new String[0][]);
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        sort(rows, orderBy, DynamicObject::get);
    }

    private static void sort(List<DynamicObject> rows, String orderBy, java.util.function.BiFunction<DynamicObject, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(value.apply(a, words[0]), value.apply(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        rows.sort(comparator);
    }

    /** A whole-number id, as a number or as text (the client posts a base-data id as text), names the same object. */
    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk instanceof String && ((String) pk).matches("-?\\d{1,18}") ? (Object) Long.valueOf((String) pk) : pk;
    }

    /** A copy of every table and of the record of changes, for a transaction to go back to. */
    public static Object snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> {
            Map<Object, DynamicObject> copy = new LinkedHashMap<>();
            rows.forEach((pk, obj) -> copy.put(pk, Json.copy(obj)));
            tables.put(entity, copy);
        });
        return new Object[] {tables, new LinkedHashSet<>(CHANGED)};
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        Object[] saved = (Object[]) snapshot;
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) saved[0]);
        CHANGED.clear();
        CHANGED.addAll((Set<String>) saved[1]);
    }
}
