// Stand-in for the platform's kd.bos.form.events.HyperLinkClickEvent: a hyperlink cell clicked in an entry grid.
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
