// Stand-in for the platform's kd.bos.filter.CommonFilterColumn: a common filter field with its choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        if (items != comboItems) {
            comboItems.clear();
            comboItems.addAll(items);
        }
    }
}
