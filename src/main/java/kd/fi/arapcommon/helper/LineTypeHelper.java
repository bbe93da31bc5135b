/*
 * Reads whether an org allows several material types on one bill, from the AR or AP parameter
 * chosen by isAr.
 */
package kd.fi.arapcommon.helper;

/**
 * 行类型参数：是否允许单据录入多种物料类型（应收参数 ar_multimaterial / 应付参数 ap_multimaterial）
 */
public class LineTypeHelper {

    public static boolean getParam(long orgId, boolean isAr) {
        return SystemParameterHelper.getParameterBoolean(orgId, isAr ? "ar_multimaterial" : "ap_multimaterial");
    }
}
