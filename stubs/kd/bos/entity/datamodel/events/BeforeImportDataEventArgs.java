// Stand-in for the platform's kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: an imported row before it fills the bill.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private boolean cancel;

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

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
