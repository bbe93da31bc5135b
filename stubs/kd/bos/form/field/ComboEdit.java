// Stand-in for the platform's kd.bos.form.field.ComboEdit: a combo field's editor; the choices set are recorded.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        items.forEach(item -> values.add(item.getValue()));
        record("comboItems", values);
    }
}
