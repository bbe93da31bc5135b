// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    void beginInit();

    void endInit();

    void deleteEntryData(String entryKey);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, int rowIndex, DynamicObject parentRow);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    void setDataChanged(boolean changed);

    void deleteEntryRow(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);
}
