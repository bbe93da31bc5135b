// Stand-in for the platform's kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: an imported bill's source
// data (field -> value, entries as lists of maps) and the import options, before they are put on the model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
