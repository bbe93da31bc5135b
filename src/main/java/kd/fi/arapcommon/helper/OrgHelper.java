package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织查询
 */
public class OrgHelper {

    /** 已做应收（isAr）或应付初始化设置的组织；替身平台不做权限控制，所有组织都有权限 */
    public static List<Long> getAuthorizedInitializedOrgIds(String entity, String appId, boolean isAr) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject init : QueryServiceHelper.query(isAr ? "ar_init" : "ap_init", "org.id", null)) {
            orgIds.add(init.getLong("org.id"));
        }
        return orgIds;
    }
}
