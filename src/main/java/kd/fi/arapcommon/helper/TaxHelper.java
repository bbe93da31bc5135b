/*
 * Tells whether an organisation computes tax, by reading the AR or AP boolean parameter.
 */
package kd.fi.arapcommon.helper;

/**
 * 税务：组织是否启用计税（应收参数 ar_needtax / 应付参数 ap_needtax）
 */
public class TaxHelper {

    public static boolean isNeedTax(long orgId, boolean isAr) {
        return SystemParameterHelper.getParameterBoolean(orgId, isAr ? "ar_needtax" : "ap_needtax");
    }
}
