package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结算方式
 */
public class ArApSettleTypeHelper {

    /** 往来单位（客户、供应商）上的结算方式，没有时为 0 */
    public static long getAsstactSettleType(String asstactType, long asstactId) {
        if (!"bd_customer".equals(asstactType) && !"bd_supplier".equals(asstactType)) {
            return 0L;
        }
        DynamicObject asstact = QueryServiceHelper.queryOne(asstactType, "settlementtypeid",
            new QFilter[] {new QFilter("id", "=", asstactId)});
        return asstact == null ? 0L : asstact.getLong("settlementtypeid");
    }
}
