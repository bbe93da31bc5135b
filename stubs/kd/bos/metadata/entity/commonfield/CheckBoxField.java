// Stand-in for the platform's kd.bos.metadata.entity.commonfield.CheckBoxField.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
