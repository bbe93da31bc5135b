// Stand-in for the platform's kd.bos.entity.datamodel.events.InitImportDataEventArgs: the import's options, raised
// before a bill is imported.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class InitImportDataEventArgs {
    private final Map<String, Object> option;

    public InitImportDataEventArgs(Map<String, Object> option) {
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
