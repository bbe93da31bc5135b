// Stand-in for the platform's kd.bos.entity.property.BooleanProp: a check box field; an unset one reads as false.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name) {
        super(name, Boolean.class);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
