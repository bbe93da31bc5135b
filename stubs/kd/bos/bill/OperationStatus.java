// Stand-in for the platform's kd.bos.bill.OperationStatus: whether a form was opened to add, edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
