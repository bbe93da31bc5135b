// Stand-in for the platform's kd.bos.metadata.entity.commonfield.DecimalField: a decimal field with its scale.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field {
    private int scale;

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Map<String, Object> columnSettings() {
        Map<String, Object> settings = super.columnSettings();
        settings.put("scale", scale);
        return settings;
    }
}
