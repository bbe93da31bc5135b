// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: an entity's type, with what its metadata file declares.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
