// Stand-in for the platform's kd.bos.entity.datamodel.TableValueSetter: rows of values for an entry, by field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = Arrays.asList(fields);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }
}
