// Stand-in for the platform's kd.bos.form.control.events.EntryGridSetRowDataEvent: the values pasted into an
// entry grid, field -> (row, value); a listener may take pairs out before they reach the rows.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public class EntryGridSetRowDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Tuple<Integer, Object>>> values;

    public EntryGridSetRowDataEvent(Object source, Map<String, List<Tuple<Integer, Object>>> values) {
        super(source);
        this.values = values;
    }

    public Map<String, List<Tuple<Integer, Object>>> getValues() {
        return values;
    }
}
