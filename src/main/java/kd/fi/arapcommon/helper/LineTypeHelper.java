package kd.fi.arapcommon.helper;

/**
 * 行类型：组织是否启用了按行类型控制物料（应收参数 ar_linetype / 应付参数 ap_linetype）
 */
public class LineTypeHelper {

    public static boolean getParam(long orgId, boolean isAr) {
        return SystemParameterHelper.getParameterBoolean(orgId, isAr ? "ar_linetype" : "ap_linetype");
    }
}
