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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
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
            if (scenario.containsKey("import")) {
                runImport(scenario.getJSONObject("import"), result);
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
        FormShowParameter parameter = spec.getBooleanValue("list") ? new FormShowParameter() : new BillShowParameter();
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
        if (!(view instanceof ListView)) {
            if (stored) {
                view.getPlugins().forEach(p -> p.afterLoadData(e));
            } else {
                view.getPlugins().forEach(p -> p.afterCreateNewData(e));
            }
        }
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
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
            view.getModel().setValue(step.getString("set"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            view.clickItem(step.getString("click"));
        } else if (step.containsKey("operation")) {
            view.invokeOperation(step.getString("operation"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("input")) {
            view.input(step.getString("input"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("close")) {
            view.closeForm(step.get("returnData"));
        } else if (step.containsKey("f7")) {
            view.openF7(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : 0);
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
     * Imports bills into a form as the platform's import does: initImportData once; per bill a new bill in the model
     * (afterCreateNewData on a form not opened for a user), beforeImportData with the bill's data, the data put into
     * the bill, afterImportData with the import's options, then save. A bill whose events raise an error is not saved;
     * the error is listed for it and the next bill is imported.
     */
    private static void runImport(JSONObject spec, JSONObject result) {
        String formId = spec.getString("formId");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        FormView view = new FormView(formId, parameter, null, new DynamicObject(Store.type(formId)));
        for (Object className : spec.getJSONArray("plugins")) {
            view.addPlugin((AbstractFormPlugin) newInstance(className.toString()));
        }
        Map<String, Object> option = spec.containsKey("option") ? spec.getJSONObject("option") : new JSONObject();
        view.getPlugins().forEach(p -> p.registerListener(new EventObject(view)));
        view.getPlugins().forEach(p -> p.initImportData(new InitImportDataEventArgs(view)));
        JSONArray outcome = new JSONArray();
        for (Object item : spec.getJSONArray("bills")) {
            JSONObject sourceData = (JSONObject) ((JSONObject) item).clone();
            JSONObject one = new JSONObject(true);
            try {
                view.model.setDataEntity(new DynamicObject(Store.type(formId)));
                view.getPlugins().forEach(p -> p.afterCreateNewData(new EventObject(view)));
                view.getPlugins().forEach(p -> p.beforeImportData(new BeforeImportDataEventArgs(view, sourceData, option)));
                DynamicObject bill = view.model.getDataEntity();
                Json.toObject(formId, sourceData).getValues().forEach(bill::set);
                view.getPlugins().forEach(p -> p.afterImportData(new ImportDataEventArgs(view, sourceData, option)));
                if (bill.getString("billstatus").isEmpty()) {
                    bill.set("billstatus", Operations.statusAfter("save"));
                }
                Store.save(bill);
                one.put("bill", Json.toJson(bill));
            } catch (KDException e) {
                one.put("error", e.getMessage());
            }
            outcome.add(one);
        }
        result.put("import", outcome);
    }
}
