// Stand-in for the platform's kd.bos.metadata.entity.commonfield.ComboField.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {
}
