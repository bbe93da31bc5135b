package kd.fi.ar.helper;

/**
 * 应收基础资料工具
 */
public class BaseDataHelper extends kd.fi.arapcommon.helper.BaseDataHelper {

    /** 当前用户在组织中是否有应收业务对象的权限项 */
    public static boolean checkCurrentUserPermission(long orgId, String entity, String permItem) {
        return checkCurrentUserPermission(orgId, "ar", entity, permItem);
    }
}
