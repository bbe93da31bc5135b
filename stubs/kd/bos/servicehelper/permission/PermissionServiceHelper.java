// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: a user's rights from the store
// table perm_userpermission (user, org, entity, permitem); a user with no row there is an administrator with all rights.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** 1 when the user has the permission item on the entity in the organisation, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        QFilter user = new QFilter("user", "=", userId);
        if (!QueryServiceHelper.exists("perm_userpermission", new QFilter[] {user})) {
            return 1;
        }
        QFilter granted = user.and(new QFilter("org", "=", orgId)).and(new QFilter("entity", "=", entityNum))
            .and(new QFilter("permitem", "=", permItemId));
        return QueryServiceHelper.exists("perm_userpermission", new QFilter[] {granted}) ? 1 : 0;
    }
}
