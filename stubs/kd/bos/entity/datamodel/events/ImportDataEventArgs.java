// Stand-in for the platform's kd.bos.entity.datamodel.events.ImportDataEventArgs: the imported bill's field map,
// after its values are on the bill.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private Map<String, Object> option;

    /** With the import's options (importtype: new, override, overridenew). */
    public ImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
        this(sourceData);
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
