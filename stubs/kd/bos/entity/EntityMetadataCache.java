// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: an entity's type, from the host's metadata.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Store.type(entity);
    }
}
