// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a decimal field (empty is 0).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
