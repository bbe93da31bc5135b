/*
 * Collects, for a transfer bill entity, the names of extension fields that the receivable bill
 * ar_finarbill also has at the matching level, so extension values can be carried between the two.
 * getTransferExtendFields loads the metadata of both entities and passes each level pair to
 * extendFields. extendFields keeps a transfer property only when it is marked as an extension and
 * the source type has a property of the same name, in the transfer's property order.
 */
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 转移单（债权转移等）工具
 */
public class ArApTransferHelper {

    /**
     * 转移单上的扩展字段：单据头（head）、明细分录（entry，对应转移单的 entryentity）、收款计划（planentity）
     * 中，源单应收单同一位置也有的二次开发字段（元数据标为扩展）。
     */
    public static Map<String, Set<String>> getTransferExtendFields(String transferEntity) {
        MainEntityType transfer = EntityMetadataCache.getDataEntityType(transferEntity);
        MainEntityType source = EntityMetadataCache.getDataEntityType("ar_finarbill");
        Map<String, Set<String>> result = new LinkedHashMap<>(4);
        result.put("head", extendFields(transfer, source));
        // The transfer's detail entry is entryentity while the receivable bill's is entry, so the
        // entry names differ on this line only.
        result.put("entry", extendFields(transfer.getEntryType("entryentity"), source.getEntryType("entry")));
        result.put("planentity", extendFields(transfer.getEntryType("planentity"), source.getEntryType("planentity")));
        return result;
    }

    private static Set<String> extendFields(DynamicObjectType target, DynamicObjectType source) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicProperty property : target.getProperties().values()) {
            if (property.isExtend() && source.getProperty(property.getName()) != null) {
                fields.add(property.getName());
            }
        }
        return fields;
    }
}
