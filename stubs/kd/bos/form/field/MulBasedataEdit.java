// Stand-in for the platform's kd.bos.form.field.MulBasedataEdit: a field holding several base-data objects.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
