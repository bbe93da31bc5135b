/*
 * Provides small lookups used by verification: a pre-invoicing workflow switch from the invoicing
 * parameter table, per-bill checks for cost records, and the fixed bill type codes of revenue
 * confirmation bills that take part in verification.
 */
package kd.fi.ar.mservice.helper;

import java.util.Arrays;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销与开票流程服务
 */
public class VerifyServiceHelper {

    /**
     * 预开票流程配置（开票参数配置 invsm_param_configuration 的 PreOriginalWf：1 为预流程，0 为最后流程）
     * @param defaultValue 未配置时的取值
     */
    public static boolean enablePreOriginalWfConfig(boolean defaultValue) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("invsm_param_configuration", "config_key,config_value",
                new QFilter("config_key", "=", "PreOriginalWf").toArray());
        if (configs.length == 0) {
            return defaultValue;
        }
        // Only the first matching row is read; "1" or any case of "true" gives true, and anything
        // else, null included, gives false.
        String value = configs[0].getString("config_value");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 已核销的收入确认单能否取到存货成本：单据是否已有核算成本记录（cal_costrecord，来源单据 srcbillid）
     */
    public static Map<Long, Boolean> revInventoryCostResult(List<Long> billIds) {
        Map<Long, Boolean> result = new HashMap<>(billIds.size());
        for (Long billId : billIds) {
            // One exists query runs per id; a repeated id keeps a single key.
            result.put(billId, QueryServiceHelper.exists("cal_costrecord", new QFilter[] {new QFilter("srcbillid", "=", billId)}));
        }
        return result;
    }

    /** 参与核销的收入确认单的单据类型编码 */
    public static List<String> getVerifyBillTypeNum() {
        // The list is fixed-size, so callers that add to it get UnsupportedOperationException.
        return Arrays.asList("ar_revcfmbill_standard_BT_S", "ar_revcfmbill_redwrite_BT_S");
    }
}
