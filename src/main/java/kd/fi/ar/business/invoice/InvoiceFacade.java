package kd.fi.ar.business.invoice;

import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.business.piaozone.kingdee.APIAction;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;

/**
 * 发票云门户：免登授权码与发票查看标识
 */
public class InvoiceFacade {

    /** 销方税号的免登授权码 */
    public String getAuthCode(String taxNo) {
        APIAction action = new APIAction("/api/auth/code");
        action.getParams().put("taxNo", taxNo);
        Map<?, ?> data = (Map<?, ?>) APIHelper.getData((Map<?, ?>) APIHelper.invokeAction(action));
        return String.valueOf(data.get("auth_code"));
    }

    /** 一组开票流水号的发票查看标识 */
    public String getUid(String taxNo, List<String> serialNos) {
        APIAction action = new APIAction("/api/invoice/uid");
        action.getParams().put("taxNo", taxNo);
        action.getParams().put("serialNos", serialNos);
        return String.valueOf(APIHelper.getData((Map<?, ?>) APIHelper.invokeAction(action)));
    }
}
