// Stand-in for the platform's kd.bos.entity.filter.FilterField: a field a filter can use, with its caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final IDataEntityProperty fieldProp;
    private final String fullFieldName;

    public FilterField(IDataEntityProperty fieldProp, String fullFieldName) {
        this.fieldProp = fieldProp;
        this.fullFieldName = fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public LocaleString getCaption() {
        LocaleString name = fieldProp.getDisplayName();
        return name != null ? name : new LocaleString(fieldProp.getName());
    }

    public String getFieldName() {
        return fieldProp.getName();
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
