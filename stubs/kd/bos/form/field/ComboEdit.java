// Stand-in for the platform's kd.bos.form.field.ComboEdit: a combo box; the items a plug-in sets are recorded.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> recorded = new ArrayList<>();
        if (items != null) {
            for (ComboItem item : items) {
                recorded.add(item.toString());
            }
        }
        record("comboItems", recorded);
    }
}
