// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void beginInit();

    void endInit();

    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);

    int insertEntryRow(String entryKey, int row);

    int[] appendEntryRow(String entryKey, int row, int count);

    int getEntryNextRowCount(String entryKey, int row);

    void setDataChanged(boolean dataChanged);

    void putContextVariable(String key, Object value);

    kd.bos.entity.MainEntityType getDataEntityType();

    int createNewEntryRow(String entryKey);

    kd.bos.dataentity.entity.DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey, int rowIndex, kd.bos.dataentity.entity.DynamicObject parentRow);

    void deleteEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
