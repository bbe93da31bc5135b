// Stand-in for the platform's kd.bos.form.control.events.EntryGridSetRowDataListener: hears values pasted into rows.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    void entryGridSetRowData(EntryGridSetRowDataEvent e);
}
