// Stand-in for the platform's data model of an open form: values are set on the bill and each change is raised
// as propertyChanged on every plug-in of the form.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IBillModel {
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
        Object newValue = convert(target.getDataEntityType().getProperty(key), Json.toValue(value, oldValue));
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        if (initLevel > 0) {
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

    private int initLevel;
    private boolean fromImport;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    /** A value as the field's kind holds it: base data loaded by id, numbers of a number field as BigDecimal. */
    private static Object convert(IDataEntityProperty property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            return Store.get(((BasedataProp) property).getBaseEntityId(), value instanceof String ? Long.valueOf((String) value) : value);
        }
        if (property instanceof DecimalProp && !(value instanceof BigDecimal)) {
            return "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        if (property instanceof LongProp && value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }

    void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    @Override
    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entry(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entry(entryKey).clear();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = entry(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        rowsAdded(entryKey, indexes);
        return indexes;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        return batchCreateNewEntryRow(entryKey, count);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = entry(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        rowsAdded(entryKey, new int[] {row});
        return row;
    }

    private void rowsAdded(String entryKey, int[] indexes) {
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], entry(entryKey).get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new EntryProp(entryKey), added);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        EntryProp entryProp = new EntryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, rowIndexs);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDeleteRow(before);
        }
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry(entryKey).remove(sorted[i]);
        }
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDeleteRow(after);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }
}
