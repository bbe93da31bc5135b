// Stand-in for the platform's kd.bos.entity.datamodel.AbstractFormDataModel: a form's data model with batch row creation.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row per row of values, without raising change events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] created = new int[values.getRows().size()];
        beginInit();
        try {
            for (int i = 0; i < created.length; i++) {
                created[i] = createNewEntryRow(entryKey);
                Object[] row = values.getRows().get(i);
                for (int f = 0; f < values.getFields().length; f++) {
                    setValue(values.getFields()[f], row[f], created[i]);
                }
            }
        } finally {
            endInit();
        }
        return created;
    }
}
