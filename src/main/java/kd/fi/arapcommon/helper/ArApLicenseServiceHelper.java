package kd.fi.arapcommon.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可校验：应用对业务对象是否有许可，由平台许可服务判断
 */
public class ArApLicenseServiceHelper {

    public static LicenseCheckResult check(String appId, String entityNumber) {
        return LicenseServiceHelper.checkByAppAndBizObj(appId, entityNumber);
    }
}
