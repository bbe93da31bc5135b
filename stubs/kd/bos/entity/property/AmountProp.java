// Stand-in for the platform's kd.bos.entity.property.AmountProp: an amount field; empty is zero.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp(String name) {
        super(name);
    }

}
