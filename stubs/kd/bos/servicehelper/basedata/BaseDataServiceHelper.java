// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: base data an organisation may use.
// An object is usable by an organisation when it was created by it ("createorg") or assigned to it ("useorgs" ids);
// an object with neither is shared by all.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        DynamicObjectCollection usable = new DynamicObjectCollection();
        for (DynamicObject row : Store.query(entity, "id," + selectFields, filter == null ? null : filter.toArray(), null, -1)) {
            DynamicObject obj = Store.get(entity, row.get("id"));
            if (usableBy(obj, orgId)) {
                usable.add(row);
            }
        }
        return usable;
    }

    static boolean usableBy(DynamicObject obj, Long orgId) {
        Object creator = obj.get("createorg");
        Object users = obj.get("useorgs");
        if (creator == null && users == null) {
            return true;
        }
        if (creator != null && QFilter.compare(creator, orgId) == 0) {
            return true;
        }
        if (users instanceof Iterable) {
            for (Object user : (Iterable<?>) users) {
                if (QFilter.compare(user instanceof DynamicObject && ((DynamicObject) user).containsProperty("fbasedataid")
                    ? ((DynamicObject) user).get("fbasedataid") : user, orgId) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
