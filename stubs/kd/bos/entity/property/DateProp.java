// Stand-in for the platform's kd.bos.entity.property.DateProp: a date field; a metadata default "today" gives a new
// bill today's date.
package kd.bos.entity.property;

import java.util.Calendar;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(String name) {
        super(name, java.util.Date.class);
    }

    @Override
    public Object getDefaultValue() {
        if (!"today".equals(super.getDefaultValue())) {
            return super.getDefaultValue();
        }
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
