// Stand-in for the platform's view of an open form: it raises the plug-ins' events and records what they ask of it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;

public class FormView extends kd.bos.mvc.bill.BillView {
    private final String entityId;
    private final String pageId = Long.toString(Store.newId());
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<Object> notifications = new ArrayList<>();
    private final List<Object> messages = new ArrayList<>();
    private final List<JSONObject> confirms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirmListeners = new ArrayList<>();
    private final List<Object> forms = new ArrayList<>();
    private final List<Object> operations = new ArrayList<>();
    private Object returnData;
    private final List<Object> urls = new ArrayList<>();
    protected FormModel model;

    public FormView(String entityId, FormShowParameter showParameter, IFormView parentView, DynamicObject dataEntity) {
        this.entityId = entityId;
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.model = new FormModel(this, dataEntity);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    private final List<Runnable> postBacks = new ArrayList<>();

    /** A request the client sends of its own once it has applied this response (a row the code selected: its row click). */
    public void postBack(Runnable request) {
        postBacks.add(request);
    }

    /** After a response, the client sends the requests it asked for, each a new request. */
    public void runPostBacks() {
        while (!postBacks.isEmpty()) {
            newRequest();
            postBacks.remove(0).run();
        }
    }

    /**
     * A new request of the user: the platform makes the form's plug-ins anew, they register their listeners again,
     * and the model starts out of init; the data, the page cache and the controls' state stay.
     */
    public void newRequest() {
        List<AbstractFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        for (AbstractFormPlugin plugin : old) {
            try {
                addPlugin(plugin.getClass().getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        model.newRequest();
        DynamicObject data = model.getDataEntity(); // the form's data is its own: the store keeps it as a plug-in's save of it left it
        if (data.getPkValue() != null && Store.get(data.getDataEntityType().getName(), data.getPkValue()) == data) {
            Store.save(Json.copy(data));
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new LinkedHashMap<>(pageCache);
            }

            @Override
            public void put(Map<String, String> values) {
                values.forEach(this::put);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = Metadata.control(entityId, k);
            if (control == null) {
                Object value = model.getDataEntity().containsProperty(k) ? model.getDataEntity().get(k) : null;
                Object prop = model.getDataEntity().getDataEntityType().findProperty(k);
                boolean field = value != null || prop != null || model.entryOf(k, false) != null;
                control = model.getDataEntity().getDataEntityType().isEntry(k) ? new EntryGrid()
                    : prop instanceof kd.bos.entity.property.MulBasedataProp ? new kd.bos.form.field.MulBasedataEdit()
                    : prop instanceof kd.bos.entity.property.ItemClassProp ? new kd.bos.form.field.ItemClassEdit()
                    : prop instanceof kd.bos.entity.property.BasedataProp ? new kd.bos.form.field.BasedataEdit()
                    : prop instanceof kd.bos.entity.property.DateProp || value instanceof Date ? new DateEdit()
                    : prop instanceof kd.bos.entity.property.ComboProp ? new kd.bos.form.field.ComboEdit()
                    : prop instanceof kd.bos.entity.property.DecimalProp ? new kd.bos.form.field.DecimalEdit() : field ? new FieldEdit() : new Control();
            }
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    /**
     * Here setVisible and setEnable only record the state for recorded(); the platform sends it to
     * the client, where the controls change.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /**
     * Only an entry key does anything here, by raising its grids' entryGridBindData again; for a
     * field key nothing happens, whereas the platform sends the field's current value to the
     * client.
     */
    @Override
    public void updateView(String key) {
        if (model.getDataEntity().getDataEntityType().isEntry(key)) {
            bindEntryGrids(key);
        }
    }

    /**
     * Kept for getReturnData and recorded(); the platform hands this value to the parent's
     * closedCallBack when this form closes.
     */
    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** The user edits a field (an entry's cell on its row, the current one unless given): the value is posted back, then set on the model unless a plug-in cancels it. */
    public void editField(String key, Object value, int row) {
        row = model.rowOf(key, row);
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(getControl(key), Json.toValue(value, null), row);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeFieldPostBack(event);
        }
        if (!event.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    /** The user clicks a button: its click listeners hear it. */
    public void clickButton(String key) {
        Control button = getControl(key);
        EventObject event = new EventObject(button);
        for (ClickListener listener : button.getClickListeners()) {
            listener.click(event);
        }
    }

    /** The form binds its entries' rows (or one entry's, as updateView(entry) does): each grid's listeners hear entryGridBindData. */
    public void bindEntryGrids(String entryKey) {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid && (entryKey == null || entryKey.equals(control.getKey())) && model.getDataEntity().getDataEntityType().isEntry(control.getKey())) {
                List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
                model.getEntryEntity(control.getKey()).forEach(r -> rows.add(new kd.bos.entity.datamodel.RowDataEntity(rows.size(), r)));
                kd.bos.form.control.events.EntryGridBindDataEvent event = new kd.bos.form.control.events.EntryGridBindDataEvent(control, rows);
                ((EntryGrid) control).getDataBindListeners().forEach(l -> l.entryGridBindData(event));
            }
        }
    }

    /** The platform's batch fill of an entry field over rows: entryGridSetRowData, then the values left are set. */
    public void fillRows(String field, int[] rows, List<Object> values) {
        EntryGrid grid = getControl(model.entryOf(field, true));
        List<kd.bos.dataentity.Tuple<Integer, Object>> pairs = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            pairs.add(new kd.bos.dataentity.Tuple<>(rows[i], Json.toValue(values.get(i), null)));
        }
        Map<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> fill = new LinkedHashMap<>();
        fill.put(field, pairs);
        kd.bos.form.control.events.EntryGridSetRowDataEvent event = new kd.bos.form.control.events.EntryGridSetRowDataEvent(grid, fill);
        grid.getSetRowDataListeners().forEach(l -> l.entryGridSetRowData(event));
        pairs.forEach(p -> model.setValue(field, p.item2, p.item1));
    }

    /** The user deletes entry rows. */
    public void deleteRows(String entryKey, int[] rows) {
        rows = rows.clone(); // the rows in the entry's order, whatever order they were selected in
        java.util.Arrays.sort(rows);
        EntryProp entryProp = new EntryProp(entryKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(new BeforeDeleteRowEventArgs(entryProp, rows));
        }
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        for (int i = rows.length - 1; i >= 0; i--) {
            entry.remove(rows[i]);
        }
        model.renumber(entryKey);
        int[] deleted = rows;
        moveRowStates(entryKey, r -> java.util.Arrays.binarySearch(deleted, r) >= 0 ? -1 : r - (int) java.util.Arrays.stream(deleted).filter(d -> d < r).count());
        if (rows.length > 0) {
            model.changed(entryKey);
            model.setEntryCurrentRowIndex(entryKey, Math.max(0, Math.min(rows[0], entry.size() - 1)));
            ((EntryGrid) getControl(entryKey)).selectRows((int[]) null);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs(entryProp));
        }
    }

    /**
     * Notifications are only recorded here; the platform shows them on the client.
     */
    private void notify(String type, String message) {
        JSONObject n = new JSONObject(true);
        n.put("type", type);
        n.put("message", message);
        notifications.add(n);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener, null, null);
    }

    /**
     * The confirm type and button names are not kept, whereas the platform uses them for the box's
     * kind and its button captions.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames, String customValue) {
        JSONObject confirm = new JSONObject(true);
        confirm.put("message", message);
        confirm.put("options", options.toString());
        confirm.put("callBackId", listener == null ? null : listener.getCallBackId());
        confirm.put("customValue", customValue);
        confirms.add(confirm);
        confirmListeners.add(listener);
    }

    /** The user answers the last unanswered confirm box (OK: an OKCancel box's OK, which the platform returns as Yes); its callback is raised. */
    public void answer(MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            JSONObject confirm = confirms.get(i);
            if (confirm.containsKey("answer")) {
                continue;
            }
            confirm.put("answer", result.toString());
            ConfirmCallBackListener listener = confirmListeners.get(i);
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getString("callBackId"), // the OK button answers Yes, as the platform's box does
                result == MessageBoxResult.OK ? MessageBoxResult.Yes : result, confirm.getString("customValue"));
            for (AbstractFormPlugin plugin : plugins) {
                if (listener == null || listener.getPlugin() == null || listener.getPlugin().getClass() == plugin.getClass()) {
                    plugin.confirmCallBack(event);
                }
            }
            return;
        }
        throw new IllegalStateException("no message box is open");
    }

    /**
     * The form is only recorded here, and a form with a close callback is queued for takeShown;
     * the platform opens it on the client.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        lastShown = parameter;
        if (parameter.getAppId() == null) { // a form shown from this one opens in its application, as the platform's showForm does
            parameter.setAppId(getFormShowParameter().getAppId());
        }
        JSONObject form = new JSONObject(true);
        form.put("formId", parameter.getFormId());
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            form.put("billFormId", list.getBillFormId());
            form.put("lookUp", list.isLookUp());
            List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
            if (list.getListFilterParameter().getFilter() != null) {
                filters.add(0, list.getListFilterParameter().getFilter());
            }
            form.put("filters", filters.toString());
        }
        if (parameter instanceof BillShowParameter) {
            form.put("pkId", ((BillShowParameter) parameter).getPkId());
        }
        form.put("status", parameter.getStatus()); // any form opens in a status (ADDNEW unless set), with the caption a plug-in gave it
        if (parameter.getCaption() != null) {
            form.put("caption", parameter.getCaption());
        }
        form.put("showType", parameter.getOpenStyle().getShowType());
        form.put("params", Json.toJsonValue(parameter.getCustomParams(), 0));
        if (parameter instanceof kd.bos.report.ReportShowParameter && ((kd.bos.report.ReportShowParameter) parameter).getQueryParam() != null) {
            form.put("filter", Json.toJsonValue(((kd.bos.report.ReportShowParameter) parameter).getQueryParam().getFilter().getItems(), 0));
        }
        if (parameter.getCloseCallBack() != null) {
            form.put("closeCallBack", parameter.getCloseCallBack().getActionId());
            closeCallBacks.add(parameter);
        }
        forms.add(form);
    }

    /** The user clicks a toolbar item; an item bound to an operation ("itemOperations" of the metadata) then runs it. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.itemClick(event);
        }
        JSONObject itemOperations = Metadata.of(model.getDataEntity().getDataEntityType().getName()).getJSONObject("itemOperations");
        if (itemOperations != null && itemOperations.containsKey(itemKey)) {
            invokeOperation(itemOperations.getString(itemKey));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * No operation service runs here, so there are no validators or operation plug-ins, only the
     * form plug-ins' before and after events around runOperation, which changes the store
     * directly; the platform runs the operation's validators and plug-ins and reports their errors
     * in the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject record = new JSONObject(true);
        record.put("operation", operateKey);
        if (option != null) {
            record.put("option", Json.toJsonValue(option.getVariables(), 0));
        }
        operations.add(record);
        kd.bos.form.operate.AbstractOperate operate = Operations.create(operateKey, model.getDataEntity().getDataEntityType().getName());
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            record.put("cancelled", true);
            result.setSuccess(false);
            return result;
        }
        runOperation(operateKey, result);
        record.put("success", result.isSuccess());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** Save, submit, audit, unsubmit, unaudit, delete and refresh act on the bill, close closes the form; other keys are only recorded. */
    protected void runOperation(String operateKey, OperationResult result) {
        DynamicObject bill = model.getDataEntity();
        Object pk = bill.getPkValue();
        JSONObject entryOperations = Metadata.of(bill.getDataEntityType().getName()).getJSONObject("entryOperations");
        if (entryOperations != null && entryOperations.containsKey(operateKey)) {
            model.createNewEntryRow(entryOperations.getString(operateKey), -1, null);
            return;
        }
        JSONObject copyEntryOperations = Metadata.of(bill.getDataEntityType().getName()).getJSONObject("copyEntryOperations");
        if (copyEntryOperations != null && copyEntryOperations.containsKey(operateKey)) {
            String entryKey = copyEntryOperations.getString(operateKey);
            model.copyEntryRows(entryKey, ((EntryGrid) getControl(entryKey)).getSelectRows());
            return;
        }
        JSONObject deleteEntryOperations = Metadata.of(bill.getDataEntityType().getName()).getJSONObject("deleteEntryOperations");
        if (deleteEntryOperations != null && deleteEntryOperations.containsKey(operateKey)) {
            String entryKey = deleteEntryOperations.getString(operateKey);
            deleteRows(entryKey, ((EntryGrid) getControl(entryKey)).getSelectRows());
            return;
        }
        if ("copy".equals(operateKey) && showParameter instanceof BillShowParameter && !Metadata.isBase(getEntityId())) {
            BillShowParameter copy = Host.billShowParameter(getEntityId()); // a bill form's copy opens the form on a copy of its bill
            copy.setFormId(getEntityId());
            copy.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
            Host.putCopy(copy, bill);
            showForm(copy);
            return;
        }
        if ("refresh".equals(operateKey)) {
            DynamicObject stored = pk == null ? null : Store.get(bill.getDataEntityType().getName(), pk);
            if (stored != null) {
                model.setDataEntity(Json.copy(stored));
                EventObject e = new EventObject(this);
                plugins.forEach(p -> p.afterLoadData(e));
                model.setDataChanged(false);
                bindEntryGrids(null);
                plugins.forEach(p -> p.afterBindData(e));
            }
            return;
        }
        if ("close".equals(operateKey)) { // the platform's close operation closes the form
            close();
            return;
        }
        if ("delete".equals(operateKey)) {
            Store.table(bill.getDataEntityType().getName()).remove(pk);
            Store.changed().add(bill.getDataEntityType().getName());
            return;
        }
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "submitandnew".equals(operateKey)) {
            checkMustInput();
        }
        if (!Operations.setStatus(bill, operateKey)) {
            if (pk != null) {
                result.getSuccessPkIds().add(pk); // the platform's result lists the bill an operation succeeded on
            }
            return;
        }
        Store.save(bill);
        Store.save(Json.copy(bill));
        if (showParameter instanceof BillShowParameter && ((BillShowParameter) showParameter).getStatus() == OperationStatus.ADDNEW) {
            ((BillShowParameter) showParameter).setStatus(OperationStatus.EDIT); // a stored new bill: the form edits it
            ((BillShowParameter) showParameter).setPkId(bill.getPkValue());
        }
        if ("submitandnew".equals(operateKey) && showParameter instanceof BillShowParameter) { // submitted, the form goes on with a new bill
            ((BillShowParameter) showParameter).setStatus(OperationStatus.ADDNEW);
            ((BillShowParameter) showParameter).setPkId(null);
            Host.reloadNewData(this, null, null);
        }
        model.setDataChanged(false);
        result.getSuccessPkIds().add(bill.getPkValue());
    }

