// Stand-in for the platform's data model of an open form: values are set on the bill and each change is raised
// as propertyChanged on every plug-in of the form.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IBillModel {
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
            return getValue(key, getEntryCurrentRowIndex(entryOf(key, false)));
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = row < 0 ? null : entryOf(key, true);
        if (row >= 0 && (entry == null || row >= dataEntity.getDynamicObjectCollection(entry).size())) {
            return null;
        }
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** The row a field's value is on: the given one, else an entry field's current row (-1 for a header field). */
    int rowOf(String key, int row) {
        String entryOfField = row < 0 && dataEntity.getDataEntityType().getProperty(key) == null ? entryOf(key, false) : null;
        return entryOfField != null && getEntryCurrentRowIndex(entryOfField) < getEntryRowCount(entryOfField) ? getEntryCurrentRowIndex(entryOfField) : row;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        row = rowOf(key, row);
        DynamicObject target = target(key, row);
        Object oldValue = target.get(key);
        boolean reference = target.getDataEntityType().getProperty(key) instanceof BasedataProp && (value instanceof Number || value instanceof String);
        Object newValue = reference ? baseData(target, key, value)
            : Json.typed(Json.toValue(value, oldValue), target.getDataEntityType().getProperty(key));
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        changed(key);
        if (initDepth > 0) {
            return;
        }
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
        ChangeData[] changeSet = {new ChangeData(row, target, oldValue, newValue)};
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(new PropertyChangedArgs(property, changeSet));
        }
        JSONObject metadata = Metadata.of(dataEntity.getDataEntityType().getName());
        // a new bill's main org (metadata "mainOrg") changed: the platform creates the bill anew for it, unless a plug-in put IGNORE_RELOADDATAMODEL
        if (key.equals(metadata.getString("mainOrg")) && row < 0 && dataEntity.getPkValue() == null
            && view.getFormShowParameter() instanceof kd.bos.bill.BillShowParameter
            && kd.bos.bill.OperationStatus.ADDNEW.equals(((kd.bos.bill.BillShowParameter) view.getFormShowParameter()).getStatus())
            && !Boolean.TRUE.equals(contextVariables.get("IGNORE_RELOADDATAMODEL"))) {
            Host.reloadNewData(view, key, newValue);
            return;
        }
        // an item-class field (asstact) is emptied when the field naming its entity (asstacttype) changes
        for (IDataEntityProperty itemClass : target.getDataEntityType().getProperties()) {
            if (itemClass instanceof ItemClassProp && key.equals(((ItemClassProp) itemClass).getTypePropName())) {
                setValue(itemClass.getName(), null, row);
            }
        }
        // the platform's exchange-rate field: a change of the currencies, rate table or rate date looks the rate up
        JSONObject exchangeRate = metadata.getJSONObject("exchangeRate");
        if (exchangeRate != null && row < 0 && exchangeRate.getJSONArray("on").contains(key)) {
            lookUpRate(exchangeRate);
        }
        // the platform's value update: a base-data field carries a property of its object into another field
        JSONObject updates = metadata.getJSONObject("valueUpdates");
        JSONObject carried = updates == null ? null : updates.getJSONObject(key);
        if (carried != null) {
            for (String field : carried.keySet()) {
                setValue(field, newValue == null ? null : ((DynamicObject) newValue).get(carried.getString(field)), row);
            }
        }
    }

    /**
     * The platform's exchange-rate field: the rate of the currency to the base currency in the rate table, in force on the
     * rate date (else bizdate): 1 for the same currency, empty where the table has none; the quotation follows its quote type.
     */
    private void lookUpRate(JSONObject spec) {
        DynamicObject currency = (DynamicObject) getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) getValue("basecurrency");
        DynamicObject table = (DynamicObject) getValue("exratetable");
        if (currency == null || baseCurrency == null || table == null) {
            return;
        }
        Object date = getValue(spec.getString("date")) != null ? getValue(spec.getString("date")) : getValue("bizdate");
        date = date instanceof java.util.Date ? org.apache.commons.lang.time.DateUtils.truncate(date, java.util.Calendar.DATE) : date; // a rate is in force by the day
        QFilter filter = new QFilter("exctable", "=", table.getPkValue()).and("orgcur", "=", currency.getPkValue()).and("cur", "=", baseCurrency.getPkValue());
        if (date != null) {
            filter.and("effectdate", "<=", date).and(new QFilter("expirydate", ">=", date).or(new QFilter("expirydate", "is null", null)));
        }
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate_tree", "excval,quotetype", filter.toArray(), "effectdate desc");
        boolean same = Objects.equals(currency.getPkValue(), baseCurrency.getPkValue());
        setValue("quotation", !same && rates.length > 0 && rates[0].getBoolean("quotetype") ? "1" : "0");
        setValue(spec.getString("rate") != null ? spec.getString("rate") : "exchangerate", same ? BigDecimal.ONE : rates.length == 0 ? null : rates[0].getBigDecimal("excval"));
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
    public kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) dataEntity.getDataEntityType();
    }

    /** An id given to a declared base-data field: the stored object of its entity; null otherwise. */
    private static Object baseData(DynamicObject target, String key, Object value) {
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp && (value instanceof Number || value instanceof String)) {
            return Store.get(Json.baseEntity(property, target, null), Json.toValue(value, null));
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
    private final java.util.Map<String, Object> contextVariables = new java.util.LinkedHashMap<>();

    /** Between beginInit and endInit values are set without raising propertyChanged. */
    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /** Each request starts out of init. */
    void newRequest() {
        initDepth = 0;
        contextVariables.clear();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entry(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entry(entryKey).clear();
        view.moveRowStates(entryKey, r -> -1);
        setEntryCurrentRowIndex(entryKey, 0); // as deleting all its rows leaves it: the first row current, none selected
        if (view.getControl(entryKey) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) view.getControl(entryKey)).selectRows((int[]) null);
        }
    }

    /** Numbers an entry's rows from 1 (seq), as the platform keeps them. */
    void renumber(String entryKey) {
        for (int i = 0; i < entry(entryKey).size(); i++) {
            entry(entryKey).get(i).set("seq", i + 1);
        }
    }

    /** Inserts an empty row at the index; the rows are numbered again; afterAddRow (so for appendEntryRow's rows too). */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        int index = Math.min(row, entry(entryKey).size());
        entry(entryKey).add(index, new DynamicObject(dataEntity.getDataEntityType().getEntryType(entryKey)));
        view.moveRowStates(entryKey, r -> r < index ? r : r + 1);
        renumber(entryKey);
        changed(entryKey);
        afterAddRow(entryKey, new kd.bos.entity.datamodel.RowDataEntity(index, entry(entryKey).get(index)));
        return row;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryKey, row + 1 + i);
        }
        return rows;
    }

    @Override
    public int getEntryNextRowCount(String entryKey, int row) {
        return Math.max(0, entry(entryKey).size() - row - 1);
    }

    private boolean dataChanged;
    private boolean fieldDataChanged;

    /** Whether the data changed since the form was loaded or saved (values set, rows added or deleted). */
    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        this.fieldDataChanged = dataChanged;
    }

    /** Whether the data changed, leaving out (skipNoField) the fields and entries the entity's metadata lists as noFields. */
    boolean isDataChanged(boolean skipNoField) {
        return skipNoField ? fieldDataChanged : dataChanged;
    }

    private com.alibaba.fastjson.JSONArray noFields;

    /** A field's value or an entry's rows changed; noFields are the form's own fields, not saved with the bill. */
    void changed(String key) {
        if (noFields == null) {
            noFields = Metadata.of(dataEntity.getDataEntityType().getName()).getJSONArray("noFields");
            noFields = noFields == null ? new com.alibaba.fastjson.JSONArray() : noFields;
        }
        dataChanged = true;
        fieldDataChanged |= !noFields.contains(key) && !noFields.contains(entryOf(key, false));
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    /** A new row at the end of the entry; the plug-ins get afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        changed(entryKey);
        afterAddRow(entryKey, new kd.bos.entity.datamodel.RowDataEntity(rows.size() - 1, rows.get(rows.size() - 1)));
        return rows.size() - 1;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return row >= 0 && row < entry(entryKey).size() ? entry(entryKey).get(row) : null;
    }

    /** Inserts a new row at the index (the rows are numbered again); it becomes the entry's current row; afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject parentRow) {
        DynamicObjectCollection rows = entry(entryKey);
        int index = rowIndex < 0 || rowIndex > rows.size() ? rows.size() : rowIndex;
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        view.moveRowStates(entryKey, r -> r < index ? r : r + 1);
        renumber(entryKey);
        changed(entryKey);
        setEntryCurrentRowIndex(entryKey, index);
        afterAddRow(entryKey, new kd.bos.entity.datamodel.RowDataEntity(index, rows.get(index)));
        return index;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, kd.bos.entity.datamodel.TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            DynamicObject row = entry(entryKey).addNew();
            row.set("seq", entry(entryKey).size());
            for (int i = 0; i < values.length; i++) {
                String field = setter.getFields().get(i);
                Object value = baseData(row, field, values[i]);
                row.set(field, Json.typed(value != null ? value : values[i], row.getDataEntityType().getProperty(field)));
            }
        }
    }

    private boolean fromImport;

    void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    @Override
    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    /** New rows at the end of the entry; the plug-ins get afterAddRow. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        kd.bos.entity.datamodel.RowDataEntity[] added = new kd.bos.entity.datamodel.RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            entry(entryKey).addNew().set("seq", entry(entryKey).size());
            indexes[i] = entry(entryKey).size() - 1;
            added[i] = new kd.bos.entity.datamodel.RowDataEntity(indexes[i], entry(entryKey).get(indexes[i]));
        }
        afterAddRow(entryKey, added);
        return indexes;
    }

    /** The plug-ins hear afterAddRow for rows added to the entry. */
    private void afterAddRow(String entryKey, kd.bos.entity.datamodel.RowDataEntity... added) {
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs args = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
            new kd.bos.entity.property.EntryProp(entryKey), added);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(args);
        }
    }

    /** Copies of the rows (without their ids) go after the last of them, the rows are numbered again; afterAddRow. */
    void copyEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        DynamicObjectCollection entry = entry(entryKey);
        view.moveRowStates(entryKey, r -> sorted.length == 0 || r <= sorted[sorted.length - 1] ? r : r + sorted.length);
        kd.bos.entity.datamodel.RowDataEntity[] added = new kd.bos.entity.datamodel.RowDataEntity[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            DynamicObject copy = Json.copy(entry.get(sorted[i]));
            copy.getValues().remove("id");
            entry.add(sorted[sorted.length - 1] + 1 + i, copy);
            added[i] = new kd.bos.entity.datamodel.RowDataEntity(sorted[sorted.length - 1] + 1 + i, copy);
        }
        renumber(entryKey);
        changed(entryKey);
        if (sorted.length > 0) {
            setEntryCurrentRowIndex(entryKey, sorted[sorted.length - 1] + sorted.length);
        }
        afterAddRow(entryKey, added);
    }

    /** Rows deleted as the user deletes them: beforeDeleteRow, removal, afterDeleteRow. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        view.deleteRows(entryKey, sorted);
    }
}
