// Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a multi-language text, here one language.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    /** The text in a language; the stand-in holds one for all. */
    public String get(String language) {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }
}
