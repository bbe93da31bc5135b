// Stand-in for the platform's kd.bos.form.field.ComboItem: one choice of a combo field.
package kd.bos.form.field;

public class ComboItem {
    private String value;

    public ComboItem() {
    }

    public ComboItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private kd.bos.dataentity.entity.LocaleString caption;

    public ComboItem(kd.bos.dataentity.entity.LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }
}
