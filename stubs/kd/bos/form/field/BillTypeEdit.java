// Stand-in for the platform's kd.bos.form.field.BillTypeEdit: the bill-type field's editor.
package kd.bos.form.field;

public class BillTypeEdit extends BasedataEdit {
}
