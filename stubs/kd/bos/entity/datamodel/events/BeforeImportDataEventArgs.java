// Stand-in for the platform's kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: one bill's imported data,
// before it is put into the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private Map<String, Object> option = new java.util.HashMap<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        this(source, sourceData);
        this.option = option;
    }

    /** The import's options (importtype). */
    public Map<String, Object> getOption() {
        return option;
    }
}
