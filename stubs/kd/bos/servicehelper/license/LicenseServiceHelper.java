// Stand-in for the platform's licence service: no licence can be had here, so every check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber) {
        return new LicenseCheckResult(false, "No licence covers application " + appId + " for " + entityNumber + ".");
    }
}
