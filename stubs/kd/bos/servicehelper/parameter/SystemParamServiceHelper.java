// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters per
// organisation, from the scenario's "parameters" ({"<orgId>": {"ar_001": true}, "*": {...all orgs}}), typed as the
// parameter form's field (metadata/ar_parameter.json) holds them; a key they leave out has that field's default.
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
        // a given value as the parameter form's field holds it (a decimal as BigDecimal, a combo's value as text)
        Map<String, ?> fields = kd.bos.host.Store.type("ar_parameter").getProperties();
        values.replaceAll((key, v) -> fields.get(key) instanceof kd.bos.entity.property.ComboProp && v instanceof Number ? v.toString()
            : kd.bos.host.Json.typed(v, fields.get(key)));
        return values;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }
}
