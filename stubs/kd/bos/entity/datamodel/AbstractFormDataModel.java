// Stand-in for the platform's kd.bos.entity.datamodel.AbstractFormDataModel: a form's data model that can create
// many entry rows at once.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public void beginInit() {
    }

    public void endInit() {
    }

    /** Adds a row to the entry for each row of the setter. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
