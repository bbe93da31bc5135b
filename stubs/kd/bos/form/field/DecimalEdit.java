// Stand-in for the platform's kd.bos.form.field.DecimalEdit: a number field's editor; the scale set is recorded.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public void setScale(int scale) {
        record("scale", scale);
    }
}
