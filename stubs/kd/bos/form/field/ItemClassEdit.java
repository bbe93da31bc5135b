// Stand-in for the platform's kd.bos.form.field.ItemClassEdit: a field whose base-data entity is chosen by another field.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        record("caption", caption.getLocaleValue());
    }

    public String getDisplayName() {
        return getProperty().getDisplayName().getLocaleValue();
    }
}
