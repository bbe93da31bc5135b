// Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a text by language (here zh_CN only).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue() {
        return get("zh_CN");
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
