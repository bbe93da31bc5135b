// Stand-in for the platform's kd.bos.designer.property.report.DSField: a field of a data source (kind, entity, key, name).
package kd.bos.designer.property.report;

import kd.bos.dataentity.entity.LocaleString;

public class DSField {
    private String dataType;
    private String entityId;
    private String fieldKey;
    private LocaleString fieldName;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
