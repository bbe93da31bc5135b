// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition on a dotted property path, joined with
// and/or, evaluated over the in-memory store. An entry path (entry.e_amount) reads the bound row: a stored object is
// tested on one row of each entry at a time, a query's row on its entry row; an entry left unbound matches on any row.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Unlike the platform's QFilter, which is turned into SQL and run by the database, this stub
 * evaluates filters in memory. test folds each nested and/or filter left to right onto the result
 * so far. testRows tries every combination of rows of the entries that the filters name, keeping
 * rows already bound. compare treats a null as equal to 0 or to empty text.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object satisfies this filter; entry rows in bound stand for their entry. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = testSelf(obj, bound);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, bound);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether a stored object satisfies the filters as the platform's query does: it joins each entry the filters name
     * once, so their conditions on that entry hold on one and the same row (the bound row, for an entry in bound).
     */
    public static boolean testRows(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        java.util.Set<String> entries = new java.util.LinkedHashSet<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.entries(obj, entries);
            }
        }
        entries.removeAll(bound.keySet());
        List<Map<String, DynamicObject>> bindings = new ArrayList<>(Collections.singletonList(bound));
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : bindings) {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    Map<String, DynamicObject> more = new java.util.HashMap<>(binding);
                    more.put(entry, row);
                    next.add(more);
                }
            }
            bindings = next.isEmpty() ? bindings : next;
        }
        return bindings.stream().anyMatch(binding -> testAll(filters, obj, binding));
    }

    private void entries(DynamicObject obj, java.util.Set<String> entries) {
        for (String path : valueIsField ? new String[] {property, value.toString()} : new String[] {property}) {
            String first = path.split("\\.")[0];
            if (path.contains(".") && obj.getDynamicObjectType().isEntry(first)) {
                entries.add(first);
            }
        }
        nests.forEach(nest -> ((QFilter) nest[1]).entries(obj, entries));
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (valueIsField) {
            List<Object> others = resolve(obj, value.toString(), bound);
            return new QFilter(property, cp, others.isEmpty() ? null : others.get(0)).testSelf(obj, bound);
        }
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value)) == "=".equals(cp);
        }
        List<Object> values = resolve(obj, property, bound);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    /** All values a dotted path reaches from obj; a base-data object at the end stands for its id. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>(Collections.singletonList(obj));
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                if (!d.containsProperty(parts[i]) && i == parts.length - 1 && "id".equals(parts[i])) {
                    next.add(d.getPkValue());
                    continue;
                }
                Object v = d.get(parts[i]);
                if ("masterid".equals(parts[i]) && i < parts.length - 1 && v != null && !(v instanceof DynamicObject)) {
                    v = kd.bos.host.Store.get(d.getDataEntityType().getName(), v); // masterid refers to the master version
                }
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = bound == null ? null : bound.get(parts[i]);
                    if (row != null) {
                        next.add(row);
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object o : current) {
            result.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return result;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "is null":
                return isBlank(v);
            case "is not null":
                return !isBlank(v);
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                StringBuilder regex = new StringBuilder(); // only % and _ are wildcards, other characters stand for themselves
                for (char c : value.toString().toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return v != null && Pattern.matches(regex.toString(), v.toString());
            case "ftlike":
                return v != null && v.toString().contains(value.toString().replace("%", ""));
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean inValues(Object v) {
        for (Object candidate : asCollection(value)) {
            if (compare(v, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean isBlank(Object v) {
        return v == null || "".equals(v.toString().trim()) || (v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof BigDecimal));
    }

    /** Compares a stored value with a filter value: numbers by value, dates by time, else by text; empty equals an id of 0 and empty text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            // the platform stores an empty base-data reference as 0 and empty text as ""
            return a == b || isBlank(a) && isBlank(b) && (a instanceof Number || b instanceof Number || a instanceof String || b instanceof String) ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.valueOf(toBool(a)).compareTo(toBool(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + (value == null ? "" : " " + (value instanceof Object[] ? asCollection(value) : value)));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    private boolean valueIsField;

    /** A filter whose value is another field of the same object when isExpressValue. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.valueIsField = isExpressValue;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }
}
