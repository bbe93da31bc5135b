// Stand-in for the platform's kd.bos.entity.datamodel.TableValueSetter: rows of values for several fields of an entry.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public String[] getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
