// Stand-in for the platform's kd.bos.metadata.entity.commonfield.IntegerField.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
}
