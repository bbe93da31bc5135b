// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: copies of data objects.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /** A copy of the object: its entries copied too; with clearPrimaryKeyValue the copy (and its rows) have no id. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            if (field.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) field.getValue()) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(field.getKey()))) {
                copy.set(field.getKey(), field.getValue());
            }
        }
        return copy;
    }
}
