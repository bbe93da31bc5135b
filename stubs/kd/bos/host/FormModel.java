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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
    private final FormView view;
    private DynamicObject dataEntity;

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
        Object newValue = Json.typed(Json.toValue(value, oldValue), target.getDataEntityType().getProperty(key));
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        if (initializing > 0) {
            return;
        }
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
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

    private int initializing;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    /** Between beginInit and endInit, set values raise no propertyChanged. */
    @Override
    public void beginInit() {
        initializing++;
    }

    @Override
    public void endInit() {
        initializing--;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entry(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, entry(entryKey).size(), null);
    }

    /** Inserts a new row (its fields at their defaults) at the index; it becomes the entry's current row. */
    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject parentRow) {
        DynamicObjectCollection rows = entry(entryKey);
        int index = rowIndex < 0 || rowIndex > rows.size() ? rows.size() : rowIndex;
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = entry(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entry(entryKey);
    }

    @Override
    public kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        entry(entryKey).remove(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, entry(entryKey).isEmpty() ? -1 : 0);
    }

    /** A grid selects a row, or the user clicks it. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
