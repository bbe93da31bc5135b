// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, values by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : ((Number) v).longValue();
    }

    Map<String, Object> values() {
        return values;
    }
}
