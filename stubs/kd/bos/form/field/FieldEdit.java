// Stand-in for the platform's kd.bos.form.field.FieldEdit: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        record("mustInput", mustInput);
    }

    /** The field's property in the form's entity (or an entry's row type). */
    public IDataEntityProperty getProperty() {
        DynamicObjectType type = getView().getModel().getDataEntity().getDataEntityType();
        IDataEntityProperty property = type.getProperty(getKey());
        for (DynamicObjectType entryType : type.getEntryTypes().values()) {
            property = property != null ? property : entryType.getProperty(getKey());
        }
        return property != null ? property : new DynamicProperty(getKey(), Object.class);
    }

    public void setCaption(LocaleString caption) {
        record("caption", caption.getLocaleValue());
    }
}
