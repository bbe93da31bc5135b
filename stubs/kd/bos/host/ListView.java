// Stand-in for the platform's list of bills: the selected rows come from the store, and an operation acts on each
// selected bill.
package kd.bos.host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(String billFormId, FormShowParameter showParameter, IFormView parentView, List<Object> selectedIds) {
        super("bos_list", showParameter, parentView, new DynamicObject(Store.type(billFormId)));
        this.billFormId = billFormId;
        for (Object id : selectedIds) {
            DynamicObject bill = Store.get(billFormId, id);
            ListSelectedRow row = new ListSelectedRow(bill == null ? id : bill.getPkValue());
            if (bill != null) {
                row.setBillNo(bill.getString("billno"));
            }
            selectedRows.add(row);
        }
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected void runOperation(String operateKey, OperationResult result) {
        String status = Operations.statusAfter(operateKey);
        for (ListSelectedRow row : selectedRows) {
            DynamicObject bill = Store.get(billFormId, row.getPrimaryKeyValue());
            if (bill == null) {
                continue;
            }
            if ("delete".equals(operateKey)) {
                Store.table(billFormId).remove(bill.getPkValue());
                Store.changed().add(billFormId);
            } else if (status != null) {
                bill.set("billstatus", status);
                Store.save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
    }

    private final List<kd.bos.filter.FilterColumn> filterColumns = new java.util.ArrayList<>();
    private final List<kd.bos.list.IListColumn> listColumns = new java.util.ArrayList<>();
    private kd.bos.form.events.FilterContainerInitArgs filterArgs;
    private com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();

    /**
     * The filter panel: one common filter per entry of the entity's metadata "listFilters" (field → {"entity", "caption"}),
     * whose choices are the stored objects of that entity; then filterContainerInit is raised.
     */
    void initFilters() {
        com.alibaba.fastjson.JSONObject filters = Metadata.of(billFormId).getJSONObject("listFilters");
        if (filters != null) {
            for (String field : filters.keySet()) {
                com.alibaba.fastjson.JSONObject spec = filters.getJSONObject(field);
                kd.bos.filter.CommonFilterColumn column = new kd.bos.filter.CommonFilterColumn();
                column.setFieldName(field);
                column.setCaption(new kd.bos.dataentity.entity.LocaleString(spec.getString("caption")));
                if (spec.getString("entity") != null) {
                    for (DynamicObject obj : Store.table(spec.getString("entity")).values()) {
                        column.getComboItems().add(new kd.bos.form.field.ComboItem(obj.getLocaleString("name"), String.valueOf(obj.getPkValue())));
                    }
                }
                filterColumns.add(column);
            }
        }
        filterArgs = new kd.bos.form.events.FilterContainerInitArgs(filterColumns);
        raiseList(p -> p.filterContainerInit(filterArgs));
    }

    /** The list loads: columns, then setFilter, then the data provider (the plug-ins' or the plain one) reads the rows. */
    void load() {
        if (listColumns.isEmpty()) {
            com.alibaba.fastjson.JSONArray keys = Metadata.of(billFormId).getJSONArray("listColumns");
            for (Object key : keys == null ? java.util.Collections.singletonList("seq") : keys) {
                kd.bos.list.ListColumn column = new kd.bos.list.ListColumn();
                column.setKey(key.toString());
                column.setListFieldKey(key.toString());
                listColumns.add(column);
            }
            kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(listColumns);
            raiseList(p -> p.beforeCreateListColumns(args));
        }
        kd.bos.form.events.SetFilterEvent filterEvent = new kd.bos.form.events.SetFilterEvent();
        raiseList(p -> p.setFilter(filterEvent));
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(filterEvent.getCustomQFilters());
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        raiseList(p -> p.beforeCreateListDataProvider(providerArgs));
        kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider() == null
            ? new kd.bos.mvc.list.ListDataProvider() : providerArgs.getListDataProvider();
        provider.setEntityId(billFormId);
        provider.setQFilters(filters);
        rows = new com.alibaba.fastjson.JSONArray();
        for (DynamicObject row : provider.getData(0, -1)) {
            rows.add(Json.toJson(row));
        }
    }

    /** The user searches by the values of common filters ({"org.id": [1]}); the list reloads. */
    void search(com.alibaba.fastjson.JSONObject values) {
        List<java.util.Map<String, List<Object>>> custom = new java.util.ArrayList<>();
        values.forEach((field, v) -> {
            java.util.Map<String, List<Object>> item = new java.util.LinkedHashMap<>();
            item.put("FieldName", new java.util.ArrayList<>(java.util.Collections.singletonList(field)));
            item.put("Value", new java.util.ArrayList<>((com.alibaba.fastjson.JSONArray) v));
            custom.add(item);
        });
        java.util.Map<String, List<java.util.Map<String, List<Object>>>> filterValues = new java.util.LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        kd.bos.form.events.FilterContainerSearchClickArgs args =
            new kd.bos.form.events.FilterContainerSearchClickArgs(new kd.bos.form.events.SearchClickEvent(filterValues));
        raiseList(p -> p.filterContainerSearchClick(args));
        load();
    }

    /** The user clicks the link cell of a shown row. */
    void clickLink(String field, int row) {
        kd.bos.list.BillList billList = new kd.bos.list.BillList();
        billList.setKey("billlistap");
        billList.setView(this);
        billList.setFocusRowPkId(Json.toValue(rows.getJSONObject(row).get("id"), null));
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
            new kd.bos.form.events.HyperLinkClickEvent(billList, field, row));
        raiseList(p -> p.billListHyperLinkClick(args));
    }

    private void raiseList(java.util.function.Consumer<kd.bos.list.plugin.AbstractListPlugin> event) {
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                event.accept((kd.bos.list.plugin.AbstractListPlugin) plugin);
            }
        }
    }

    /** Besides what the view recorded: the filter panel, the columns and the rows shown. */
    @Override
    public com.alibaba.fastjson.JSONObject recorded() {
        com.alibaba.fastjson.JSONObject json = super.recorded();
        com.alibaba.fastjson.JSONObject filters = new com.alibaba.fastjson.JSONObject(true);
        for (kd.bos.filter.FilterColumn column : filterColumns) {
            kd.bos.filter.CommonFilterColumn c = (kd.bos.filter.CommonFilterColumn) column;
            com.alibaba.fastjson.JSONObject f = new com.alibaba.fastjson.JSONObject(true);
            f.put("caption", c.getCaption().getLocaleValue());
            f.put("comboItems", Json.toJsonValue(c.getComboItems().stream().map(Object::toString).toArray(), 0));
            f.put("defaultValue", c.getDefaultValue());
            filters.put(c.getFieldName(), f);
        }
        if (!filters.isEmpty()) {
            json.put("filterColumns", filters);
        }
        if (!listColumns.isEmpty()) {
            json.put("columns", Json.toJsonValue(listColumns.stream().map(Object::toString).toArray(), 0));
        }
        json.put("rows", rows);
        return json;
    }
}
