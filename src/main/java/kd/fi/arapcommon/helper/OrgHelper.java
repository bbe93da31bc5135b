package kd.fi.arapcommon.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织工具
 */
public class OrgHelper {

    /**
     * 当前用户有权限的结算组织：当前组织是核算组织（fisaccounting）时取当前组织，否则为空
     */
    public static DynamicObject getAuthorizedBankOrg(String appId, String entity, String permItem) {
        long orgId = RequestContext.get().getOrgId();
        return BusinessDataServiceHelper.loadSingle("bos_org", "id,name,fisaccounting,fisbankroll,fissale",
            new QFilter[] {new QFilter("id", "=", orgId), new QFilter("fisaccounting", "=", Boolean.TRUE)});
    }
}
