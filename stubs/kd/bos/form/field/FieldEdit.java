// Stand-in for the platform's kd.bos.form.field.FieldEdit: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        record("mustInput", mustInput);
    }

    /** The field this editor shows, from the form's entity (header or entry). */
    public IDataEntityProperty getProperty() {
        return ((MainEntityType) getView().getModel().getDataEntity().getDataEntityType()).findProperty(getKey());
    }
}
