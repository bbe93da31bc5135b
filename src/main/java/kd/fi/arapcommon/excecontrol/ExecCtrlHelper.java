package kd.fi.arapcommon.excecontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 管控项服务：管控项（如 SZJK-PRE-0071 重复单据检查）的配置值列出比对的字段（逗号分隔），未配置时不管控
 */
public class ExecCtrlHelper {

    /**
     * 执行管控项：重复单据检查在同一实体中找出比对字段都与本单相同的其他单据，返回 本单主键 → 重复单据编号；
     * 未配置或无重复时返回 null
     */
    public static Object execCustomizeCtrlService(String ctrlCode, Map<String, Object> param, Object... args) {
        String fields = System.getProperty(ctrlCode);
        if (fields == null || fields.trim().isEmpty() || args.length == 0 || !(args[0] instanceof DynamicObject)) {
            return null;
        }
        DynamicObject bill = (DynamicObject) args[0];
        List<String> billNos = new ArrayList<>();
        for (DynamicObject other : BusinessDataServiceHelper.load(bill.getDataEntityType().getName(), fields, null)) {
            if (Objects.equals(other.getPkValue(), bill.getPkValue()) || !same(bill, other, fields.replace(" ", "").split(","))) {
                continue;
            }
            billNos.add(other.getString("billno"));
        }
        if (billNos.isEmpty()) {
            return null;
        }
        Map<Object, List<String>> result = new HashMap<>(2);
        result.put(bill.getPkValue(), billNos);
        return result;
    }

    /** 重复单据提示：与哪些单据信息相同 */
    public static String getSameBillMessage(List<String> billNos, String billName) {
        return String.format(ResManager.loadKDString("与%1$s %2$s 的关键信息相同。", "ExecCtrlHelper_0", "fi-arapcommon"),
                billName, String.join("、", billNos));
    }

    private static boolean same(DynamicObject one, DynamicObject other, String[] fields) {
        for (String field : fields) {
            Object a = one.get(field);
            Object b = other.get(field);
            a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal
                    ? ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) != 0 : !Objects.equals(a, b)) {
                return false;
            }
        }
        return true;
    }
}
