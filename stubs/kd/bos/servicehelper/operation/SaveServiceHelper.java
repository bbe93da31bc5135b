// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.save(objects[i]);
        }
        return pks;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }

    /** Saves the objects and hands them back. */
    public static Object[] save(kd.bos.entity.MainEntityType type, Object[] objects) {
        for (Object obj : objects) {
            Store.save((DynamicObject) obj);
        }
        return objects;
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.save((DynamicObject) objects[i]);
        }
        return pks;
    }
}
