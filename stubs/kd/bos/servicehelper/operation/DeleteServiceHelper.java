// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static void delete(kd.bos.entity.MainEntityType type, Object[] pks) {
        delete(type.getName(), new QFilter[] {new QFilter("id", "in", pks)});
    }
}
