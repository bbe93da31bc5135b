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

    /** The field this editor shows, from the form's entity (header or entry rows). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = getView().getModel().getDataEntity().getDataEntityType();
        if (type.getProperty(getKey()) != null) {
            return type.getProperty(getKey());
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType : type.getEntryTypes().values()) {
            if (rowType.getProperty(getKey()) != null) {
                return rowType.getProperty(getKey());
            }
        }
        return type.registerProperty(getKey(), null);
    }
}
