// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: a user has every permission
// item except those the setting "permission.denied" lists as entity/permItem (comma separated).
package kd.bos.servicehelper.permission;

import java.util.Arrays;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        String denied = System.getProperty("permission.denied", "");
        return !Arrays.asList(denied.replace(" ", "").split(",")).contains(entity + "/" + permItem);
    }
}
