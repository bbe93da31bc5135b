/*
 * Looks up a material's unit conversion rate, defaulting to one.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

import kd.fi.arapcommon.helper.UnitConvertHelper;

/**
 * 查询工具
 */
public class QueryUtil {

    /** 物料的计量单位到基本单位的换算率，没有换算关系时为 1 */
    public BigDecimal getConvertRate(long materialId, long unitId, long baseUnitId) {
        BigDecimal rate = UnitConvertHelper.getUnitRateConv(materialId, unitId, baseUnitId);
        // A null rate, meaning no conversion was found, becomes 1, so callers can multiply without
        // a null check.
        return rate == null ? BigDecimal.ONE : rate;
    }
}
