// Stand-in for the platform's kd.bos.form.control.Button: a click raises click on the listeners registered on it.
package kd.bos.form.control;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    public void click() {
        EventObject event = new EventObject(this);
        for (ClickListener listener : getClickListeners()) {
            listener.click(event);
        }
    }
}
