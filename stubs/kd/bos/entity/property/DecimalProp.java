// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a number field; empty is zero.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, Object.class);
    }

    private java.math.BigDecimal defValue = java.math.BigDecimal.ZERO;

    @Override
    public Object getDefaultValue() {
        return defValue;
    }

    /** The field's default value in the form's metadata ("defValue"). */
    public void setDefValue(Object defValue) {
        this.defValue = new java.math.BigDecimal(defValue.toString());
    }
}
