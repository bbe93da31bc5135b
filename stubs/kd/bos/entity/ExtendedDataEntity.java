// Stand-in for the platform's kd.bos.entity.ExtendedDataEntity: a bill (or row) handed to a conversion plug-in.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    /** A value the platform hands on with the bill (e.g. "ConvertSource": the source rows), else the bill's field. */
    public Object getValue(String key) {
        return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /** Hands a value on with the bill (the host sets "ConvertSource"). */
    public void putValue(String key, Object value) {
        values.put(key, value);
    }
}
