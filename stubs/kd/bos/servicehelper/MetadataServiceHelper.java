// Stand-in for the platform's kd.bos.servicehelper.MetadataServiceHelper: an entity's type from the store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
