// Part of the stand-in host: the bill status that the platform's standard operations leave.
package kd.bos.host;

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

    /** The operation object the platform makes for a key: save, push and entry deletion have their own kinds. */
    static kd.bos.form.operate.AbstractOperate operate(String operateKey) {
        switch (operateKey) {
            case "save":
                return new kd.bos.entity.operate.Save(operateKey);
            case "push":
                return new kd.bos.form.operate.botp.Push(operateKey);
            case "pushandsave":
                return new kd.bos.entity.operate.PushAndSave(operateKey);
            default:
                return operateKey.startsWith("delete") && operateKey.endsWith("entry")
                    ? new kd.bos.form.operate.formop.DeleteEntry(operateKey) : new kd.bos.form.operate.AbstractOperate(operateKey);
        }
    }
}
