// Stand-in for the platform's kd.bos.entity.datamodel.events.ImportDataEventArgs: an imported bill's source data
// and the import options, after they were put on the model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;

    public ImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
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
