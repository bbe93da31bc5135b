// Stand-in for the platform's kd.bos.filter.FilterColumn: a field of a list's filter panel and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    public void setDefaultValues(Object... values) {
        defaultValues.clear();
        defaultValues.addAll(Arrays.asList(values));
    }

    private final kd.bos.dataentity.entity.LocaleString caption = new kd.bos.dataentity.entity.LocaleString(null);

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }
}
