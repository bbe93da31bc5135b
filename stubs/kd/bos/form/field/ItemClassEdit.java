// Stand-in for the platform's kd.bos.form.field.ItemClassEdit: the editor of a field whose entity another field
// chooses (the trading partner); its caption set by a plug-in is recorded.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ItemClassEdit extends BasedataEdit {
    public void setCaption(LocaleString caption) {
        record("caption", caption.getLocaleValue());
    }

    public String getDisplayName() {
        return getProperty().getDisplayName().getLocaleValue();
    }
}
