// Stand-in for the platform's kd.bos.form.control.Button: a click raises click on the form's plug-ins.
package kd.bos.form.control;

import java.util.EventObject;

import kd.bos.host.FormView;

public class Button extends Control {
    public void click() {
        EventObject event = new EventObject(this);
        ((FormView) getView()).getPlugins().forEach(p -> p.click(event));
    }
}
