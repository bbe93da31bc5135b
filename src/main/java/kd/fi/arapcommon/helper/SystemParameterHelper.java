/*
 * Reads AR or AP application parameters for an organisation from the platform's parameter cache,
 * and derives booleans, the settlement mode and per-organisation maps from them. Every method goes
 * through getAppParameters, which chooses the app and does one cache lookup per organisation.
 */
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应收/应付系统参数读取
 */
public class SystemParameterHelper {

    public static final String AR_APP_ID = "ar";
    public static final String AP_APP_ID = "ap";

    public static Map<String, Object> getAppParameters(boolean isAr, Long orgId) {
        AppParam appParam = new AppParam();
        appParam.setAppId(isAr ? AR_APP_ID : AP_APP_ID);
        appParam.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    public static boolean getParameterBoolean(long orgId, String key) {
        // The app is chosen from the key itself: keys starting with "ar" read AR, and all others
        // read AP. Boolean values pass through. Otherwise "TRUE" or "1" gives true, and null, "0"
        // or anything else gives false.
        Object value = getAppParameters(key.startsWith("ar"), orgId).get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** 多个组织的指定参数：组织 → (参数 → 值) */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            // A null isAr counts as AP. Each requested key gets an entry, which is null when
            // unset, and the LinkedHashMap keeps the orgIds order.
            Map<String, Object> all = getAppParameters(Boolean.TRUE.equals(isAr), orgId);
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : keys) {
                values.put(key, all.get(key));
            }
            result.put(orgId, values);
        }
        return result;
    }

    /** 组织是否按收付款计划结算（结算模式参数 ar_003 / ap_003："1" 按明细结算，否则按收付款计划结算，同坏账计提的判断） */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        // Only the string "1" means settling by detail; null or any other value means plan
        // settlement.
        return !"1".equals(getAppParameters(isAr, orgId).get(isAr ? "ar_003" : "ap_003"));
    }

    public static Object getARAppParameter(long orgId, String key) {
        return getAppParameters(true, orgId).get(key);
    }

    /** 多个组织的同一参数：组织 → 值 */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String key) {
        Map<Long, Object> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, getAppParameters(Boolean.TRUE.equals(isAr), orgId).get(key));
        }
        return result;
    }
}
