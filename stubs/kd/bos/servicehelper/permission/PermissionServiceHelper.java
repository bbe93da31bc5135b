// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: a user holds a function
// permission on an organisation unless the store's perm_deny table has a row {user, org, entity, permitem} taking it away.
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item for the entity on the organisation, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("org", "=", orgId))
            .and(new QFilter("entity", "=", entity)).and(new QFilter("permitem", "=", permItemId));
        return Store.find("perm_deny", new QFilter[] {filter}).isEmpty() ? 1 : 0;
    }
}
