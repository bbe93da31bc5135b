// Stand-in for the platform's kd.bos.entity.datamodel.events.AfterAddRowEventArgs: rows of an entry were added.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;

    public AfterAddRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    private RowDataEntity[] rowDataEntities = new RowDataEntity[0];

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        this(entryProp);
        this.rowDataEntities = rowDataEntities;
    }

    /** The added rows with their indexes. */
    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
