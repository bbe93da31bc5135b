// Stand-in for the platform's kd.bos.extplugin.PluginProxy: calls the extensions registered for an extension point,
// else the program's own implementation. No extensions are registered here.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final String extPoint;

    private PluginProxy(T defaultPlugin, String extPoint) {
        this.defaultPlugin = defaultPlugin;
        this.extPoint = extPoint;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint) {
        return new PluginProxy<>(defaultPlugin, extPoint);
    }

    public String getExtPoint() {
        return extPoint;
    }

    /** Calls the registered extension in place of the default, else the default. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
