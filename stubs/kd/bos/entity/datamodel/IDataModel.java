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

    DynamicObjectType getDataEntityType();

    int getEntryCurrentRowIndex(String entryKey);

    void beginInit();

    void endInit();

    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean dataChanged);

    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key);

    int createNewEntryRow(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
