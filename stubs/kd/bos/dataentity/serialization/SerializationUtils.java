// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON text of values.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return text == null || text.isEmpty() ? null : JSON.parseObject(text, type);
    }
}
