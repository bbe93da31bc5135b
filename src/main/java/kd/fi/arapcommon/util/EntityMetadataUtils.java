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
        return bill.getDataEntityType().getEntryTypes().values().stream().anyMatch(t -> t.getProperty(property) != null);
    }
}