    /** Save and submit are refused while a field a plug-in made must-input (FieldEdit.setMustInput) is empty (a number 0), on any row. */
    private void checkMustInput() {
        // Fields marked must-input in the form's metadata are not checked here, although the
        // platform's save and submit check those too.
        controls.forEach((key, control) -> {
            if (!Boolean.TRUE.equals(control.getState().get("mustInput"))) {
                return;
            }
            String entry = model.entryOf(key, false);
            for (int row = 0; row < (entry == null ? 1 : model.getEntryRowCount(entry)); row++) {
                Object value = model.getValue(key, entry == null ? -1 : row);
                if (value == null || "".equals(value) || value instanceof java.math.BigDecimal && ((java.math.BigDecimal) value).signum() == 0) {
                    kd.bos.dataentity.metadata.IDataEntityProperty prop = ((FieldEdit) control).getProperty();
                    throw new KDBizException("请填写“" + (prop == null || prop.getDisplayName() == null ? key : prop.getDisplayName().getLocaleValue()) + "”。");
                }
            }
        });
    }

    /** What the plug-ins asked of the view, as JSON. */
    public JSONObject recorded() {
        JSONObject json = new JSONObject(true);
        putIfAny(json, "visible", visible);
        putIfAny(json, "enabled", enabled);
        putIfAny(json, "notifications", notifications);
        putIfAny(json, "messages", messages);
        putIfAny(json, "confirms", confirms);
        putIfAny(json, "forms", forms);
        putIfAny(json, "operations", operations);
        putIfAny(json, "urls", urls);
        Map<String, Object> controlStates = new LinkedHashMap<>();
        controls.forEach((k, c) -> {
            if (!c.getState().isEmpty()) {
                controlStates.put(k, c.getState());
            }
        });
        putIfAny(json, "controls", controlStates);
        putIfAny(json, "pageCache", pageCache);
        putIfAny(json, "clientCalls", clientCalls);
        putIfAny(json, "downloads", downloads);
        putIfAny(json, "children", children);
        if (closed) {
            json.put("closed", true);
        }
        if (askSave != null) {
            json.put("askSave", askSave);
        }
        if (returnData != null) {
            json.put("returnData", Json.toJsonValue(returnData, 0));
        }
        return json;
    }

