// Part of the stand-in host: the bill status that the platform's standard operations leave.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

final class Operations {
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
    static String[] statusChange(String operateKey, String entity) {
        boolean base = "base".equals(Metadata.of(entity).getString("kind"));
        if (base && ("enable".equals(operateKey) || "disable".equals(operateKey))) {
            return new String[] {"enable", "enable".equals(operateKey) ? "1" : "0"};
        }
        String status = statusAfter(operateKey);
        return status == null ? null : new String[] {base ? "status" : "billstatus", status};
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
