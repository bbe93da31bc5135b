// Stand-in for the platform's kd.bos.metadata.entity.commonfield.Field: a field's design-time description.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {
    private String key;
    private boolean mustInput;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** What a grid column of this field shows: its kind and settings. */
    public Map<String, Object> columnSettings() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("editor", getClass().getSimpleName());
        if (mustInput) {
            settings.put("mustInput", true);
        }
        return settings;
    }
}
