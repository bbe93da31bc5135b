// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: a field holding several objects of another
// entity, as rows whose "fbasedataid" is the object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public MulBasedataProp(String name) {
        super(name);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        if (getParent() != null) {
            getDynamicCollectionItemPropertyType();
        }
    }

    @Override
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        DynamicObjectType rowType = super.getDynamicCollectionItemPropertyType();
        if (!(rowType.getProperty("fbasedataid") instanceof BasedataProp)) {
            BasedataProp prop = new BasedataProp("fbasedataid");
            prop.setBaseEntityId(baseEntityId);
            rowType.addProperty(prop);
        }
        return rowType;
    }
}
