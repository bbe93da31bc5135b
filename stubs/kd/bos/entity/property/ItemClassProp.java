// Stand-in for the platform's kd.bos.entity.property.ItemClassProp: a base-data field whose entity another field names.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp(String name) {
        super(name);
    }

    /** The field of the same object whose value is the entity of this field's base data (e.g. asstacttype). */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
