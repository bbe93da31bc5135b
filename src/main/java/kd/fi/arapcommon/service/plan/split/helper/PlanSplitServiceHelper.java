/*
 * Reports whether splitting plans by core bill is switched on, reading a JVM system property.
 */
package kd.fi.arapcommon.service.plan.split.helper;

/**
 * 收款计划拆分参数：是否按核心单据号拆分收款计划（产品设置 ar.plansplit.corebill）
 */
public class PlanSplitServiceHelper {

    public static boolean isSplitByCoreBill() {
        // Only the exact text "true" enables it; an absent or different value disables it.
        return "true".equals(System.getProperty("ar.plansplit.corebill"));
    }
}
