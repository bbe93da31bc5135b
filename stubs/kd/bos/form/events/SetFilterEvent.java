// Stand-in for the platform's kd.bos.form.events.SetFilterEvent: the filters a list plug-in adds before the list loads.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private List<QFilter> customQFilters = new ArrayList<>();

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
