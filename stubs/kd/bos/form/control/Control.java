// Stand-in for the platform's kd.bos.form.control.Control: a control of a form; what plug-ins set on it is recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final Map<String, Object> state = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** What the plug-ins set on this control, by property. */
    public Map<String, Object> getState() {
        return state;
    }

    protected void record(String property, Object value) {
        state.put(property, value);
    }

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** A new request: the listeners go, the form's new plug-ins register theirs again. */
    public void clearListeners() {
        clickListeners.clear();
    }
}
