// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a decimal field; an unset one reads as 0.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }

    @Override
    public Object getDefaultValue() {
        Object defaultValue = super.getDefaultValue();
        return defaultValue == null ? BigDecimal.ZERO : new BigDecimal(defaultValue.toString());
    }
}
