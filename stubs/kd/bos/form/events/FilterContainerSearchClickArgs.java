// Stand-in for the platform's kd.bos.form.events.FilterContainerSearchClickArgs.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        this.event = event;
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }
}
