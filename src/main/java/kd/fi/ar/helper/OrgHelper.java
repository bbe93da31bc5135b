/*
 * Adds two receivable organisation lookups to the inherited helper: the org patterns flagged as
 * legal entities, and a pass-through for authorised fund organisations.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收组织查询
 */
public class OrgHelper extends kd.fi.arapcommon.helper.OrgHelper {

    /** 法人组织的形态（bos_orgpattern 中 islegalentity 为真的形态 id） */
    public static List<Long> getOrgPattern() {
        List<Long> patterns = new ArrayList<>();
        for (DynamicObject pattern : QueryServiceHelper.query("bos_orgpattern", "id", new QFilter[] {new QFilter("islegalentity", "=", true)})) {
            patterns.add(pattern.getLong("id"));
        }
        // Empty when no pattern is flagged as a legal entity.
        return patterns;
    }

    /** 用户在应用中对单据有该权限项的资金（结算）组织 */
    public static List<Long> getAuthorizedBankOrgIdApp(long userId, String entity, String permItemId, String appId) {
        // The inherited method takes appId second, so the arguments are reordered here.
        return getAuthorizedBankOrgIds(userId, appId, entity, permItemId);
    }
}
