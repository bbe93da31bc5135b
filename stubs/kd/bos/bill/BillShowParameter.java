// Stand-in for the platform's kd.bos.bill.BillShowParameter: a bill form to open.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private boolean initialized;

    /** True once the form has been opened for the user (not while a bill is only being built, as in an import). */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
