// Part of the stand-in host: the bill status that the platform's standard operations leave.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Operations {
    private Operations() {
    }

    /** A (saved), B (submitted), C (audited); null for an operation that leaves the status alone. */
    static String statusAfter(String operateKey) {
        switch (operateKey) {
            case "save":
            case "unsubmit":
            case "unaudit":
                return "A";
            case "submit":
            case "submitandnew":
                return "B";
            case "audit":
                return "C";
            default:
                return null;
        }
    }

    /**
     * The field and value an operation leaves on an object of the entity, or null: base data keep their status in
     * "status" and are enabled or disabled in "enable" ("1"/"0"); bills keep their status in "billstatus".
     */
    private static String[] statusChange(String operateKey, String entity) {
        boolean base = Metadata.isBase(entity);
        if (base && ("enable".equals(operateKey) || "disable".equals(operateKey))) {
            return new String[] {"enable", "enable".equals(operateKey) ? "1" : "0"};
        }
        String status = statusAfter(operateKey);
        return status == null ? null : new String[] {base ? "status" : "billstatus", status};
    }

    /**
     * Leaves on the object the status its operation gives (statusChange); a save keeps a status the object already has.
     * Whether the operation moves a status.
     */
    public static boolean setStatus(DynamicObject obj, String operateKey) {
        String[] change = statusChange(operateKey, obj.getDataEntityType().getName());
        if (change == null) {
            return false;
        }
        obj.set(change[0], "save".equals(operateKey) && !obj.getString(change[0]).isEmpty() ? obj.get(change[0]) : change[1]);
        number(obj);
        return true;
    }

    /**
     * The platform's coding rule: a bill stored by an operation without a billno gets the next number of its entity's
     * rule (metadata "codeRule": its prefix, then six digits) that no stored bill of the entity holds.
     */
    public static void number(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        String prefix = Metadata.of(entity).getString("codeRule");
        if (prefix == null || !bill.getString("billno").isEmpty()) {
            return;
        }
        int serial = 1;
        while (!Store.find(entity, new QFilter("billno", "=", String.format("%s%06d", prefix, serial)).toArray()).isEmpty()) {
            serial++;
        }
        bill.set("billno", String.format("%s%06d", prefix, serial));
    }

    /**
     * The operation the platform runs for a key: save, submit, submitandnew and push have their own classes, and so
     * do the keys that the entity's metadata lists under "deleteEntryOperations" (key → entry).
     */
    static kd.bos.form.operate.AbstractOperate create(String operateKey, String entity) {
        JSONObject deleteEntryOperations = Metadata.of(entity).getJSONObject("deleteEntryOperations");
        if (deleteEntryOperations != null && deleteEntryOperations.containsKey(operateKey)) {
            return new kd.bos.form.operate.formop.DeleteEntry(operateKey);
        }
        switch (operateKey) {
            case "push":
                return new kd.bos.form.operate.botp.Push(operateKey);
            case "save":
                return new kd.bos.entity.operate.Save();
            case "submit":
                return new kd.bos.entity.operate.Submit();
            case "submitandnew":
                return new kd.bos.entity.operate.SubmitAndNew();
            default:
                return new kd.bos.form.operate.AbstractOperate(operateKey);
        }
    }
}