    private static void putIfAny(JSONObject json, String key, Object value) {
        boolean empty = value instanceof Map ? ((Map<?, ?>) value).isEmpty() : ((List<?>) value).isEmpty();
        if (!empty) {
            json.put(key, Json.toJsonValue(value, 0));
        }
    }

    /**
     * The display time is ignored here; the platform keeps the tip on screen for that long.
     */
    @Override
    public void showTipNotification(String message, int milliseconds) {
        notify("tip", message);
    }

    /**
     * The message type is not kept here; the platform uses it to choose the kind of message box.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        JSONObject m = new JSONObject(true);
        m.put("message", message);
        m.put("detail", detail);
        messages.add(m);
    }

    /**
     * The link is only recorded here; the platform has the client open it.
     */
    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * Does nothing here; the platform stores the show parameter as it now stands, so that later
     * requests see the changes.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /** The user opens the picker of a base-data field (on a row of its entry). */
    public void openF7(String key, int row) {
        if (model.entryOf(key, false) != null) {
            model.setEntryCurrentRowIndex(model.entryOf(key, false), row);
        }
        IDataEntityProperty property = model.getDataEntity().getDataEntityType().getProperty(key);
        if (property == null && model.entryOf(key, false) != null) {
            property = model.getDataEntity().getDataEntityType().getEntryType(model.entryOf(key, false)).getProperty(key);
        }
        String entity = property instanceof BasedataProp ? Json.baseEntity(property, model.getDataEntity(), null)
            : property instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : null;
        ((BasedataEdit) getControl(key)).openF7(entity, row);
    }

