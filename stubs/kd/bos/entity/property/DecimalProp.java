// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a number field; empty is zero.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, Object.class);
    }

    @Override
    public Object getDefaultValue() {
        Object value = super.getDefaultValue();
        return value == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(value.toString());
    }
}
