/*
 * Finds the organisations on which a user holds a permission item, checking each candidate
 * organisation one at a time. Candidates are either organisations with an AR or AP initialisation
 * record, or organisations flagged for funds. getAuthorizedBankOrg then picks one of the fund
 * organisations.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织查询
 */
public class OrgHelper {

    /** 已做应收（isAr）或应付初始化设置、当前用户对单据有该权限项的组织 */
    public static List<Long> getAuthorizedInitializedOrgIds(String entity, String permItemId, boolean isAr) {
        List<Long> orgIds = new ArrayList<>();
        long userId = RequestContext.get().getCurrUserId();
        // Every init record is read with no filter. A permission result of 1 counts as granted,
        // and any other result leaves the organisation out.
        for (DynamicObject init : QueryServiceHelper.query(isAr ? "ar_init" : "ap_init", "org.id", null)) {
            if (PermissionServiceHelper.checkPermission(userId, init.getLong("org.id"), isAr ? "ar" : "ap", entity, permItemId) == 1) {
                orgIds.add(init.getLong("org.id"));
            }
        }
        return orgIds;
    }

    /** 当前用户对单据有该权限项的资金（结算）组织 */
    public static List<Long> getAuthorizedBankOrgIds(String appId, String entity, String permItemId) {
        return getAuthorizedBankOrgIds(RequestContext.get().getCurrUserId(), appId, entity, permItemId);
    }

    /** 用户对单据有该权限项的资金（结算）组织 */
    public static List<Long> getAuthorizedBankOrgIds(long userId, String appId, String entity, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        // Only organisations whose fisbankroll flag is true are candidates.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("fisbankroll", "=", Boolean.TRUE)})) {
            if (PermissionServiceHelper.checkPermission(userId, org.getLong("id"), appId, entity, permItemId) == 1) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }

    /** 当前用户有权限的资金（结算）组织：当前组织有权限时取当前组织，否则取第一个，都没有时为 null */
    public static DynamicObject getAuthorizedBankOrg(String appId, String entity, String permItemId) {
        List<Long> orgIds = getAuthorizedBankOrgIds(appId, entity, permItemId);
        if (orgIds.isEmpty()) {
            return null;
        }
        long current = RequestContext.get().getOrgId();
        // Prefers the current organisation when it is permitted, otherwise the first in query
        // order. For example, with permitted [101, 205] a current org of 205 loads 205, and a
        // current org of 300 loads 101.
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(orgIds.contains(current) ? current : orgIds.get(0), "bos_org");
    }
}
