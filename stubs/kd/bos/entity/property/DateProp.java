// Stand-in for the platform's kd.bos.entity.property.DateProp: a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(String name) {
        super(name, java.util.Date.class);
    }

    private boolean today;

    /** The field's default in the form's metadata: "today" gives a new bill today's date. */
    public void setDefValue(Object defValue) {
        today = "today".equals(defValue);
    }

    @Override
    public Object getDefaultValue() {
        if (!today) {
            return null;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DATE), 0, 0, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
