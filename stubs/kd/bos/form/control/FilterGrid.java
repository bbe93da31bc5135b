// Stand-in for the platform's kd.bos.form.control.FilterGrid: a filter grid over an entity; its rows are a FilterCondition.
package kd.bos.form.control;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setEntityNumber(String entityNumber) {
        record("entityNumber", entityNumber);
    }

    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition == null ? new FilterCondition() : condition;
        record("filter", SerializationUtils.toJsonString(state.filterCondition.getFilterRow()));
    }

    /** What the user entered in the grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
