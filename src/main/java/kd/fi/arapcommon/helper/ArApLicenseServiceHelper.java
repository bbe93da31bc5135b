/*
 * Passes an application id and a business object number straight to the platform license check and
 * returns its result.
 */
package kd.fi.arapcommon.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可检查：应用在业务对象上是否有许可
 */
public class ArApLicenseServiceHelper {

    public static LicenseCheckResult check(String appId, String entityNumber) {
        return LicenseServiceHelper.checkByAppAndBizObj(appId, entityNumber);
    }
}
