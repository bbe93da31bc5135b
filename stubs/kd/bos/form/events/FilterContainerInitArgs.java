// Stand-in for the platform's kd.bos.form.events.FilterContainerInitArgs: a list's filter panel is being built.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : event.getCommonFilterColumns()) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
