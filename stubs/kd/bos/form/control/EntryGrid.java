// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry; the rows the user selected (else the row
// the user works on), whose selection raises the row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return bindDataListeners;
    }

    /** The rows the user selected; without a selection, the row the user works on (none in an empty entry). */
    public int[] getSelectRows() {
        int current = getView().getModel().getEntryCurrentRowIndex(getKey());
        return selectRows != null ? selectRows : current < getView().getModel().getEntryRowCount(getKey()) ? new int[] {current} : new int[0];
    }

    private final List<kd.bos.form.control.events.EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();

    public void addSetRowDataListener(kd.bos.form.control.events.EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    public List<kd.bos.form.control.events.EntryGridSetRowDataListener> getSetRowDataListeners() {
        return setRowDataListeners;
    }

    private int[] selectRows;
    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user selects the rows (clicking the last): the row-click listeners are raised. */
    public void clickRows(int[] rows) {
        selectRows(rows);
        if (rows.length > 0) {
            ((kd.bos.host.FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
        }
        kd.bos.form.control.events.RowClickEvent event = new kd.bos.form.control.events.RowClickEvent(this, rows.length == 0 ? -1 : rows[rows.length - 1]);
        for (kd.bos.form.control.events.RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(event);
        }
    }

    /** Moves the focus to a cell. */
    public void clickCell(String fieldKey, int row) {
        record("focusCell", fieldKey + "#" + row);
    }

    /** The code selects a row: the grid focuses it; the client, once it has the response, clicks it (a request of its own). */
    public void selectRows(int row) {
        ((kd.bos.host.FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
        record("selectedRow", row);
        ((kd.bos.host.FormView) getView()).postBack(() -> clickRow(row));
    }

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    /** The user clicks a row: it becomes current (the selection: the clicked row alone), then the listeners hear of it. */
    public void clickRow(int row) {
        ((kd.bos.host.FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
        selectRows((int[]) null);
        for (kd.bos.form.control.events.RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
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

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<kd.bos.form.events.HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        bindDataListeners.clear();
        setRowDataListeners.clear();
        rowClickListeners.clear();
        hyperLinkListeners.clear();
    }
}
