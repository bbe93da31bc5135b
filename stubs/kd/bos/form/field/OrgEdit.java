// Stand-in for the platform's kd.bos.form.field.OrgEdit: an organisation field's editor.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
