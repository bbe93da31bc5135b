// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: flat rows read from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get(entity, pk) != null;
    }

    /** The flat rows of the selected fields as a DataSet (values by the field names or aliases). */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        java.util.List<kd.bos.algo.Row> rows = new java.util.ArrayList<>();
        for (DynamicObject row : Store.query(entity, selectFields, filters, orderBy, top)) {
            rows.add(new kd.bos.algo.Row(new java.util.LinkedHashMap<>(row.getValues())));
        }
        return new kd.bos.algo.DataSet(rows);
    }

    public static java.util.List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        java.util.List<Object> pks = new java.util.ArrayList<>();
        for (DynamicObject row : Store.query(entity, "id", filters, orderBy, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }
}
