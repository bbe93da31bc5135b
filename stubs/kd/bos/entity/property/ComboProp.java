// Stand-in for the platform's kd.bos.entity.property.ComboProp: a drop-down field; empty is an empty text.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name) {
        super(name, Object.class);
    }

    @Override
    public Object getDefaultValue() {
        Object value = super.getDefaultValue();
        return value == null ? "" : value;
    }
}
