// Stand-in for the platform's kd.bos.form.events.BeforeClosedEvent.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    private boolean skipNoField;

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }
}
