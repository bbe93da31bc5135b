// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry; its selected row is the row the user works on.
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

    public int[] getSelectRows() {
        return new int[] {getView().getModel().getEntryCurrentRowIndex(getKey())};
    }
}
