// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a base-data field and the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp(String name) {
        super(name, DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType;

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
