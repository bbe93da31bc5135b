// Stand-in for the platform's kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: the imported bill's field
// map, before its values are put on the bill.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private Map<String, Object> option = new java.util.HashMap<>();

    public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
        this(sourceData);
        this.option = option;
    }

    /** The import's options (importtype). */
    public Map<String, Object> getOption() {
        return option;
    }
}
