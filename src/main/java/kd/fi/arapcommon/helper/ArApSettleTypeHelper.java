/*
 * Looks up settlement type ids and returns 0 when none applies.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结算方式取值
 */
public class ArApSettleTypeHelper {

    /** 默认结算方式（bd_settlementtype.isdefault）的主键，没有时为 0 */
    public static long getDefaultSettleType() {
        DynamicObject row = QueryServiceHelper.queryOne("bd_settlementtype", "id", new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
        return row == null ? 0L : row.getLong("id");
    }

    /** 往来户（客户、供应商等）上维护的结算方式（settlementtypeid）的主键，没有时为 0 */
    public static long getAsstactSettleType(String asstactType, long asstactId) {
        // An empty contact type skips the load and returns 0.
        if (asstactType == null || asstactType.isEmpty()) {
            return 0L;
        }
        // Only settlementtypeid is loaded, from the contact's own entity, which asstactType names.
        DynamicObject asstact = BusinessDataServiceHelper.loadSingle(asstactId, asstactType, "settlementtypeid");
        return asstact == null ? 0L : asstact.getLong("settlementtypeid");
    }
}
