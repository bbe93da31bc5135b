// Stand-in for the platform's list of bills: the selected rows come from the store, and an operation acts on each
// selected bill.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends kd.bos.mvc.list.ListView {
    private final String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(String billFormId, FormShowParameter showParameter, IFormView parentView, List<Object> selectedIds) {
        super("bos_list", showParameter, parentView, new DynamicObject(Store.type(billFormId)));
        this.billFormId = billFormId;
        for (Object id : selectedIds) {
            selectedRows.add(chosenRow(billFormId, id));
        }
    }

    /**
     * The row chosen by an id in a list (or picker) of the entity: the bill's number, status and main organisation, the object's number and name;
     * where the list shows the rows of an entry (metadata "listEntry"), the id may name an entry row, and the row
     * carries its entry row's primary key (a bill's id names its first entry row).
     */
    static ListSelectedRow chosenRow(String entity, Object id) {
        DynamicObject bill = Store.get(entity, id);
        String entry = Metadata.of(entity).getString("listEntry");
        DynamicObject entryRow = null;
        for (DynamicObject b : entry == null ? java.util.Collections.<DynamicObject>emptyList()
            : bill != null ? java.util.Collections.singletonList(bill) : Store.table(entity).values()) {
            for (DynamicObject r : b.getDynamicObjectCollection(entry)) {
                if (entryRow == null && (b == bill || String.valueOf(r.getPkValue()).equals(String.valueOf(id)))) {
                    entryRow = r;
                    bill = b;
                }
            }
        }
        ListSelectedRow row = new ListSelectedRow(bill == null ? id : bill.getPkValue());
        if (bill != null) {
            row.setBillNo(bill.getString("billno"));
            row.setBillStatus(bill.getString("billstatus"));
            row.setMainOrgId(bill.get("org") == null ? null : bill.getLong("org"));
            row.setNumber(java.util.Objects.toString(bill.get("number"), null)); // the list's number and name columns
            row.setName(java.util.Objects.toString(bill.get("name"), null));
        }
        row.setEntryPrimaryKeyValue(entryRow == null ? null : entryRow.getPkValue());
        return row;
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
        if ("refresh".equals(operateKey)) {
            showRows();
            return;
        }
        boolean copy = "copy".equals(operateKey) && selectedRows.size() == 1 && !Metadata.isBase(billFormId);
        if ("new".equals(operateKey) || copy) { // the list's new opens the bill form on a new bill, its copy on a copy of the selected bill
            showBill(null, OperationStatus.ADDNEW, copy ? Store.get(billFormId, selectedRows.get(0).getPrimaryKeyValue()) : null);
            return;
        }
        for (ListSelectedRow row : selectedRows) {
            DynamicObject bill = Store.get(billFormId, row.getPrimaryKeyValue());
            if (bill == null) {
                continue;
            }
            if ("delete".equals(operateKey)) {
                Store.table(billFormId).remove(bill.getPkValue());
                Store.changed().add(billFormId);
            } else if (Operations.setStatus(bill, operateKey)) {
                Store.save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        if (!result.getSuccessPkIds().isEmpty()) {
            showRows(); // the list shows the bills as the operation left them (deleted ones gone)
        }
    }

    // ---- the list's filter panel, columns and shown rows ----
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final List<String> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private BillList billList;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!"billlistap".equals(key)) {
            return super.getControl(key);
        }
        if (billList == null) {
            billList = new BillList();
            billList.setKey(key);
            billList.setView(this);
        }
        return (T) billList;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                result.add((AbstractListPlugin) plugin);
            }
        }
        return result;
    }

    /**
     * Builds the filter panel from "filterColumns" (field -> choices), raises filterContainerInit and
     * beforeCreateListColumns ("columns"), then setFilter, and shows the rows that pass the panel's values.
     */
    void open(JSONObject spec) {
        FilterContainerInitArgs init = new FilterContainerInitArgs();
        JSONObject filterColumns = spec.getJSONObject("filterColumns");
        if (filterColumns != null) {
            filterColumns.forEach((field, choices) -> {
                CommonFilterColumn column = new CommonFilterColumn(field);
                for (Object choice : (JSONArray) choices) {
                    column.getComboItems().add(new ComboItem(choice.toString()));
                }
                init.getCommonFilterColumns().add(column);
            });
        }
        CommonFilterColumn org = (CommonFilterColumn) init.getFilterColumn(mainOrgField());
        List<Long> viewable = viewableOrgs();
        if (org != null && viewable != null) { // the platform offers a bill list's organisation filter only the orgs where the user may view the entity
            org.getComboItems().removeIf(i -> !viewable.contains(Long.valueOf(i.getValue())));
        }
        if (org != null && !org.getComboItems().isEmpty()) { // the organisation filter starts on the chosen orgs, else the user's own org if offered, else the first
            String own = String.valueOf(kd.bos.context.RequestContext.get().getOrgId());
            org.setDefaultValues(!mainOrgIds.isEmpty() ? mainOrgIds.stream().map(String::valueOf).toArray()
                : new Object[] {org.getComboItems().stream().anyMatch(i -> own.equals(i.getValue())) ? own : org.getComboItems().get(0).getValue()});
        }
        listPlugins().forEach(p -> p.filterContainerInit(init));
        if (org != null && init.getCommonFilterColumns().contains(org)) {
            chooseMainOrgs(org.getDefaultValues());
        }
        filterPanel = init.getCommonFilterColumns();
        for (FilterColumn column : init.getCommonFilterColumns()) {
            filterValues.put(column.getFieldName(), new ArrayList<>(column.getDefaultValues()));
        }
        List<IListColumn> listColumns = new ArrayList<>();
        JSONArray columnKeys = spec.getJSONArray("columns");
        if (columnKeys != null) {
            columnKeys.forEach(k -> listColumns.add(() -> k.toString()));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(listColumns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(columnArgs));
        listColumns.forEach(c -> columns.add(c instanceof kd.bos.list.ListColumn ? c.toString() : c.getListFieldKey())); // a column a plug-in made: with its caption, link, visibility
        showRows();
    }

    /** The user selects other rows (ids). */
    void select(JSONArray ids) {
        selectedRows.clear();
        for (Object id : ids) {
            selectedRows.add(chosenRow(billFormId, Json.toValue(id, null)));
        }
        keyRows();
    }

    /** Each request carries the chosen rows as the list now shows them (an operation's result refreshed into them). */
    @Override
    public void newRequest() {
        super.newRequest();
        selectedRows.replaceAll(r -> {
            ListSelectedRow row = chosenRow(billFormId, r.getPrimaryKeyValue());
            row.setEntryPrimaryKeyValue(r.getEntryPrimaryKeyValue());
            row.setRowKey(r.getRowKey());
            return row;
        });
    }

    /** The user searches with the given filter values (field -> values). */
    void search(JSONObject values) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        filterValues.clear();
        values.forEach((field, v) -> {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            List<Object> fieldValues = new ArrayList<>((JSONArray) v);
            item.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(field)));
            item.put("Value", fieldValues);
            custom.add(item);
            filterValues.put(field, fieldValues);
            if (mainOrgField().equals(field)) { // the main organisation filter (of base data: the use org): its choice is the list's main orgs
                chooseMainOrgs(fieldValues);
            }
        });
        Map<String, List<Map<String, List<Object>>>> all = new LinkedHashMap<>();
        all.put("customfilter", custom);
        FilterContainerInitArgs init = new FilterContainerInitArgs();
        init.getCommonFilterColumns().addAll(filterPanel);
        listPlugins().forEach(p -> p.filterContainerInit(init)); // the search's request builds the panel first
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(all);
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
        showRows();
    }

    /** Raises setFilter and reads the rows that pass the panel's values and the plug-ins' filters. */
    private void showRows() {
        List<QFilter> filters = new ArrayList<>();
        filterValues.forEach((field, values) -> {
            List<Object> given = new ArrayList<>();
            values.stream().filter(v -> v != null && !"".equals(v)).forEach(v -> given.add(Json.toValue(v, null)));
            if (!given.isEmpty() && !("useorg.id".equals(field) && field.equals(mainOrgField()))) { // base data's use orgs: what they may use (below)
                filters.add(new QFilter(field, "in", given));
            }
        });
        if (!mainOrgIds.isEmpty()) {
            filters.add(!Metadata.isBase(billFormId) ? new QFilter("org", "in", mainOrgIds) // the organisations chosen in the list's filter
                : mainOrgIds.stream().map(o -> kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(billFormId, o)).reduce(QFilter::or).get()); // base data: what they may use
        }
        SetFilterEvent e = new SetFilterEvent(filters);
        List<Long> viewable = viewableOrgs(); // the main-org filter holds the user's rights: the orgs whose rows the user may view
        if (viewable != null) {
            e.setMainOrgQFilter(new QFilter("org", "in", viewable));
        }
        listPlugins().forEach(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.add(e.getMainOrgQFilter());
        rows.clear();
        entryRows.clear();
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        provided = providerArgs.getListDataProvider() != null;
        if (provided) {
            kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider();
            provider.setEntityId(billFormId);
            all.removeIf(java.util.Objects::isNull);
            provider.setQFilters(all);
            rows.addAll(provider.getData(0, -1));
            Store.sort(rows, e.getOrderBy());
            keyRows();
            return;
        }
        rows.addAll(Store.find(billFormId, all.toArray(new QFilter[0])));
        Store.sort(rows, e.getOrderBy());
        // a list of an entry's rows (metadata "listEntry") shows each bill once per entry row
        String entry = Metadata.of(billFormId).getString("listEntry");
        List<DynamicObject> bills = new ArrayList<>(rows);
        rows.clear();
        for (DynamicObject bill : bills) {
            for (DynamicObject line : entry == null || bill.getDynamicObjectCollection(entry).isEmpty()
                ? java.util.Collections.<DynamicObject>singletonList(null) : bill.getDynamicObjectCollection(entry)) {
                rows.add(bill);
                entryRows.add(line);
            }
        }
        keyRows();
    }

    /** The orgs whose rows of this bill list the user may view (permission item 查看); null where the user has every right or the list is base data's. */
    private List<Long> viewableOrgs() {
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        if (Metadata.isBase(billFormId) || !kd.bos.servicehelper.QueryServiceHelper.exists("perm_userpermission", new QFilter[] {new QFilter("user", "=", user)})) {
            return null;
        }
        return Store.table("bos_org").keySet().stream().map(o -> ((Number) o).longValue()).filter(o -> kd.bos.servicehelper.permission.PermissionServiceHelper
            .checkPermission(user, o, null, billFormId, "47150e89000000ac") == 1).collect(java.util.stream.Collectors.toList());
    }

    /** The entry row each shown row stands for (null: the bill itself). */
    private final List<DynamicObject> entryRows = new ArrayList<>();

    /** A chosen row's key is the index of its shown row (its bill's, or its entry row's; -1: not shown), as the hyperlink's row index is. */
    private void keyRows() {
        for (ListSelectedRow row : selectedRows) {
            row.setRowKey(-1);
            for (int i = 0; i < rows.size() && row.getRowKey() < 0; i++) {
                DynamicObject line = i < entryRows.size() ? entryRows.get(i) : null;
                row.setRowKey(String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(row.getPrimaryKeyValue()))
                    && (line == null || line.getPkValue().equals(row.getEntryPrimaryKeyValue())) ? i : -1);
            }
        }
    }

    /**
     * The user opens the picker of a filter-panel field (e.g. "mainasstactid.name"): filterContainerBeforeF7Select,
     * then the base data of the field (an item-class field's: the type chosen in the panel) with the plug-ins' filters.
     */
    @Override
    public void openF7(String key, int row) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(key);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(event));
        String field = key.split("\\.")[0];
        String entry = model.entryOf(field, false);
        Object property = (entry == null ? model.getDataEntity().getDataEntityType() : model.getDataEntity().getDataEntityType().getEntryType(entry)).getProperty(field);
        Map<String, Object> chosen = new LinkedHashMap<>();
        filterValues.forEach((f, values) -> chosen.put(f, values.size() == 1 ? values.get(0) : null));
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property instanceof kd.bos.entity.property.BasedataProp ? Json.baseEntity(property, model.getDataEntity(), chosen) : null);
        parameter.setLookUp(true);
        parameter.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        showForm(parameter);
    }

    /** The user clicks a hyperlink cell of a shown row; unless a plug-in cancels, the bill opens. */
    void clickHyperLink(String fieldName, int rowIndex) {
        BillList list = getControl("billlistap");
        Object pk = rows.get(rowIndex).getPkValue();
        list.setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, rowIndex));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(pk, OperationStatus.VIEW, null);
        }
    }

    /** Opens the bill form (base data's: a base-data form) (beforeShowBill first): a stored bill, or a new one (pk null). */
    private void showBill(Object pk, OperationStatus status, DynamicObject copyOf) {
        BillShowParameter parameter = Host.billShowParameter(billFormId);
        if (copyOf != null) {
            Host.putCopy(parameter, copyOf);
        }
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        kd.bos.list.events.BeforeShowBillFormEvent show = new kd.bos.list.events.BeforeShowBillFormEvent(parameter);
        listPlugins().forEach(p -> p.beforeShowBill(show));
        showForm(parameter);
    }

    @Override
    public JSONObject recorded() {
        JSONObject json = super.recorded();
        if (!filterValues.isEmpty()) {
            json.put("filter", Json.toJsonValue(filterValues, 0));
        }
        JSONObject panel = new JSONObject(true);
        for (FilterColumn column : filterPanel) {
            JSONObject c = new JSONObject(true);
            if (column.getCaption().getLocaleValue() != null) {
                c.put("caption", column.getCaption().getLocaleValue());
            }
            if (column instanceof CommonFilterColumn) {
                List<String> items = new ArrayList<>();
                ((CommonFilterColumn) column).getComboItems().forEach(i -> items.add(i.getCaption() == null ? i.getValue() : i.getValue() + "=" + i.getCaption()));
                c.put("comboItems", items);
            }
            panel.put(column.getFieldName(), c);
        }
        if (!panel.isEmpty()) {
            json.put("filterPanel", panel);
        }
        if (!columns.isEmpty()) {
            json.put("columns", columns);
        }
        JSONArray shown = new JSONArray();
        rows.forEach(r -> shown.add(r.containsProperty("billno") ? r.getString("billno") : r.getPkValue()));
        if (provided) {
            JSONArray data = new JSONArray();
            rows.forEach(r -> data.add(Json.toJson(r)));
            json.put("data", data);
        }
        json.put("rows", shown);
        return json;
    }

    /** Whether a plug-in's data provider gave the rows (then they are shown whole). */
    private boolean provided;
    private final List<Long> mainOrgIds = new ArrayList<>();

    @Override
    public void refresh() {
        showRows();
    }

    /** The organisations chosen in the main organisation filter (its values, empty ones left out) are the list's main orgs. */
    private void chooseMainOrgs(List<?> values) {
        mainOrgIds.clear();
        values.stream().filter(o -> o != null && !"".equals(o)).forEach(o -> mainOrgIds.add(Long.valueOf(o.toString())));
    }

    /** The filter field choosing the main organisations: a bill's org, base data's use org. */
    private String mainOrgField() {
        return Metadata.isBase(billFormId) ? "useorg.id" : "org.id";
    }

    /** The main organisations chosen in the list's organisation filter. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        return mainOrgIds;
    }

    /** The filter panel's columns as the plug-ins left them. */
    private List<FilterColumn> filterPanel = new ArrayList<>();
}
