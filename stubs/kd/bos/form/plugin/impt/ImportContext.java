// Stand-in for the platform's kd.bos.form.plugin.impt.ImportContext: the running import and its options.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final Map<String, Object> option;

    public ImportContext(Map<String, Object> option) {
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
