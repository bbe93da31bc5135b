// Stand-in for the platform's kd.bos.entity.property.MuliLangTextProp: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name) {
        super(name, kd.bos.dataentity.entity.OrmLocaleValue.class);
    }

    /** An empty field holds an empty multi-language text, as the platform's does. */
    @Override
    public Object getDefaultValue() {
        return new kd.bos.dataentity.entity.OrmLocaleValue();
    }
}
