// The stand-in host's runner: does what the platform does when a user works. It fills the store from a scenario,
// opens the form or list (or runs the conversion) with the named plug-ins, applies the user's steps in order and
// returns the resulting bill, what the view recorded and what was saved.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class Host {
    private static final List<String> SETTINGS = new ArrayList<>();

    private Host() {
    }

    public static JSONObject run(JSONObject scenario) {
        Store.clear();
        SETTINGS.forEach(System::clearProperty);
        SETTINGS.clear();
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            settings.forEach((k, v) -> {
                System.setProperty(k, String.valueOf(v));
                SETTINGS.add(k);
            });
        }
        RequestContext context = new RequestContext();
        JSONObject ctx = scenario.getJSONObject("context");
        if (ctx != null) {
            context.setCurrUserId(ctx.getLongValue("userId"));
            context.setUserName(ctx.getString("userName"));
            context.setOrgId(ctx.getLongValue("orgId"));
            context.setClientUrl(ctx.getString("clientUrl"));
        }
        RequestContext.set(context);
        SystemParamServiceHelper.clear();
        JSONObject parameters = scenario.getJSONObject("parameters");
        if (parameters != null) {
            parameters.forEach((org, values) -> SystemParamServiceHelper.setParameters(org, (JSONObject) values));
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (Map.Entry<String, Object> table : data.entrySet()) {
                for (Object obj : (JSONArray) table.getValue()) {
                    Store.save(Json.toObject(table.getKey(), (JSONObject) obj));
                }
            }
        }
        Store.markClean();
        JSONObject result = new JSONObject(true);
        try {
            if (scenario.containsKey("form")) {
                runForm(scenario.getJSONObject("form"), scenario.getJSONArray("steps"), result);
            }
            if (scenario.containsKey("convert")) {
                runConvert(scenario.getJSONObject("convert"));
            }
            if (scenario.containsKey("assign")) {
                result.put("assignErrors", runAssign(scenario.getJSONObject("assign")));
            }
        } catch (KDException e) {
            result.put("error", e.getMessage());
        }
        JSONObject saved = new JSONObject(true);
        for (String entity : Store.changed()) {
            JSONArray rows = new JSONArray();
            Store.table(entity).values().forEach(o -> rows.add(Json.toJson(o)));
            saved.put(entity, rows);
        }
        if (!saved.isEmpty()) {
            result.put("saved", saved);
        }
        return result;
    }

    private static void runForm(JSONObject spec, JSONArray steps, JSONObject result) {
        String formId = spec.getString("formId");
        FormShowParameter parameter = showParameter(spec, formId);
        parameter.setFormId(formId);
        if (spec.containsKey("params")) {
            spec.getJSONObject("params").forEach((k, v) -> parameter.setCustomParam(k, Json.toValue(v, null)));
        }
        String parentId = spec.containsKey("parent") ? spec.getString("parent") : "bos_portal";
        IFormView parent = new FormView(parentId, new FormShowParameter(), null, new DynamicObject(Store.type(parentId)));
        FormView view;
        boolean stored = false;
        if (spec.getBooleanValue("list")) {
            List<Object> ids = new ArrayList<>();
            JSONArray selected = spec.getJSONArray("selected");
            if (selected != null) {
                selected.forEach(id -> ids.add(Json.toValue(id, null)));
            }
            view = new ListView(formId, parameter, parent, ids);
        } else {
            DynamicObject bill;
            if (spec.containsKey("billId")) {
                bill = Json.copy(Store.get(formId, Json.toValue(spec.get("billId"), null)));
                stored = true;
            } else {
                bill = Json.toObject(formId, spec.getJSONObject("bill") == null ? new JSONObject() : spec.getJSONObject("bill"));
            }
            view = new FormView(formId, parameter, parent, bill);
        }
        for (Object className : spec.getJSONArray("plugins")) {
            view.addPlugin((AbstractFormPlugin) newInstance(className.toString()));
        }
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(p -> p.registerListener(e));
        if (view instanceof ListView) {
            ((ListView) view).initFilters();
            view.getPlugins().forEach(p -> p.afterCreateNewData(e));
        } else {
            if (stored) {
                view.getPlugins().forEach(p -> p.afterLoadData(e));
            } else {
                view.getPlugins().forEach(p -> p.afterCreateNewData(e));
            }
        }
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
        try {
            if (view instanceof ListView) {
                ((ListView) view).load();
            }
            if (steps != null) {
                for (Object step : steps) {
                    applyStep(view, (JSONObject) step);
                }
            }
        } finally {
            if (!(view instanceof ListView)) {
                result.put("bill", Json.toJson(view.getModel().getDataEntity()));
            }
            result.put("view", view.recorded());
        }
    }

    private static void applyStep(FormView view, JSONObject step) {
        if (step.containsKey("set")) {
            view.getModel().setValue(step.getString("set"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            view.clickItem(step.getString("click"));
        } else if (step.containsKey("operation")) {
            view.invokeOperation(step.getString("operation"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (!applyMoreStep(view, step)) {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** Makes one target bill per source bill by the rule's field map, raises the conversion events, saves the targets. */
    private static void runConvert(JSONObject spec) {
        String source = spec.getString("source");
        String target = spec.getString("target");
        JSONObject fields = spec.getJSONObject("fields");
        JSONObject entries = spec.getJSONObject("entries");
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Object id : spec.getJSONArray("sourceIds")) {
            DynamicObject src = Store.get(source, Json.toValue(id, null));
            DynamicObject tgt = new DynamicObject(Store.type(target));
            copyFields(src, tgt, fields);
            if (entries != null) {
                for (Map.Entry<String, Object> entry : entries.entrySet()) {
                    JSONObject map = (JSONObject) entry.getValue();
                    DynamicObjectCollection rows = tgt.getDynamicObjectCollection(entry.getKey());
                    for (DynamicObject srcRow : src.getDynamicObjectCollection(map.getString("source"))) {
                        copyFields(srcRow, rows.addNew(), map.getJSONObject("fields"));
                    }
                }
            }
            set.add(target, new ExtendedDataEntity(tgt, targets.size(), 0));
            targets.add(tgt);
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object className : spec.getJSONArray("plugins")) {
            plugins.add((AbstractConvertPlugIn) newInstance(className.toString()));
        }
        AfterConvertEventArgs after = new AfterConvertEventArgs(set);
        plugins.forEach(p -> p.afterConvert(after));
        targets.forEach(Store::save);
    }

    private static void copyFields(DynamicObject from, DynamicObject to, JSONObject fields) {
        if (fields != null) {
            fields.forEach((targetField, sourceField) -> to.set(targetField, from.get(sourceField.toString())));
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + className, e);
        }
    }

    /** The parameter a form opens with: a list's, a base-data form's (with the id it shows) or a plain one. */
    private static FormShowParameter showParameter(JSONObject spec, String formId) {
        FormShowParameter parameter;
        if (spec.getBooleanValue("list")) {
            kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
            list.setBillFormId(formId);
            parameter = list;
        } else if ("base".equals(Metadata.of(formId).getString("kind"))) {
            kd.bos.base.BaseShowParameter base = new kd.bos.base.BaseShowParameter();
            base.setPkId(spec.containsKey("billId") ? Json.toValue(spec.get("billId"), null) : null);
            parameter = base;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setParentFormId(spec.containsKey("parent") ? spec.getString("parent") : "bos_portal");
        parameter.setStatus(spec.containsKey("status") ? kd.bos.bill.OperationStatus.valueOf(spec.getString("status"))
            : spec.containsKey("billId") ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW);
        return parameter;
    }

    /**
     * Further steps: {"button": key} clicks a button, {"rowClick": entry, "row": i} clicks an entry row, {"f7": field}
     * opens a base-data field's list, {"closed": actionId, "returnData": v} (or "selected": [{number, name}]) closes the
     * child form opened for the action, {"search": {field: [values]}} searches a list, {"hyperlink": field, "row": i}
     * clicks a link cell of a list.
     */
    private static boolean applyMoreStep(FormView view, JSONObject step) {
        if (step.containsKey("button")) {
            kd.bos.form.control.Control control = view.getControl(step.getString("button"));
            view.getPlugins().forEach(p -> p.click(new EventObject(control)));
        } else if (step.containsKey("rowClick")) {
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("rowClick"))).clickRow(step.getIntValue("row"));
        } else if (step.containsKey("f7")) {
            ((kd.bos.form.field.BasedataEdit) view.getControl(step.getString("f7"))).openF7();
        } else if (step.containsKey("closed")) {
            Object data = Json.toValue(step.get("returnData"), null);
            if (step.containsKey("selected")) {
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (Object o : step.getJSONArray("selected")) {
                    JSONObject json = (JSONObject) o;
                    kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(json.get("id"));
                    row.setNumber(json.getString("number"));
                    row.setName(json.getString("name"));
                    rows.add(row);
                }
                data = rows;
            }
            kd.bos.form.events.ClosedCallBackEvent event = new kd.bos.form.events.ClosedCallBackEvent(view, step.getString("closed"), data);
            view.getPlugins().forEach(p -> p.closedCallBack(event));
        } else if (step.containsKey("search") && view instanceof ListView) {
            ((ListView) view).search(step.getJSONObject("search"));
        } else if (step.containsKey("hyperlink") && view instanceof ListView) {
            ((ListView) view).clickLink(step.getString("hyperlink"), step.getIntValue("row"));
        } else {
            return false;
        }
        return true;
    }

    /**
     * The platform's base-data assignment: the entity's control plug-in checks the objects first; those it finds no
     * fault with are assigned to the organisations (added to "useorgs") and saved. Returns the plug-in's errors.
     */
    private static Object runAssign(JSONObject spec) {
        String entity = spec.getString("entity");
        List<Long> dataIds = spec.getJSONArray("dataIds").toJavaList(Long.class);
        List<Long> orgIds = spec.getJSONArray("orgIds").toJavaList(Long.class);
        kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin plugin =
            (kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin) newInstance(spec.getString("plugin"));
        Map<Long, Map<Long, String>> errors = plugin.assignCheckWithDetail(dataIds, orgIds);
        for (Long id : dataIds) {
            DynamicObject obj = Store.get(entity, id);
            if (obj == null || (errors != null && errors.containsKey(id))) {
                continue;
            }
            DynamicObjectCollection useOrgs = obj.getDynamicObjectCollection("useorgs");
            for (Long orgId : orgIds) {
                useOrgs.addNew().set("fbasedataid", Store.get("bos_org", orgId));
            }
            Store.save(obj);
        }
        return errors;
    }
}
