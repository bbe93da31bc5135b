// Stand-in for the platform's kd.bos.form.control.events.EntryGridBindDataListener: told when an entry grid shows its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
