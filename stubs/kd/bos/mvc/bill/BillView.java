// Stand-in for the platform's kd.bos.mvc.bill.BillView: the view of an open bill form (the host's FormView is one).
package kd.bos.mvc.bill;

import kd.bos.form.IFormView;

public abstract class BillView implements IFormView {
}
