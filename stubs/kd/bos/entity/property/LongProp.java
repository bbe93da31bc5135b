// Stand-in for the platform's kd.bos.entity.property.LongProp: a whole-number or id field; empty is 0.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name) {
        super(name, Object.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
