// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: reads a list's rows; plug-ins may subclass it.
package kd.bos.mvc.list;

public class ListDataProvider {
    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }

    private String entityId;
    private java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(java.util.List<kd.bos.orm.query.QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The stored objects that pass the filters, from start, at most limit of them (all when limit is not positive). */
    public kd.bos.dataentity.entity.DynamicObjectCollection getData(int start, int limit) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(kd.bos.host.Store.type(entityId), null);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> found = kd.bos.host.Store.find(entityId, qFilters.toArray(new kd.bos.orm.query.QFilter[0]));
        for (int i = start; i < found.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(kd.bos.host.Json.copy(found.get(i)));
        }
        return rows;
    }
}
