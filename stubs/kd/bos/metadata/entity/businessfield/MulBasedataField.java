// Stand-in for the platform's kd.bos.metadata.entity.businessfield.MulBasedataField: a field of several base-data objects.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Map<String, Object> columnSettings() {
        Map<String, Object> settings = super.columnSettings();
        settings.put("entity", baseEntityId);
        return settings;
    }
}
