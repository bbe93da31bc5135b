// Stand-in for the platform's kd.bos.entity.property.IntegerProp: an integer field (empty is 0).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name) {
        super(name, Integer.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
