/*
 * Decides whether a bill settles under the old version, based on its settleversion field.
 */
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结算版本：单据的 settleversion 为 "1" 时按旧版结算，否则按新版结算（按拆分维度结算）
 */
public class SettleVersionServiceHelper {

    public static final String OLD_VERSION = "1";

    public static boolean isOldVersion(DynamicObject bill) {
        // Only exactly "1" means the old version. A null or any other value means the new version.
        return OLD_VERSION.equals(bill.getString("settleversion"));
    }
}
