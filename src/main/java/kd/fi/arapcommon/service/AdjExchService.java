/*
 * Reads whether organisations take part in period-end exchange adjustment, from the app parameter
 * "<appId>_adjexch".
 */
package kd.fi.arapcommon.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 期末调汇：组织是否参与调汇（应用参数 ar_adjexch / ap_adjexch）
 */
public class AdjExchService {

    private final String appId;

    public AdjExchService(String appId) {
        this.appId = appId;
    }

    public Boolean getIsParticipateInAdjExch(Long orgId) {
        // getParameterBoolean picks AR only when the key starts with "ar", so appId "ar" reads AR
        // and any other value reads AP; an unset parameter gives false.
        return SystemParameterHelper.getParameterBoolean(orgId, appId + "_adjexch");
    }

    public Map<Long, Boolean> getIsParticipateInAdjExchMap(List<Long> orgIds) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, getIsParticipateInAdjExch(orgId));
        }
        return result;
    }
}
