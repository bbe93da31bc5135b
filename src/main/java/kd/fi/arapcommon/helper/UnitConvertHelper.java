package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计量单位换算（bd_measureunitconv：material 物料（空为通用）、srcunit 原单位、desunit 目标单位、numerator/denominator 换算率）
 */
public class UnitConvertHelper {

    /** 原单位到目标单位的换算率，同一单位为 1，物料专用换算优先；没有换算关系时为 null */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        QFilter units = new QFilter("srcunit", "=", srcUnitId).and(new QFilter("desunit", "=", desUnitId));
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
            new QFilter[] {units, new QFilter("material", "=", materialId)});
        if (conv == null) {
            conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                new QFilter[] {units, new QFilter("material", "is null", null)});
        }
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 基本数量 = 数量 × 换算率，按基本单位精度舍入 */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal convertRate, DynamicObject baseUnit) {
        BigDecimal baseQty = qty.multiply(convertRate);
        return baseUnit == null ? baseQty : baseQty.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
