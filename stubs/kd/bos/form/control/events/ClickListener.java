// Stand-in for the platform's kd.bos.form.control.events.ClickListener: hears a button's click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
