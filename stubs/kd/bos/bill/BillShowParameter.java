// Stand-in for the platform's kd.bos.bill.BillShowParameter: a bill form to open, with its bill (its status is the FormShowParameter's).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private boolean initialized;

    /** True once the form has been opened for the user (not while a bill is only being built). */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
