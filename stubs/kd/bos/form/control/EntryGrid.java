// Stand-in for the platform's kd.bos.form.control.EntryGrid: an entry's grid; selecting or clicking a row makes it current.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.FormModel;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void selectRows(int row) {
        ((FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
        record("selectedRow", row);
    }

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks a row: it becomes current, then the listeners hear of it. */
    public void clickRow(int row) {
        ((FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The grid's state: its focused row. */
    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
