/*
 * Queries entity metadata: whether a field exists on a bill or on any of its entry types, and the
 * flattened field list of an entity with header fields first.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实体元数据工具
 */
public class EntityMetadataUtils {

    /** 单据（含分录）是否有该字段 */
    public static boolean isExistProperty(DynamicObject bill, String property) {
        if (bill.getDataEntityType().getProperty(property) != null) {
            return true;
        }
        // The entry types are searched only when the header lacks the field.
        return bill.getDataEntityType().getEntryTypes().values().stream().anyMatch(t -> t.getProperty(property) != null);
    }

    /** 实体的全部字段：单据头字段在前，其后为各分录的字段 */
    public static java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> getProperties(String entityKey) {
        // The type is taken from the platform's metadata cache by entity key.
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityKey);
        java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> properties = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : type.getProperties().values()) {
            // Entry collection properties are skipped on the header; their fields are added from
            // the entry types below.
            if (!type.isEntry(prop.getName())) {
                properties.add(prop);
            }
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entry : type.getEntryTypes().values()) {
            properties.addAll(entry.getProperties().values());
        }
        return properties;
    }
}
