// The stand-in host's runner: does what the platform does when a user works. It fills the store from a scenario,
// opens the form or list (or runs the conversion) with the named plug-ins, applies the user's steps in order and
// returns the resulting bill, what the view recorded and what was saved.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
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
        InvoiceCloud.start();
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
            if (scenario.containsKey("writeback")) {
                runWriteBack(scenario.getJSONObject("writeback"));
            }
            if (scenario.containsKey("check")) {
                result.put("check", runCheck(scenario.getJSONObject("check")));
            }
            if (scenario.containsKey("import")) {
                runImport(scenario.getJSONObject("import"), result);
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
        FormShowParameter parameter = spec.getBooleanValue("list") ? new ListShowParameter()
            : billShowParameter(formId);
        parameter.setFormId(formId);
        parameter.setAppId(spec.getString("appId"));
        if (spec.containsKey("params")) {
            spec.getJSONObject("params").forEach((k, v) -> parameter.setCustomParam(k, v instanceof JSONArray
                ? ((JSONArray) v).stream().map(x -> x instanceof JSONObject && !((JSONObject) x).containsKey("_entity") ? x : Json.toValue(x, null))
                    .collect(Collectors.toList())
                : v instanceof JSONObject && !((JSONObject) v).containsKey("_entity") ? mapParam((JSONObject) v) : Json.toValue(v, null)));
        }
        String parentId = spec.containsKey("parent") ? spec.getString("parent") : "bos_portal";
        parameter.setParentFormId(parentId);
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
            if (spec.containsKey("mainOrgIds")) {
                spec.getJSONArray("mainOrgIds").forEach(org -> ((ListView) view).getSelectedMainOrgIds().add(((Number) org).longValue()));
            }
        } else {
            DynamicObject bill;
            if (spec.containsKey("billId")) {
                bill = Json.copy(Store.get(formId, Json.toValue(spec.get("billId"), null)));
                stored = true;
            } else {
                bill = newData(formId, Json.toObject(formId, spec.getJSONObject("bill") == null ? new JSONObject() : spec.getJSONObject("bill")));
            }
            view = new FormView(formId, parameter, parent, bill);
            parameter.setStatus(spec.containsKey("status") ? OperationStatus.valueOf(spec.getString("status"))
                : stored ? OperationStatus.EDIT : OperationStatus.ADDNEW);
            ((BillShowParameter) parameter).setInitialized(true);
            ((BillShowParameter) parameter).setPkId(stored ? bill.getPkValue() : null);
        }
        for (Object className : spec.getJSONArray("plugins")) {
            view.addPlugin((AbstractFormPlugin) newInstance(className.toString()));
        }
        EventObject e = new EventObject(view);
        if (!(view instanceof ListView)) {
            getEntityType(view);
        }
        view.getPlugins().forEach(p -> p.registerListener(e));
        loadOrCreateData(view, stored, false, e);
        view.getModel().setDataChanged(false);
        bindData(view, e);
        view.runPostBacks();
        if (view instanceof ListView) {
            ((ListView) view).open(spec);
        }
        List<String> refusals = new ArrayList<>(); // a refusal ends its own request: the platform shows it, the user goes on
        try {
            if (steps != null) {
                for (Object step : steps) {
                    try {
                        applyStep(view, (JSONObject) step);
                    } catch (KDException ex) {
                        refusals.add(ex.getMessage());
                    }
                }
            }
        } finally {
            if (!(view instanceof ListView)) {
                result.put("bill", Json.toJson(view.getModel().getDataEntity()));
            }
            result.put("view", view.recorded());
            JSONObject parentRecorded = ((FormView) parent).recorded();
            if (!parentRecorded.isEmpty()) {
                result.put("parentView", parentRecorded);
            }
            if (!refusals.isEmpty()) {
                result.put("error", String.join("\n", refusals));
            }
        }
    }

    /** A step is one request; then the client sends the requests its response asked for. */
    private static void applyStep(FormView view, JSONObject step) {
        try {
            applyRequest(view, step);
        } finally {
            view.runPostBacks();
        }
    }

    private static void applyRequest(FormView view, JSONObject step) {
        view.newRequest();
        if (step.containsKey("set")) {
            String entry = step.containsKey("row") ? ((FormModel) view.getModel()).entryOf(step.getString("set"), true) : null;
            if (entry != null) {
                ((FormModel) view.getModel()).setEntryCurrentRowIndex(entry, step.getIntValue("row"));
            }
            view.editField(step.getString("set"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("button")) {
            view.clickButton(step.getString("button"));
        } else if (step.containsKey("deleteRow")) {
            view.deleteRows(step.getString("deleteRow"), step.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
        } else if (step.containsKey("call")) {
            Services.call(view, step);
        } else if (step.containsKey("click")) {
            view.clickItem(step.getString("click"));
        } else if (step.containsKey("operation")) {
            view.invokeOperation(step.getString("operation"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("selectRows")) {
            JSONArray rows = step.getJSONArray("rows");
            int[] indexes = new int[rows.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = rows.getIntValue(i);
            }
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("selectRows"))).clickRows(indexes);
        } else if (step.containsKey("node")) {
            ((kd.bos.form.control.TreeView) view.getControl(step.getString("node"))).treeNodeClick(step.getString("parent"), step.getString("id"));
        } else if (step.containsKey("select") && view instanceof ListView) {
            ((ListView) view).select(step.getJSONArray("select"));
        } else if (step.containsKey("search")) {
            ((ListView) view).search(step.getJSONObject("search"));
        } else if (step.containsKey("hyperlink") && view instanceof ListView) {
            ((ListView) view).clickHyperLink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("hyperlink")) {
            view.clickEntryHyperLink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("close")) {
            view.closeForm(view.takeShown(null), returnData(step.get("returnData")));
        } else if (step.containsKey("f7")) {
            view.openF7(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : 0);
        } else if (step.containsKey("exit")) {
            view.exit();
        } else if (step.containsKey("fill")) {
            view.fillRows(step.getString("fill"), step.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray(), step.getJSONArray("values"));
        } else if (!applyMoreStep(view, step)) {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /**
     * Pushes the source bills to the target entity as the platform does: beforeBuildRowCondition with the selected
     * bills, afterBuildQueryParemeter, one target bill per source bill by the rule's field map (entry rows by row, each
     * with its "ConvertSource" row of the source fields read; an entry field may take its bill's header field), or per
     * group of bills whose target header fields named in groupBy "bill" are equal (the rows of all of them, the header
     * from the first), afterConvert; then saves the targets and their links.
     */
    private static void runConvert(JSONObject spec) {
        String source = spec.getString("source");
        String target = spec.getString("target");
        JSONObject fields = spec.getJSONObject("fields");
        JSONObject entries = spec.getJSONObject("entries");
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONObject groupBy = spec.containsKey("groupBy") ? spec.getJSONObject("groupBy") : new JSONObject();
        ConvertRuleElement rule = new ConvertRuleElement(new GroupByPolicy(groupBy.getString("entry"), groupBy.getString("subentry")),
            fields == null ? new ArrayList<>() : fields.keySet());
        for (Object className : spec.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) newInstance(className.toString());
            plugin.initialize(new BillEntityType(source), new BillEntityType(target), rule);
            plugins.add(plugin);
        }
        List<DynamicObject> sources = new ArrayList<>();
        List<ListSelectedRow> selected = new ArrayList<>();
        for (Object id : spec.getJSONArray("sourceIds")) {
            DynamicObject src = Store.get(source, Json.toValue(id, null));
            sources.add(src);
            ListSelectedRow row = new ListSelectedRow(src.getPkValue());
            row.setBillNo(src.getString("billno"));
            selected.add(row);
        }
        BeforeBuildRowConditionEventArgs before = new BeforeBuildRowConditionEventArgs(selected);
        plugins.forEach(p -> p.beforeBuildRowCondition(before));
        List<String> srcFields = new ArrayList<>(Arrays.asList("id", "billno"));
        if (fields != null) {
            fields.values().forEach(f -> srcFields.add(f.toString()));
        }
        String srcEntry = null;
        if (entries != null) {
            for (Object map : entries.values()) {
                srcEntry = ((JSONObject) map).getString("source");
                srcFields.add(srcEntry + ".id");
                ((JSONObject) map).getJSONObject("fields").values().forEach(f -> srcFields.add(f.toString()));
            }
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(srcFields);
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        srcFields.forEach(f -> fldProperties.put(f, new DynamicProperty(f, Object.class)));
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<List<Object>, ExtendedDataEntity> merged = new LinkedHashMap<>();
        Map<ExtendedDataEntity, List<Object[]>> rowsOf = new LinkedHashMap<>();
        for (DynamicObject src : sources) {
            DynamicObject tgt = new DynamicObject(Store.type(target));
            copyFields(src, tgt, fields);
            // bills whose target header fields named in groupBy "bill" are equal make one target; else each its own
            List<Object> key = new ArrayList<>(Arrays.asList(groupBy.containsKey("bill") ? null : src.getPkValue()));
            for (Object f : groupBy.containsKey("bill") ? groupBy.getJSONArray("bill") : new JSONArray()) {
                Object value = tgt.get(f.toString());
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value); // equal by value, as the stored columns
            }
            ExtendedDataEntity bill = merged.get(key);
            if (bill == null) {
                bill = new ExtendedDataEntity(tgt, targets.size(), 0);
                bill.putValue("ConvertSource", new ArrayList<DynamicObject>());
                targets.add(tgt);
                merged.put(key, bill);
                rowsOf.put(bill, new ArrayList<>());
            }
            tgt = bill.getDataEntity();
            @SuppressWarnings("unchecked")
            List<DynamicObject> convertSource = (List<DynamicObject>) bill.getValue("ConvertSource");
            int read = convertSource.size();
            if (entries != null) {
                for (Map.Entry<String, Object> entry : entries.entrySet()) {
                    JSONObject map = (JSONObject) entry.getValue();
                    DynamicObjectCollection rows = tgt.getDynamicObjectCollection(entry.getKey());
                    for (DynamicObject srcRow : src.getDynamicObjectCollection(map.getString("source"))) {
                        DynamicObject row = rows.addNew();
                        row.set("seq", rows.size()); // the target's rows are numbered from 1, also across merged bills
                        copyFields(srcRow, row, map.getJSONObject("fields"));
                        DynamicObject flat = sourceRow(src, srcEntry, srcRow, srcFields);
                        convertSource.add(flat);
                        ExtendedDataEntity rowEntity = new ExtendedDataEntity(row, targets.indexOf(tgt), rows.size() - 1);
                        rowEntity.putValue("ConvertSource", new ArrayList<>(Arrays.asList(flat)));
                        rowsOf.get(bill).add(new Object[] {entry.getKey(), rowEntity});
                    }
                }
            }
            if (convertSource.size() == read) {
                convertSource.add(sourceRow(src, null, null, srcFields));
            }
        }
        for (Map.Entry<ExtendedDataEntity, List<Object[]>> bill : rowsOf.entrySet()) {
            set.add(target, bill.getKey());
            bill.getValue().forEach(row -> set.add((String) row[0], (ExtendedDataEntity) row[1]));
        }
        AfterConvertEventArgs after = new AfterConvertEventArgs(set, fldProperties);
        plugins.forEach(p -> p.afterConvert(after));
        for (ExtendedDataEntity bill : set.FindByEntityKey(target)) {
            Operations.number(bill.getDataEntity());
            Store.save(bill.getDataEntity());
            for (Object row : (List<?>) bill.getValue("ConvertSource")) {
                Store.saveLink(source, ((DynamicObject) row).get("id"), srcEntry == null ? null : ((DynamicObject) row).get(srcEntry + ".id"),
                    target, bill.getDataEntity().getPkValue());
            }
        }
    }

    /** A source row as the conversion reads it: the fields read, by name, from the bill or the entry row. */
    private static DynamicObject sourceRow(DynamicObject src, String entry, DynamicObject srcRow, List<String> srcFields) {
        DynamicObject flat = new DynamicObject(new DynamicObjectType(src.getDataEntityType().getName()));
        for (String f : srcFields) {
            String first = f.split("\\.")[0];
            Object value;
            if (entry != null && f.startsWith(entry + ".")) {
                value = srcRow == null ? null : srcRow.get(f.substring(entry.length() + 1));
            } else if (srcRow != null && !src.containsProperty(first) && srcRow.containsProperty(first)) {
                value = srcRow.get(f);
            } else {
                value = src.get(f);
            }
            flat.set(f, value);
        }
        return flat;
    }

    /** The rule's field map; a source field that an entry row does not hold is read from its bill's header (`entry.f`: the row's f). */
    private static void copyFields(DynamicObject from, DynamicObject to, JSONObject fields) {
        if (fields != null) {
            fields.forEach((targetField, sourceField) -> {
                String field = sourceField.toString();
                String entry = from.getDataEntityType().getName() + ".";
                field = from.getParent() instanceof DynamicObject && field.startsWith(entry) ? field.substring(entry.length()) : field; // entry.id: the row's own
                boolean header = from.getParent() instanceof DynamicObject && !from.containsProperty(field.split("\\.")[0]);
                Object value = (header ? (DynamicObject) from.getParent() : from).get(field);
                boolean id = value instanceof DynamicObject && to.getDataEntityType().getProperty(targetField) instanceof kd.bos.entity.property.LongProp;
                to.set(targetField, id ? ((DynamicObject) value).getPkValue() : value); // base data mapped to an id field gives its id
            });
        }
    }

    /** A plug-in of the named class, as the platform creates one. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + className, e);
        }
    }

    /**
     * Raises the write-back events of a target bill's operation against its source bills: preparePropertys,
     * beforeReadSourceBill per source entity, afterCommitAmount per amount written (the rule adds the amount to the
     * source field, or subtracts it with "minus"; a delete, invalid or unaudit reverses it; a row without sourceEntry
     * and sourceRow writes the source bill's header), afterExcessCheck once per source row written, a bill's rows together (an excess refuses
     * the operation with the plug-in's message), then saves the source bills and raises
     * afterSaveSourceBill per source entity. The target is saved with the status the operation leaves and its links to the
     * source rows (botp_billtracker), or deleted with its links for a delete.
     */
    private static void runWriteBack(JSONObject spec) {
        String target = spec.getString("target");
        String op = spec.getString("operation");
        boolean reverse = "delete".equalsIgnoreCase(op) || "invalid".equalsIgnoreCase(op) || "unaudit".equalsIgnoreCase(op);
        DynamicObject bill = spec.containsKey("billId") ? Store.get(target, Json.toValue(spec.get("billId"), null))
                : Json.toObject(target, spec.getJSONObject("bill"));
        DynamicObjectCollection tgtRows = bill.getDynamicObjectCollection(spec.containsKey("entry") ? spec.getString("entry") : "entry");
        for (DynamicObject obj : tgtRows) {
            obj.set("id", obj.getPkValue() == null ? (Object) Store.newId() : obj.getPkValue());
        }
        // each source entity's write-back rule carries its own instances of the plug-ins
        Map<String, List<AbstractWriteBackPlugIn>> rules = new LinkedHashMap<>();
        Map<String, Map<Object, DynamicObject>> sources = new LinkedHashMap<>();
        JSONArray rows = spec.getJSONArray("rows");
        for (Object r : rows) {
            JSONObject row = (JSONObject) r;
            String source = row.getString("source");
            if (!sources.containsKey(source)) {
                List<AbstractWriteBackPlugIn> plugins = rules.computeIfAbsent(source, k -> new ArrayList<>());
                for (Object className : spec.getJSONArray("plugins")) {
                    AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) newInstance(className.toString());
                    plugin.setOpType(op);
                    plugins.add(plugin);
                }
                PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
                plugins.forEach(p -> p.preparePropertys(prepare));
                BeforeReadSourceBillEventArgs read = new BeforeReadSourceBillEventArgs(new BillEntityType(source));
                plugins.forEach(p -> p.beforeReadSourceBill(read));
                sources.put(source, new LinkedHashMap<>());
            }
            Object id = Json.toValue(row.get("sourceId"), null);
            sources.get(source).computeIfAbsent(id, k -> Json.copy(Store.get(source, k)));
        }
        List<Object[]> written = new ArrayList<>();
        for (Object r : rows) {
            JSONObject row = (JSONObject) r;
            String source = row.getString("source");
            DynamicObject srcBill = sources.get(source).get(Json.toValue(row.get("sourceId"), null));
            boolean header = !row.containsKey("sourceEntry") && !row.containsKey("sourceRow");
            DynamicObject srcRow = header ? srcBill : srcBill.getDynamicObjectCollection(row.containsKey("sourceEntry") ? row.getString("sourceEntry") : "entry")
                    .get(row.getIntValue("sourceRow"));
            DynamicObject tgtRow = tgtRows.get(row.getIntValue("targetRow"));
            String field = row.getString("field");
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal delta = row.getBooleanValue("minus") != reverse ? amount.negate() : amount;
            srcRow.set(field, srcRow.getBigDecimal(field).add(delta));
            BigDecimal real = row.containsKey("real") ? row.getBigDecimal("real") : amount;
            AfterCommitAmountEventArgs commit = new AfterCommitAmountEventArgs(new BillEntityType(source), srcRow, field, tgtRow,
                    new BFRowId(tgtRow.getLong("id")), amount, real);
            rules.get(source).forEach(p -> p.afterCommitAmount(commit));
            // an excess is checked once per source row the rule links: a header write on the rows of the bill's entry
            for (DynamicObject checked : header ? srcBill.getDynamicObjectCollection("entry") : Arrays.asList(srcRow)) {
                if (written.stream().noneMatch(w -> w[1] == checked)) {
                    written.add(new Object[] {source, checked});
                }
            }
        }
        // the platform checks a source bill's rows together, bill after bill
        List<DynamicObject> bills = sources.values().stream().flatMap(m -> m.values().stream()).collect(Collectors.toList());
        written.sort(java.util.Comparator.comparingInt(w -> bills.indexOf(((DynamicObject) w[1]).getParent())));
        List<String> excess = new ArrayList<>();
        for (Object[] w : written) {
            AfterExcessCheckEventArgs check = new AfterExcessCheckEventArgs(new BillEntityType((String) w[0]), (DynamicObject) w[1]);
            rules.get((String) w[0]).forEach(p -> p.afterExcessCheck(check));
            if (check.isExcess()) {
                excess.add(check.getMessage());
            }
        }
        if (!excess.isEmpty()) {
            throw new KDBizException(String.join("\n", excess));
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> source : sources.entrySet()) {
            DynamicObject[] srcBills = source.getValue().values().toArray(new DynamicObject[0]);
            SaveServiceHelper.save(srcBills);
            AfterSaveSourceBillEventArgs saved = new AfterSaveSourceBillEventArgs(new BillEntityType(source.getKey()), srcBills);
            rules.get(source.getKey()).forEach(p -> p.afterSaveSourceBill(saved));
        }
        if ("delete".equalsIgnoreCase(op)) {
            Store.delete(target, new QFilter("id", "=", bill.getPkValue()).toArray());
        } else {
            String status = Operations.statusAfter(op.toLowerCase());
            if (status != null) {
                bill.set("billstatus", status);
            }
            Operations.number(bill);
            Store.save(bill);
        }
        // the target's links to the source rows it was made from are stored with it, and go with a deleted target
        Store.delete("botp_billtracker", new QFilter("tbillentity", "=", target).and("tbillid", "=", bill.getPkValue()).toArray());
        java.util.Set<List<Object>> linked = new java.util.HashSet<>(); // a source row written twice (two fields) has one link
        for (Object r : "delete".equalsIgnoreCase(op) ? new JSONArray() : rows) {
            JSONObject row = (JSONObject) r;
            DynamicObject srcBill = sources.get(row.getString("source")).get(Json.toValue(row.get("sourceId"), null));
            Object srcRow = row.containsKey("sourceRow") ? srcBill.getDynamicObjectCollection(row.containsKey("sourceEntry")
                    ? row.getString("sourceEntry") : "entry").get(row.getIntValue("sourceRow")).getPkValue() : null;
            if (linked.add(Arrays.asList(row.getString("source"), srcBill.getPkValue(), srcRow))) {
                Store.saveLink(row.getString("source"), srcBill.getPkValue(), srcRow, target, bill.getPkValue());
            }
        }
    }

    /**
     * Runs a data check: a class with "method" is called with each stored bill of "entity"; otherwise the check's
     * execute() queries its own bills (for the organisations "orgIds", if given). Returns bill number -> result.
     */
    private static Object runCheck(JSONObject spec) {
        Object check = newInstance(spec.getString("class"));
        try {
            if (spec.containsKey("method")) {
                JSONObject results = new JSONObject(true);
                for (DynamicObject bill : Store.find(spec.getString("entity"), null)) {
                    results.put(bill.getString("billno"), check.getClass().getMethod(spec.getString("method"), DynamicObject.class).invoke(check, bill));
                }
                return results;
            }
            if (spec.containsKey("orgIds")) {
                check.getClass().getMethod("setOrgIds", java.util.Collection.class).invoke(check, spec.getJSONArray("orgIds").toJavaList(Long.class));
            }
            return check.getClass().getMethod("execute").invoke(check);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof KDException) {
                throw (KDException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot run check " + spec, e);
        }
    }

    /**
     * The platform's import: each bill's field map (entries as lists of maps, base data as {number: ...}) goes through
     * the import plug-ins with the options, then onto a new bill of the form between the form plug-ins' import events;
     * the bill is saved, or its log tells why not.
     */
    private static void runImport(JSONObject spec, JSONObject result) {
        String formId = spec.getString("formId");
        JSONObject option = spec.containsKey("option") ? spec.getJSONObject("option") : new JSONObject();
        List<IImportPlugin> importPlugins = new ArrayList<>();
        List<String> formPlugins = new ArrayList<>();
        for (Object className : spec.getJSONArray("plugins")) {
            Object plugin = newInstance(className.toString());
            if (plugin instanceof IImportPlugin) {
                importPlugins.add((IImportPlugin) plugin);
            } else {
                formPlugins.add(className.toString());
            }
        }
        JSONArray imported = new JSONArray();
        for (Object source : spec.getJSONArray("bills")) {
            JSONObject data = JSON.parseObject(((JSONObject) source).toJSONString(), Feature.OrderedField);
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            JSONObject outcome = new JSONObject(true);
            try {
                // an override import updates the stored bill its billno names (the platform hands its id as _pkid_)
                String type = option.getString("importtype");
                DynamicObject stored = type == null || !type.startsWith("override") ? null
                    : Store.find(formId, new QFilter("billno", "=", data.get("billno")).toArray()).stream().findFirst().orElse(null);
                if (stored != null) {
                    data.put("_pkid_", stored.getPkValue());
                } else if ("override".equals(type)) {
                    throw new KDBizException("“billno”: " + data.get("billno") + " not found");
                }
                boolean ok = true;
                for (IImportPlugin plugin : importPlugins) {
                    ok = ok && plugin.beforeImportData(data, option, logs);
                }
                if (ok) {
                    DynamicObject bill = stored != null ? Json.copy(stored) : withDefaults(formId, new DynamicObject(Store.type(formId)));
                    FormView view = new FormView(formId, new FormShowParameter(), null, bill);
                    for (String className : formPlugins) {
                        view.addPlugin((AbstractFormPlugin) newInstance(className));
                    }
                    // the platform imports with the model initializing: values set in the import events raise no propertyChanged
                    view.getModel().beginInit();
                    InitImportDataEventArgs init = new InitImportDataEventArgs(option);
                    view.getPlugins().forEach(p -> p.initImportData(init));
                    BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(data, option);
                    view.getPlugins().forEach(p -> p.beforeImportData(before));
                    fillImported(bill, data, logs);
                    if (logs.isEmpty()) {
                        ImportDataEventArgs after = new ImportDataEventArgs(data, option);
                        view.getPlugins().forEach(p -> p.afterImportData(after));
                        if (bill.getString("billstatus").isEmpty()) {
                            bill.set("billstatus", "A");
                        }
                        Operations.number(bill);
                        Store.save(bill);
                        outcome.put("bill", Json.toJson(bill));
                    }
                }
            } catch (RuntimeException e) { // the platform logs whatever one bill throws and imports the next
                logs.add(new ImportLogger.ImportLog(e.getMessage()));
            }
            outcome.put("success", outcome.containsKey("bill"));
            JSONArray log = new JSONArray();
            logs.forEach(l -> log.add(l.toString()));
            outcome.put("log", log);
            imported.add(outcome);
        }
        result.put("imported", imported);
    }

    /** A new bill holds its fields' metadata defaults, as the platform creates it (a form's new bill, an imported one). */
    private static DynamicObject withDefaults(String formId, DynamicObject bill) {
        Object fields = Metadata.of(formId).get("fields");
        if (fields instanceof JSONObject) {
            for (String field : ((JSONObject) fields).keySet()) {
                JSONObject spec = ((JSONObject) fields).getJSONObject(field);
                if (spec.containsKey("defaultValue") && !bill.getValues().containsKey(field)) {
                    bill.set(field, bill.get(field));
                } else if (spec.containsKey("defaultRef") && !bill.getValues().containsKey(field)) {
                    // a base-data default: the user's current organisation where the user may add the entity there
                    // (permission item 新增), or the stored object of that number (a bill type)
                    Object ref = spec.get("defaultRef");
                    RequestContext ctx = RequestContext.get();
                    if ("currentorg".equals(ref) && kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(
                            ctx.getCurrUserId(), ctx.getOrgId(), null, formId, "47156aff000000ac") == 0) {
                        continue;
                    }
                    Store.find(spec.getString("entity"), new QFilter[]{"currentorg".equals(ref) ? new QFilter("id", "=", ctx.getOrgId())
                        : new QFilter("number", "=", ref)}).stream().findFirst().ifPresent(obj -> bill.set(field, obj));
                }
            }
        }
        return bill;
    }

    /** The parameter a bill form opens with: base data's a base-data form's. */
    static BillShowParameter billShowParameter(String formId) {
        return Metadata.isBase(formId) ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
    }

    /** The copies the copy operation showed bill forms on: the source bill without its id, entry-row ids, number, creator, modifier, auditor and their dates, status A (the form's custom parameter iscopy true). */
    private static final Map<kd.bos.form.FormShowParameter, DynamicObject> copies = new java.util.WeakHashMap<>();

    static void putCopy(kd.bos.form.FormShowParameter parameter, DynamicObject source) {
        DynamicObject copy = Json.copy(source);
        withoutIds(copy);
        copy.getValues().keySet().removeAll(java.util.Arrays.asList("billno", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));
        copy.set("billstatus", "A");
        parameter.setCustomParam("iscopy", true);
        copies.put(parameter, copy);
    }

    private static void withoutIds(DynamicObject obj) {
        obj.getValues().remove("id");
        for (Object rows : obj.getValues().values()) {
            if (rows instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) rows).forEach(Host::withoutIds);
            }
        }
    }

    /** A new bill whose main org changed is created anew holding that org (a new bill after submitandnew: none given): afterCreateNewData (model initializing), then bound again. */
    static void reloadNewData(FormView view, String orgField, Object org) {
        DynamicObject bill = newData(view.getEntityId(), new DynamicObject(Store.type(view.getEntityId())));
        if (orgField != null) {
            bill.set(orgField, org);
        }
        ((FormModel) view.getModel()).setDataEntity(bill);
        EventObject e = new EventObject(view);
        loadOrCreateData(view, false, false, e);
        bindData(view, e);
    }

    /** A new form's data holds its fields' metadata defaults and its entries' default rows ("defaultRows"). */
    private static DynamicObject newData(String formId, DynamicObject bill) {
        withDefaults(formId, bill);
        JSONObject entries = Metadata.of(formId).getJSONObject("entries");
        for (String entry : entries == null ? new java.util.HashSet<String>() : entries.keySet()) {
            int rows = entries.getJSONObject(entry).getIntValue("defaultRows");
            for (int row = rows == 0 ? 0 : bill.getDynamicObjectCollection(entry).size(); row < rows; row++) {
                bill.getDynamicObjectCollection(entry).addNew().set("seq", row + 1);
            }
        }
        return bill;
    }

    /** Puts imported values on the bill: base data found by number (or name; bd_operator's operatornumber, operatorname) in the entity its field refers to. */
    @SuppressWarnings("unchecked")
    private static void fillImported(DynamicObject obj, Map<String, Object> data, List<ImportLogger.ImportLog> logs) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object value = field.getValue();
            if ("_pkid_".equals(field.getKey()) || "id".equals(field.getKey())) {
                continue; // the keys of an override import: the bill and its entry rows are the stored ones of these ids
            } else if (value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                List<DynamicObject> stored = new ArrayList<>(rows);
                rows.clear(); // an imported entry holds the imported rows: a row with the id of a stored row updates it
                for (Object row : (List<Object>) value) {
                    Object id = ((Map<String, Object>) row).get("id");
                    DynamicObject old = stored.stream().filter(r -> id != null && id.toString().equals(String.valueOf(r.getPkValue()))).findFirst().orElse(null);
                    fillImported(old != null && rows.add(old) ? old : rows.addNew(), (Map<String, Object>) row, logs);
                    rows.get(rows.size() - 1).set("seq", rows.size()); // the rows are numbered as imported, as the platform saves them
                }
            } else if (value instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) value;
                Object property = obj.getDataEntityType().getProperty(field.getKey());
                String entity = property instanceof BasedataProp ? Json.baseEntity(property, obj, data) : null;
                String key = ref.keySet().stream().filter(k -> ref.get(k) != null).min(java.util.Comparator.comparing(k -> !k.endsWith("number"))).orElse("name");
                List<DynamicObject> found = entity == null ? new ArrayList<>()
                    : Store.find(entity, new QFilter(key, "=", ref.get(key)).toArray());
                if (found.isEmpty()) {
                    logs.add(new ImportLogger.ImportLog("“" + field.getKey() + "”: " + ref.get(key) + " not found"));
                } else {
                    obj.set(field.getKey(), found.get(0));
                }
            } else {
                boolean decimal = obj.getDataEntityType().getProperty(field.getKey()) instanceof DecimalProp;
                obj.set(field.getKey(), decimal && value != null ? new BigDecimal(value.toString()) : Json.toValue(value, obj.get(field.getKey())));
            }
        }
    }

    /**
     * Further steps: {"rowClick": entry, "row": i} clicks an entry row; {"closed": actionId, "returnData": v} (or
     * "selected": [{id, number, name}] rows of a list) closes the form the view showed for the action.
     */
    private static boolean applyMoreStep(FormView view, JSONObject step) {
        if (step.containsKey("rowClick")) {
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("rowClick"))).clickRow(step.getIntValue("row"));
        } else if (step.containsKey("closed")) {
            FormShowParameter shown = view.takeShown(step.getString("closed"));
            Object data = returnData(step.get("returnData"));
            if (step.containsKey("selected")) {
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (Object o : step.getJSONArray("selected")) {
                    JSONObject json = (JSONObject) o;
                    Object id = Json.toValue(json.get("id"), null);
                    ListSelectedRow row = shown instanceof ListShowParameter
                        ? ListView.chosenRow(((ListShowParameter) shown).getBillFormId(), id) : new ListSelectedRow(id);
                    if (json.containsKey("number") || json.containsKey("name")) { // as given, else the picked object's
                        row.setNumber(json.getString("number"));
                        row.setName(json.getString("name"));
                    }
                    rows.add(row);
                }
                data = rows;
            }
            view.closeForm(shown, data);
        } else if (step.containsKey("child")) {
            openChild(view, step.getJSONObject("child"));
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
            for (Long orgId : orgIds) { // an org it is already assigned to keeps its one row
                if (useOrgs.stream().noneMatch(u -> QFilter.compare(u.get("fbasedataid"), orgId) == 0)) {
                    useOrgs.addNew().set("fbasedataid", Store.get("bos_org", orgId));
                }
            }
            Store.save(obj);
        }
        return errors;
    }

    /** What a closed form returns: its yyyy-MM-dd texts as dates, as the form would return them. */
    private static Object returnData(Object data) {
        if (!(data instanceof JSONObject)) {
            return data;
        }
        JSONObject values = new JSONObject(true);
        ((JSONObject) data).forEach((k, v) -> values.put(k, v instanceof String ? Json.toValue(v, null) : v));
        return values;
    }

    /** A map parameter as its caller builds it: whole-number keys are ids (Long). */
    private static Map<Object, Object> mapParam(JSONObject json) {
        Map<Object, Object> map = new LinkedHashMap<>();
        json.forEach((k, v) -> map.put(k.matches("\\d+") ? (Object) Long.valueOf(k) : k, Json.toValue(v, null)));
        return map;
    }

    /** A form's plug-ins first get its entity type (getEntityType), as the platform opens a form. */
    private static void getEntityType(FormView view) {
        if (view.getModel().getDataEntityType() instanceof kd.bos.entity.MainEntityType) {
            kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
                new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(view.getModel().getDataEntityType());
            view.getPlugins().forEach(p -> p.getEntityType(typeArgs));
        }
    }

    /** The form's data is bound: beforeBindData, each entry's rows (entryGridBindData), afterBindData. */
    private static void bindData(FormView view, EventObject e) {
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.bindEntryGrids(null);
        view.getPlugins().forEach(p -> p.afterBindData(e));
    }

    /** A stored bill's data is loaded (afterLoadData); a new one's (a copy's: afterCopyData) is created with the model initializing, so values set then raise no propertyChanged. */
    private static void loadOrCreateData(FormView view, boolean stored, boolean copied, EventObject e) {
        if (stored) {
            view.getPlugins().forEach(p -> p.afterLoadData(e));
        } else {
            view.getModel().beginInit();
            view.getPlugins().forEach(p -> { if (copied) p.afterCopyData(e); else p.afterCreateNewData(e); });
            view.getModel().endInit();
        }
    }

    /**
     * {"child": {"plugins": [...], "steps": [...]}} opens the form the view showed last as its child, with the given
     * plug-ins, and applies the child's steps. When the child has closed, what it returned goes to the closedCallBack
     * of the parent's plug-in that its CloseCallBack names.
     */
    private static void openChild(FormView parentView, JSONObject spec) {
        FormShowParameter parameter = parentView.getLastShown();
        // a bill form shown with a pkId opens that stored bill (afterLoadData), one shown by copy its copy (afterCopyData), else a new one with its defaults (afterCreateNewData)
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pkId == null ? null : Store.get(parameter.getFormId(), pkId), copy = copies.get(parameter);
        if (parameter instanceof BillShowParameter) { // opened for the user, as a form the host opens
            ((BillShowParameter) parameter).setInitialized(true);
        }
        FormView child = new FormView(parameter.getFormId(), parameter, parentView,
            stored != null ? Json.copy(stored) : copy != null ? Json.copy(copy) : newData(parameter.getFormId(), new DynamicObject(Store.type(parameter.getFormId()))));
        for (Object className : spec.getJSONArray("plugins")) {
            child.addPlugin((AbstractFormPlugin) newInstance(className.toString()));
        }
        EventObject e = new EventObject(child);
        getEntityType(child);
        child.getPlugins().forEach(p -> p.registerListener(e));
        loadOrCreateData(child, stored != null, copy != null, e);
        child.getModel().setDataChanged(false); // as a form opened on its own: the data is unchanged once loaded or created
        bindData(child, e);
        child.runPostBacks();
        JSONObject record = new JSONObject(true);
        parentView.getChildren().add(record);
        List<String> refusals = new ArrayList<>(); // as in the parent form, a refusal ends only its own request
        try {
            if (spec.getJSONArray("steps") != null) {
                for (Object step : spec.getJSONArray("steps")) {
                    try {
                        applyStep(child, (JSONObject) step);
                    } catch (KDException ex) {
                        refusals.add(ex.getMessage());
                    }
                }
            }
        } finally {
            record.put("formId", parameter.getFormId());
            record.put("bill", Json.toJson(child.getModel().getDataEntity()));
            record.put("view", child.recorded());
            if (!refusals.isEmpty()) {
                record.put("error", String.join("\n", refusals));
            }
        }
        if (child.isClosed() && parameter.getCloseCallBack() != null) {
            parentView.closeForm(parentView.takeShown(parameter.getCloseCallBack().getActionId()), child.getReturnData());
        }
    }
}