    /**
     * Does nothing here; the platform sends the current values of the form's fields to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing here; the platform refreshes that field's cell on the given row on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Does nothing here; the platform sends the given view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /** A row's cell states (setEnable with a row) go with the row as rows of the entry move: row r is now at(r), a deleted row's (-1) go. */
    void moveRowStates(String entryKey, java.util.function.IntUnaryOperator at) {
        Map<String, Boolean> moved = new LinkedHashMap<>();
        enabled.forEach((key, value) -> {
            int hash = key.lastIndexOf('#');
            boolean ofEntry = hash > 0 && entryKey.equals(model.entryOf(key.substring(0, hash), false));
            int row = ofEntry ? at.applyAsInt(Integer.parseInt(key.substring(hash + 1))) : 0;
            if (row >= 0) {
                moved.put(ofEntry ? key.substring(0, hash + 1) + row : key, value);
            }
        });
        enabled.clear();
        enabled.putAll(moved);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, options, type, listener, buttonNames, customValue);
        if (detail != null) {
            confirms.get(confirms.size() - 1).put("detail", detail);
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    /** The user clicks a hyperlink cell of an entry grid: the grid's listeners hear it. */
    public void clickEntryHyperLink(String fieldName, int row) {
        EntryGrid grid = getControl(model.entryOf(fieldName, true));
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener listener : grid.getHyperLinkListeners()) {
            listener.hyperLinkClick(event);
        }
    }

