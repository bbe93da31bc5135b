// Part of the stand-in host: an import (引入) of bills. Each row of "rows" is one bill's imported data: the host opens a
// new bill form with the plug-ins, raises initImportData and beforeImportData with the data (and "option"), fills
// the bill from what is left of it, raises afterImportData and saves the bill. A row a plug-in refuses is logged.
// Base data is given as {"number": ...} (or "id", "name") for a field the entity's metadata declares as base data,
// or with "_entity" for any field.
package kd.bos.host;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;

final class Import {
    private Import() {
    }

    static void run(JSONObject spec, JSONObject result) {
        String formId = spec.getString("formId");
        Map<String, Object> option = spec.getJSONObject("option") == null ? new JSONObject() : spec.getJSONObject("option");
        JSONArray log = new JSONArray();
        result.put("log", log);
        JSONArray rows = spec.getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject entry = new JSONObject(true);
            entry.put("row", i + 1);
            log.add(entry);
            Map<String, Object> sourceData = JSON.parseObject(rows.getJSONObject(i).toJSONString());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(formId);
            parameter.setInitialized(false);
            FormView portal = new FormView("bos_portal", new FormShowParameter(), null, new DynamicObject(Store.type("bos_portal")));
            BillView view = new BillView(formId, parameter, portal, new DynamicObject(Store.type(formId)));
            for (Object className : spec.getJSONArray("plugins")) {
                try {
                    view.addPlugin((AbstractFormPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot create plug-in " + className, e);
                }
            }
            EventObject e = new EventObject(view);
            try {
                view.getPlugins().forEach(p -> p.registerListener(e));
                view.getPlugins().forEach(p -> p.afterCreateNewData(e));
                view.getPlugins().forEach(p -> p.initImportData(new InitImportDataEventArgs(option)));
                BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceData, option);
                view.getPlugins().forEach(p -> p.beforeImportData(before));
                if (before.isCancel()) {
                    entry.put("result", "cancelled");
                    continue;
                }
                fill(view.getModel().getDataEntity(), sourceData);
                view.getPlugins().forEach(p -> p.afterImportData(new ImportDataEventArgs(sourceData)));
                DynamicObject bill = view.getModel().getDataEntity();
                if (bill.getString("billstatus").isEmpty()) {
                    bill.set("billstatus", "A");
                }
                Store.save(bill);
                entry.put("result", "saved");
                entry.put("billno", bill.get("billno"));
            } catch (KDException ex) {
                entry.put("error", ex.getMessage());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            if (field.getValue() instanceof List) {
                for (Object row : (List<Object>) field.getValue()) {
                    fill(obj.getDynamicObjectCollection(field.getKey()).addNew(), (Map<String, Object>) row);
                }
            } else if (field.getValue() instanceof Map) {
                obj.set(field.getKey(), baseData(obj.getDataEntityType(), field.getKey(), (Map<String, Object>) field.getValue()));
            } else {
                obj.set(field.getKey(), Json.toValue(field.getValue(), null));
            }
        }
    }

    /** The stored base data that the imported id, number or name names; null when none is stored. */
    private static DynamicObject baseData(DynamicObjectType type, String key, Map<String, Object> ref) {
        IDataEntityProperty property = type.getProperty(key);
        String entity = ref.containsKey("_entity") ? ref.get("_entity").toString()
            : property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
        if (entity == null) {
            throw new IllegalArgumentException("no base-data entity for imported field " + key);
        }
        for (String by : new String[] {"id", "number", "name"}) {
            if (ref.containsKey(by)) {
                List<DynamicObject> found = Store.find(entity, new QFilter[] {new QFilter(by, "=", Json.toValue(ref.get(by), null))});
                return found.isEmpty() ? null : found.get(0);
            }
        }
        return null;
    }
}
