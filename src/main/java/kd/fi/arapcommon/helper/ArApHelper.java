package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 应收应付通用工具
 */
public class ArApHelper {

    /** 转为金额，空值为 0 */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** 给单据头字段赋值，不触发值更新事件 */
    public static void setValue(IDataModel model, String key, Object value) {
        setValue(model, key, value, -1);
    }

    /** 给分录行字段赋值，不触发值更新事件 */
    public static void setValue(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
    }
}
