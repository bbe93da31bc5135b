package kd.fi.ar.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核销与开票流程服务
 */
public class VerifyServiceHelper {

    /**
     * 预开票流程配置（开票参数配置 invsm_param_configuration 的 PreOriginalWf：1 为预流程，0 为最后流程）
     * @param defaultValue 未配置时的取值
     */
    public static boolean enablePreOriginalWfConfig(boolean defaultValue) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("invsm_param_configuration", "config_key,config_value",
                new QFilter("config_key", "=", "PreOriginalWf").toArray());
        if (configs.length == 0) {
            return defaultValue;
        }
        String value = configs[0].getString("config_value");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
