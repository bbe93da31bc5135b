// Stand-in for the platform's kd.bos.mvc.bill.BillView: the view of an open bill form.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;

public class BillView extends FormView {
    public BillView(String entityId, BillShowParameter showParameter, IFormView parentView, DynamicObject dataEntity) {
        super(entityId, showParameter, parentView, dataEntity);
    }

    @Override
    public BillShowParameter getFormShowParameter() {
        return (BillShowParameter) super.getFormShowParameter();
    }
}
