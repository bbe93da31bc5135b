// Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && java.util.Objects.equals(localeValue, ((LocaleString) o).localeValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
