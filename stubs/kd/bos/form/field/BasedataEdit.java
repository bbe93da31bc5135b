// Stand-in for the platform's kd.bos.form.field.BasedataEdit: a base-data field's editor; its F7 picker raises beforeF7Select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        f7Listeners.clear();
    }

    /** The user opens the picker on a row: the listeners may filter or cancel it; the list is shown unless cancelled. */
    public void openF7(String baseEntityId, int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(baseEntityId);
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter, row);
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
        }
        if (!event.isCancel()) {
            getView().showForm(parameter);
        }
    }

    private kd.bos.orm.query.QFilter qFilter;

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The user clicks the field: its picker opens on the field's base-data entity, as an `f7` step does. */
    public void click() {
        ((kd.bos.host.FormView) getView()).openF7(getKey(), 0);
    }
}
