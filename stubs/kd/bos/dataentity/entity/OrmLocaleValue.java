// Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: the value of a multi-language text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
        super(null);
    }

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
