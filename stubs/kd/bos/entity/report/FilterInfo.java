// Stand-in for the platform's kd.bos.entity.report.FilterInfo: the filter items a report opens with.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<String> items = new ArrayList<>();

    public void addFilterItem(String property, Object value, String compareType) {
        items.add(property + " " + compareType + " " + value);
    }

    public List<String> getItems() {
        return items;
    }
}
