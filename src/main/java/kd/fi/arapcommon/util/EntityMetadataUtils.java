package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 实体元数据工具
 */
public class EntityMetadataUtils {

    /** 实体的全部字段：单据头字段在前，其后为各分录的字段 */
    public static List<IDataEntityProperty> getProperties(String entityKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties().values()) {
            if (!type.isEntry(prop.getName())) {
                properties.add(prop);
            }
        }
        for (DynamicObjectType entry : type.getEntryTypes().values()) {
            properties.addAll(entry.getProperties().values());
        }
        return properties;
    }
}
