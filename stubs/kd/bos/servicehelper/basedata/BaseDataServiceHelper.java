// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: base data an organisation may use.
// An object is usable by an organisation that created it ("createorg") or to which it is assigned ("useorg", or a row
// of "useorgs"); an object with none of these, or of control strategy "5" (全局共享), is shared by all.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Base data the organisation may use (created by it, assigned to it by "useorg" or a row of "useorgs", or shared). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        queryBaseData(entity, orgId, null, "id").forEach(row -> ids.add(row.get("id")));
        return new QFilter("id", "in", ids);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        DynamicObjectCollection usable = new DynamicObjectCollection();
        for (DynamicObject row : Store.query(entity, "id," + selectFields, filter == null ? null : filter.toArray(), null, -1)) {
            if (usableBy(Store.get(entity, row.get("id")), orgId)) {
                usable.add(row);
            }
        }
        return usable;
    }

    private static boolean usableBy(DynamicObject obj, Long orgId) {
        Object users = obj.containsProperty("useorgs") ? obj.get("useorgs") : null;
        if ("5".equals(String.valueOf(obj.get("ctrlstrategy"))) || obj.get("createorg") == null && obj.get("useorg") == null && (users == null || ((DynamicObjectCollection) users).isEmpty())) {
            return true;
        }
        if (QFilter.compare(obj.get("createorg"), orgId) == 0 || QFilter.compare(obj.get("useorg"), orgId) == 0) {
            return true;
        }
        if (users != null) {
            for (DynamicObject user : (DynamicObjectCollection) users) {
                if (QFilter.compare(user.get("fbasedataid"), orgId) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
