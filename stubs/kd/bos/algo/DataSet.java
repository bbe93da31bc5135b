// Stand-in for the platform's kd.bos.algo.DataSet: rows of named values that can be grouped, summed and counted.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The number of rows (whose field is not null, unless nulls count). */
    public int count(String field, boolean countNull) {
        int n = 0;
        for (Row row : rows) {
            if (countNull || row.get(field) != null) {
                n++;
            }
        }
        return n;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    /**
     * Does nothing in this stub, while the platform's DataSet releases the resources it holds when
     * it is closed.
     */
    @Override
    public void close() {
    }

    /** Rows grouped by the fields; each aggregate adds a field of the group. */
    public static class GroupbyDataSet {
        private final List<Row> rows;
        private final String[] fields;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(List<Row> rows, String[] fields) {
            this.rows = rows;
            this.fields = fields;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : rows) {
                List<Object> key = new ArrayList<>();
                for (String f : fields) {
                    key.add(row.get(f));
                }
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        values.put(fields[i], k.get(i));
                    }
                    return values;
                });
                for (String s : sums) {
                    BigDecimal v = row.getBigDecimal(s);
                    BigDecimal total = (BigDecimal) group.get(s);
                    group.put(s, v == null ? total : total == null ? v : total.add(v));
                }
            }
            List<Row> result = new ArrayList<>();
            groups.values().forEach(values -> result.add(new Row(values)));
            return new DataSet(result);
        }
    }

    /**
     * Only tells whether any row exists and never advances, and iterating here can be repeated;
     * the platform's DataSet is a one-pass stream whose rows are used up as they are read.
     */
    public boolean hasNext() {
        return !rows.isEmpty();
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }
}
