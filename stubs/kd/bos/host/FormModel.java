// Stand-in for the platform's data model of an open form: values are set on the bill and each change is raised
// as propertyChanged on every plug-in of the form.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    public FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry whose rows hold the field: the one whose row type has it, else the only entry; null for a header field. */
    String entryOf(String key, boolean entryWanted) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        for (String entry : type.getEntryTypes().keySet()) {
            if (type.getEntryType(entry).getProperty(key) != null) {
                return entry;
            }
        }
        if (entryWanted && type.getEntryTypes().size() == 1) {
            return type.getEntryTypes().keySet().iterator().next();
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        if (row < 0) {
            return dataEntity;
        }
        String entry = entryOf(key, true);
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds field " + key);
        }
        return dataEntity.getDynamicObjectCollection(entry).get(row);
    }

    @Override
    public Object getValue(String key) {
        if (dataEntity.getDataEntityType().getProperty(key) == null && entryOf(key, false) != null) {
            return getValue(key, 0);
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        Object oldValue = target.get(key);
        Object newValue = baseData(target, key, value);
        newValue = newValue != null ? newValue : Json.toValue(value, oldValue);
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
        if (initDepth > 0) {
            return;
        }
        ChangeData[] changeSet = {new ChangeData(Math.max(row, 0), target, oldValue, newValue)};
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(new PropertyChangedArgs(property, changeSet));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    DynamicObjectCollection entry(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    /** An id given to a declared base-data field: the stored object of its entity; null otherwise. */
    private static Object baseData(DynamicObject target, String key, Object value) {
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp && (value instanceof Number || value instanceof String)) {
            return Store.get(((BasedataProp) property).getBaseEntityId(), Json.toValue(value, null));
        }
        return null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** The row the user works on in an entry. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private int initDepth;

    /** Between beginInit and endInit values are set without raising propertyChanged. */
    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entry(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entry(entryKey).clear();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return dataEntity.getDataEntityType().getProperty(key);
    }

    /** Adds an empty row to the entry and raises afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = entry(entryKey).addNew();
        int index = entry(entryKey).size() - 1;
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(new EntryProp(entryKey), new RowDataEntity[] {new RowDataEntity(index, row)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(e);
        }
        return index;
    }
}
