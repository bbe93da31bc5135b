// Stand-in for the platform's kd.bos.metadata.entity.commonfield.TextField.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
