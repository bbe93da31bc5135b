// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: reads a list's rows from the store with its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The stored objects that pass the filters, from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entityId), null);
        List<DynamicObject> found = Store.find(entityId, qFilters.toArray(new QFilter[0]));
        for (int i = start; i < found.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(Json.copy(found.get(i)));
        }
        return rows;
    }
}
