/*
 * Builds JSON requests for two invoice cloud endpoints and sends them through APIHelper. Both
 * public methods go through call, which checks the error code and returns only the data object,
 * and each method then reads one string from it.
 */
package kd.fi.ar.business.invoice;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.APIAction;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;

/**
 * 金蝶发票云接口：按销方税号与开票流水号取发票查看标识（uid）及授权码
 */
public class InvoiceFacade {

    /** 发票查看标识：POST /api/invoices/uid {"taxNo", "serialNos"} */
    public String getUid(String taxNo, List<String> serialNos) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("serialNos", serialNos);
        return call("/api/invoices/uid", request).getString("uid");
    }

    /** 销方授权码：POST /api/authcode {"taxNo"} */
    public String getAuthCode(String taxNo) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        return call("/api/authcode", request).getString("authCode");
    }

    @SuppressWarnings("unchecked")
    private JSONObject call(String path, JSONObject request) {
        APIAction action = new APIAction(path);
        action.getParams().putAll(request);
        // Wrapping the answer in a JSONObject lets fields be read with getString; a null answer is
        // reported with a fixed message instead.
        Map<String, Object> answer = (Map<String, Object>) APIHelper.invokeAction(action);
        JSONObject response = answer == null ? null : new JSONObject(answer);
        // Any errcode other than "0000", including a missing one, throws a KDBizException that
        // carries the response's description.
        if (response == null || !"0000".equals(response.getString("errcode"))) {
            throw new KDBizException(response == null ? "invoice cloud error" : response.getString("description"));
        }
        return response.getJSONObject("data");
    }
}
