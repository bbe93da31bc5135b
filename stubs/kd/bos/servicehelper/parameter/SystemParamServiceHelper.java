// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters per
// organisation, from the scenario's "parameters" ({"<orgId>": {"ar_001": true}, "*": {...all orgs}}); a key they leave
// out has the default of the parameter form's field (metadata/ar_parameter.json).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMETERS = new LinkedHashMap<>();

    /** Sets the parameters of one organisation ("*" for all). */
    public static void setParameters(String orgId, Map<String, Object> values) {
        PARAMETERS.put(orgId, new LinkedHashMap<>(values));
    }

    public static void clear() {
        PARAMETERS.clear();
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new LinkedHashMap<>();
        kd.bos.host.Store.type("ar_parameter").getProperties().forEach((key, field) -> values.put(key, field.getDefaultValue()));
        values.putAll(PARAMETERS.getOrDefault("*", new LinkedHashMap<>()));
        values.putAll(PARAMETERS.getOrDefault(String.valueOf(param.getOrgId()), new LinkedHashMap<>()));
        return values;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }
}
