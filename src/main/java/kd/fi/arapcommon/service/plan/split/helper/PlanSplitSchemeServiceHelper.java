/*
 * Matches receivable plan-split schemes to a bill and reads a scheme's field mappings. Enabled
 * schemes are loaded in priority order and filtered to those with no organisation or with the
 * bill's organisation. The first remaining scheme is taken as the single match. A scheme's entry
 * rows give the bill-field to plan-field map used to group detail rows.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款计划拆分方案（ar_plansplitscheme）：启用的方案按组织（org，空为通用）匹配单据，取优先级（priority）最小的一个；
 * 方案分录 entry 的 billfield → planfield 为按维度拆分时单据字段到计划字段的映射
 */
public class PlanSplitSchemeServiceHelper {

    public static DynamicObject[] getMatchSchemes(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject[] schemes = BusinessDataServiceHelper.load("ar_plansplitscheme", "id,number,org,priority,enable,entry",
            new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)}, "priority");
        List<DynamicObject> matched = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            DynamicObject schemeOrg = scheme.getDynamicObject("org");
            // A bill without an organisation matches only schemes that have no organisation.
            if (schemeOrg == null || org != null && schemeOrg.getPkValue().equals(org.getPkValue())) {
                matched.add(scheme);
            }
        }
        return matched.toArray(new DynamicObject[0]);
    }

    public static DynamicObject matchSingleScheme(DynamicObject bill) {
        return matchSingleScheme(bill, getMatchSchemes(bill));
    }

    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        // Null or empty input gives no scheme.
        return schemes == null || schemes.length == 0 ? null : schemes[0];
    }

    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType type) {
        Map<String, String> mappings = new HashMap<>(4);
        // An unknown scheme ID yields an empty map.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "ar_plansplitscheme");
        if (scheme != null) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("entry")) {
                // A repeated bill field keeps the plan field from the last row.
                mappings.put(row.getString("billfield"), row.getString("planfield"));
            }
        }
        return mappings;
    }
}
