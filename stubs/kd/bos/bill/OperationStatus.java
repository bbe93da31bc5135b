// Stand-in for the platform's kd.bos.bill.OperationStatus: how a bill form is opened.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
