// Stand-in for the platform's kd.bos.entity.plugin.IImportPlugin: an import plug-in; the platform's import hands it
// each bill as a map of its fields with the import options and collects the log.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }
}
