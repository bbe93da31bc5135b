package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 客户化管控：按管控编码（如 SZJK-PRE-0017）执行登记的管控服务；编码未登记管控服务时返回默认结果
 */
public class ExecCtrlHelper {

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    /** 登记管控编码的管控服务 */
    public static void register(String ctrlCode, Function<Object[], Object> service) {
        SERVICES.put(ctrlCode, service);
    }

    public static Object execCustomizeCtrlService(String ctrlCode, Object defaultResult, Object... params) {
        Function<Object[], Object> service = SERVICES.get(ctrlCode);
        return service == null ? defaultResult : service.apply(params);
    }
}
