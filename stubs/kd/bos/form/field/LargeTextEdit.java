// Stand-in for the platform's kd.bos.form.field.LargeTextEdit: a large text whose full value is kept in "<key>_tag".
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
