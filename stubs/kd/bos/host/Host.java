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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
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
        InvoiceCloud.start();
        JSONObject result = new JSONObject(true);
        try {
            if (scenario.containsKey("form")) {
                runForm(scenario.getJSONObject("form"), scenario.getJSONArray("steps"), result);
            }
            if (scenario.containsKey("import")) {
                Import.run(scenario.getJSONObject("import"), result);
            }
            if (scenario.containsKey("convert")) {
                runConvert(scenario.getJSONObject("convert"));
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
        FormShowParameter parameter = spec.getBooleanValue("list") ? new ListShowParameter() : new BillShowParameter();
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
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                bill = Json.toObject(formId, spec.getJSONObject("bill") == null ? new JSONObject() : spec.getJSONObject("bill"));
            }
            view = new BillView(formId, (BillShowParameter) parameter, parent, bill);
        }
        for (Object className : spec.getJSONArray("plugins")) {
            view.addPlugin((AbstractFormPlugin) newInstance(className.toString()));
        }
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(p -> p.registerListener(e));
        if (stored) {
            view.getPlugins().forEach(p -> p.afterLoadData(e));
        } else {
            view.getPlugins().forEach(p -> p.afterCreateNewData(e));
        }
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
        if (view instanceof ListView) {
            ((ListView) view).open(spec);
        }
        try {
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
            String entry = step.containsKey("row") ? ((FormModel) view.getModel()).entryOf(step.getString("set"), true) : null;
            if (entry != null) {
                ((FormModel) view.getModel()).setEntryCurrentRowIndex(entry, step.getIntValue("row"));
            }
            view.postBack(step.getString("set"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            view.clickItem(step.getString("click"));
        } else if (step.containsKey("operation")) {
            view.invokeOperation(step.getString("operation"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("select") && view instanceof ListView) {
            ((ListView) view).select(step.getJSONArray("select"));
        } else if (step.containsKey("search")) {
            ((ListView) view).search(step.getJSONObject("search"));
        } else if (step.containsKey("hyperlink")) {
            ((ListView) view).clickHyperLink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("f7")) {
            view.openF7(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : 0);
        } else if (step.containsKey("button")) {
            view.clickControl(step.getString("button"));
        } else if (step.containsKey("child")) {
            openChild(view, step.getJSONObject("child"));
        } else {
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

    /**
     * Opens the form the view showed last as its child, with the given plug-ins, and applies the child's steps.
     * When the child closes, its return data goes to the closedCallBack of the plug-in named in its CloseCallBack.
     */
    private static void openChild(FormView parentView, JSONObject spec) {
        FormShowParameter parameter = parentView.getLastShown();
        FormView child = new FormView(parameter.getFormId(), parameter, parentView, new DynamicObject(Store.type(parameter.getFormId())));
        for (Object className : spec.getJSONArray("plugins")) {
            child.addPlugin((AbstractFormPlugin) newInstance(className.toString()));
        }
        EventObject e = new EventObject(child);
        child.getPlugins().forEach(p -> p.registerListener(e));
        child.getPlugins().forEach(p -> p.afterCreateNewData(e));
        child.getPlugins().forEach(p -> p.beforeBindData(e));
        child.getPlugins().forEach(p -> p.afterBindData(e));
        JSONObject record = new JSONObject(true);
        parentView.getChildren().add(record);
        try {
            if (spec.getJSONArray("steps") != null) {
                for (Object step : spec.getJSONArray("steps")) {
                    applyStep(child, (JSONObject) step);
                }
            }
        } finally {
            record.put("formId", parameter.getFormId());
            record.put("bill", Json.toJson(child.getModel().getDataEntity()));
            record.put("view", child.recorded());
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (child.isClosed() && callBack != null) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(child, callBack.getActionId(), child.getReturnData());
            for (AbstractFormPlugin plugin : parentView.getPlugins()) {
                if (callBack.getPlugin() == plugin || plugin.getPluginName().equals(callBack.getPlugin())) {
                    plugin.closedCallBack(closed);
                }
            }
        }
    }
}
