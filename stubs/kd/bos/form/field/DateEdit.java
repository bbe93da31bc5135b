// Stand-in for the platform's kd.bos.form.field.DateEdit: a date field's editor.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
        record("minDate", minDate);
    }

    public void setMaxDate(Date maxDate) {
        record("maxDate", maxDate);
    }
}