    private final List<Object> clientCalls = new ArrayList<>();
    private boolean closed;

    /** The client proxy records the control methods a plug-in asks the client to call. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Any type but the client proxy gives null here, where the platform returns the view's
        // service of that type; the proxy's calls never reach a client.
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (key, method, args) -> {
                JSONObject call = new JSONObject(true);
                call.put("control", key);
                call.put("method", method);
                call.put("args", Json.toJsonValue(args, 0));
                clientCalls.add(call);
            };
        }
        return null;
    }

    /**
     * Only marks the view closed for isClosed and recorded(); the platform closes the page on the
     * client.
     */
    @Override
    public void close() {
        closed = true;
    }

    private Boolean askSave;

    /** The user closes the form: beforeClosed; the platform asks to save if the data changed (skipNoField: a saved field's) and checkDataChange stays on. */
    public void exit() {
        kd.bos.form.events.BeforeClosedEvent event = new kd.bos.form.events.BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        askSave = event.isCheckDataChange() && model.isDataChanged(event.isSkipNoField());
        closed = !askSave;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, type, listener, null, null);
    }

    private final List<FormShowParameter> closeCallBacks = new ArrayList<>();

    /** The last shown form that has a close callback (with that action id, unless null), now no longer open. */
    public FormShowParameter takeShown(String actionId) {
        for (int i = closeCallBacks.size() - 1; i >= 0; i--) {
            if (actionId == null || actionId.equals(closeCallBacks.get(i).getCloseCallBack().getActionId())) {
                return closeCallBacks.remove(i);
            }
        }
        throw new IllegalStateException("no form with a close callback " + (actionId == null ? "" : actionId + " ") + "is open");
    }

    /** The user closes the shown form: the plug-in its close callback names hears closedCallBack. */
    public void closeForm(FormShowParameter shown, Object returnData) {
        kd.bos.form.CloseCallBack callBack = shown.getCloseCallBack();
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getPluginName().equals(callBack.getPlugin())) {
                plugin.closedCallBack(event);
            }
        }
    }

    private final List<Object> downloads = new ArrayList<>();
    private FormShowParameter lastShown;
    private final List<Object> children = new ArrayList<>();

    /**
     * Only recorded here; the platform has the client download the file.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** The form this view showed last. */
    public FormShowParameter getLastShown() {
        return lastShown;
    }

    /** What the child forms opened from this view did. */
    public List<Object> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
