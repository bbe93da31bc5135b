// Part of the stand-in host: an entity's metadata, read from src/main/resources/metadata/<entity>.json where a job's
// code reads metadata. Format:
//   {"fields": {"org": {"prop": "BasedataProp", "entity": "bd_org"}, "amount": {}}   (or a list of plain field names),
//    "entries": {"entry": {"fields": {...}}},
//    "controls": {"liquidationdate": "DateEdit"}}
// "prop" names a class of kd.bos.entity.property made with its (String name) constructor; other keys of a field
// are passed to its setters (entity -> setBaseEntityId). Controls name a class of kd.bos.form.field,
// kd.bos.form.control or kd.bos.form.container; a field they leave out gets its kind's editor (DateProp -> DateEdit, ...).
// Also: "kind": "base" (base data: a base-data form; stored without masterid, its own id; its status in "status") and "entryOperations": {"newentry": "entry"} (the entry an operation adds
// a row to), "copyEntryOperations": {"copyentryrow": "entry"} (the entry whose selected rows an operation copies),
// "deleteEntryOperations": {"deleteentry": "entry"} (the entry whose selected rows an operation deletes),
// "itemOperations": {"unsettle": "unsettle"} (the operation a toolbar item is bound to),
// "listEntry": "entry" (the entry whose rows the entity's lists and pickers show, one row each).
// "codeRule": "AR-" (the prefix of the entity's coding rule, which numbers a bill an operation stores without billno).
// "mainOrg": "org" (the main organisation: a new bill whose main org changes is created anew for it, as the platform reloads it).
// An entry's "defaultRows": n gives a new bill that many rows where its data has none. A base-data field's
// "defaultRef" gives a new bill the stored object of that number (a bill's standard bill type), or for "currentorg"
// the user's current organisation, where the user may add the entity there. "valueUpdates": {"taxrateid": {"e_taxrate":
// "taxrate"}} is the platform's value update: a base-data field set on the form carries its object's property into the field.
// "exchangeRate": {"on": [...], "date": "exratedate"} is the exchange-rate field: a change of a header field named in "on"
// looks up exchangerate (or the field "rate" names) and quotation (bd_exrate_tree of exratetable, currency to basecurrency,
// on the date, else bizdate).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

public final class Metadata {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.field.", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.cardentry."};

    private Metadata() {
    }

    /** Whether the entity is base data (metadata "kind": "base"). */
    public static boolean isBase(String entity) {
        return "base".equals(of(entity).getString("kind"));
    }

    /** The entity's metadata file, or an empty object when it has none. */
    public static JSONObject of(String entity) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Declares the fields and entries of the metadata file on the type. */
    public static void declare(DynamicObjectType type, JSONObject metadata) {
        Object fieldList = metadata.get("fields");
        if (fieldList instanceof JSONArray) {
            for (Object name : (JSONArray) fieldList) {
                type.addProperty(new DynamicProperty(name.toString(), Object.class));
            }
        }
        JSONObject fields = fieldList instanceof JSONObject ? (JSONObject) fieldList : null;
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                type.addProperty(property(field.getKey(), (JSONObject) field.getValue()));
            }
        }
        JSONObject entries = metadata.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                JSONObject spec = (JSONObject) entry.getValue();
                if (spec.containsKey("prop")) {
                    type.addProperty(property(entry.getKey(), spec));
                }
                declare(type.getEntryType(entry.getKey()), spec);
            }
        }
    }

    private static DynamicProperty property(String name, JSONObject spec) {
        String prop = spec.getString("prop");
        try {
            DynamicProperty property = prop == null ? new DynamicProperty(name, Object.class)
                : (DynamicProperty) Class.forName("kd.bos.entity.property." + prop).getConstructor(String.class).newInstance(name);
            for (Map.Entry<String, Object> attr : spec.entrySet()) {
                if ("prop".equals(attr.getKey()) || "fields".equals(attr.getKey())) {
                    continue;
                }
                String setter = "entity".equals(attr.getKey()) ? "setBaseEntityId"
                    : "set" + Character.toUpperCase(attr.getKey().charAt(0)) + attr.getKey().substring(1);
                for (Method m : property.getClass().getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                        m.invoke(property, attr.getValue());
                    }
                }
            }
            return property;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("bad metadata for field " + name, e);
        }
    }

    /** The control class the form's metadata names for a key, or null. */
    public static Control control(String formId, String key) {
        JSONObject controls = of(formId).getJSONObject("controls");
        String className = controls == null ? null : controls.getString(key);
        if (className == null) {
            return null;
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + className).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control class " + className);
    }
}
