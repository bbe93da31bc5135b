// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry; the rows the user selected, which
// raise the row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user selects the rows (clicking the last): the row-click listeners are raised. */
    public void clickRows(int[] rows) {
        selectRows(rows);
        RowClickEvent event = new RowClickEvent(this, rows.length == 0 ? -1 : rows[rows.length - 1]);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(event);
        }
    }

    /** Moves the focus to a cell. */
    public void clickCell(String fieldKey, int row) {
        record("focusCell", fieldKey + "#" + row);
    }
}
