/*
 * Dispatches customization checks by control code through a static registry. register stores one
 * function per code. execCustomizeCtrlService runs that function with the caller's parameters, or
 * returns the caller's default when the code has none. The class's static block registers the
 * duplicate-bill check under SZJK-PRE-0071. That check reads the fields to compare from the system
 * property of the same name, and getSameBillMessage turns the bill numbers it finds into a user
 * message.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户化管控：按管控编码（如 SZJK-PRE-0017）执行登记的管控服务；编码未登记管控服务时返回默认结果
 */
public class ExecCtrlHelper {

    /**
     * A ConcurrentHashMap, so registrations and lookups may come from several threads. Registering
     * a code again replaces its earlier function.
     */
    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    /** 登记管控编码的管控服务 */
    public static void register(String ctrlCode, Function<Object[], Object> service) {
        SERVICES.put(ctrlCode, service);
    }

    public static Object execCustomizeCtrlService(String ctrlCode, Object defaultResult, Object... params) {
        Function<Object[], Object> service = SERVICES.get(ctrlCode);
        // The default comes back unchanged when nothing is registered; otherwise the service's own
        // result is returned, which may be null.
        return service == null ? defaultResult : service.apply(params);
    }

    static {
        // Runs once when the class loads, so the check is in place before the first execute call.
        register("SZJK-PRE-0071", ExecCtrlHelper::sameBills);
    }

    /** 重复单据提示：与哪些单据信息相同 */
    public static String getSameBillMessage(List<String> billNos, String billName) {
        return String.format(ResManager.loadKDString("与%1$s %2$s 的关键信息相同。", "ExecCtrlHelper_0", "fi-arapcommon"),
                billName, String.join("、", billNos));
    }

    /**
     * 重复单据检查（SZJK-PRE-0071）：配置值列出比对的字段（逗号分隔），找出同一实体中这些字段都与本单相同的其他单据，
     * 返回 本单主键 → 重复单据编号；未配置或无重复时为 null
     */
    private static Object sameBills(Object[] params) {
        // The property holds a comma list such as "asstact, amount"; spaces are removed before
        // splitting for the contains check and the comparison.
        String fields = System.getProperty("SZJK-PRE-0071");
        // Null tells the caller there are no duplicates: no configured fields, no parameters, or a
        // first parameter that is not a bill.
        if (fields == null || fields.trim().isEmpty() || params.length == 0 || !(params[0] instanceof DynamicObject)) {
            return null;
        }
        DynamicObject bill = (DynamicObject) params[0];
        List<String> billNos = new ArrayList<>();
        // billno is appended when it is not among the listed fields, so getString("billno") has a
        // value. "asstact, amount" becomes "asstact, amount,billno".
        String selector = Arrays.asList(fields.replace(" ", "").split(",")).contains("billno") ? fields : fields + ",billno";
        // The null filter loads every bill of the same entity with just the selected fields.
        for (DynamicObject other : BusinessDataServiceHelper.load(bill.getDataEntityType().getName(), selector, null)) {
            // The bill itself is excluded by primary key, so a saved bill never counts as its own
            // duplicate.
            if (!Objects.equals(other.getPkValue(), bill.getPkValue()) && same(bill, other, fields.replace(" ", "").split(","))) {
                billNos.add(other.getString("billno"));
            }
        }
        if (billNos.isEmpty()) {
            return null;
        }
        // Keyed by this bill's primary key, with the numbers of the bills that share every listed
        // field.
        Map<Object, List<String>> result = new HashMap<>(2);
        result.put(bill.getPkValue(), billNos);
        return result;
    }

    private static boolean same(DynamicObject one, DynamicObject other, String[] fields) {
        for (String field : fields) {
            Object a = one.get(field);
            Object b = other.get(field);
            // Referenced objects are compared by primary key, so two loads of the same base data
            // count as equal.
            a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            // BigDecimal values compare by compareTo, so 1.0 and 1.00 are equal; other types use
            // Objects.equals, which also treats two nulls as equal.
            boolean equal = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}
