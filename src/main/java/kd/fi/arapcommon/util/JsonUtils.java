/*
 * Converts between JSON text and objects through fastjson's JSON facade.
 */
package kd.fi.arapcommon.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换
 */
public class JsonUtils {

    public static <T> T jsonToObj(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** 集合转为 JSON 文本 */
    public static String coll2String(java.util.Collection<?> coll) {
        // Elements are serialized with fastjson's default rules.
        return JSON.toJSONString(coll);
    }
}
