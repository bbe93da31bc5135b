// Stand-in for the platform's kd.bos.form.field.BasedataEdit: a base-data field; opening its list (F7) raises the
// listeners, and the filters they set are recorded.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the field's list. */
    public ListShowParameter openF7() {
        ListShowParameter parameter = new ListShowParameter();
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(parameter);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        record("f7Filters", parameter.getListFilterParameter().getQFilters().toString());
        return parameter;
    }
}
