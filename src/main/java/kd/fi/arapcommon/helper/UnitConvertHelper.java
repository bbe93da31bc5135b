/*
 * Converts quantities between a material's measurement units using the conversion table, and
 * rounds base-unit quantities by the unit's precision and rounding type. getUnitRateConv looks up
 * the conversion in either direction, and getBaseunitqty applies a rate through getPrecision and
 * getPrecisionType.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计量单位换算：物料的单位换算关系（bd_measureunitconv：物料、源单位、目标单位、分子 numerator、分母 denominator）
 */
public class UnitConvertHelper {

    /** 源单位到目标单位的换算率（换算关系记为目标到源单位时取其倒数）；同一单位为 1，没有换算关系时为 null */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = queryConv(materialId, srcUnitId, desUnitId);
        boolean reverse = conv == null;
        // When no source-to-target row exists, the opposite row is read and numerator and
        // denominator are swapped. A row A to B of 12/1 gives 12 for A to B, and 1/12 =
        // 0.0833333333 for B to A.
        conv = reverse ? queryConv(materialId, desUnitId, srcUnitId) : conv;
        String numerator = reverse ? "denominator" : "numerator", denominator = reverse ? "numerator" : "denominator";
        // A missing row or a zero denominator gives null instead of a division.
        if (conv == null || conv.getBigDecimal(denominator).signum() == 0) {
            return null;
        }
        // The result has ten decimals, rounded half-up, and then trailing zeros are stripped, so
        // 12/1 becomes 12.
        return conv.getBigDecimal(numerator).divide(conv.getBigDecimal(denominator), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static DynamicObject queryConv(Long materialId, Long srcUnitId, Long desUnitId) {
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", new QFilter[] {
            new QFilter("material", "=", materialId), new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", desUnitId)});
    }

    /** 基本单位数量 = 数量 × 换算率，按基本单位精度及舍入方式舍入 */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal convertRate, DynamicObject baseUnit) {
        if (qty == null || convertRate == null) {
            return BigDecimal.ZERO;
        }
        // For example, qty 3 x rate 0.0833333333 = 0.2499999999; at precision 2 this gives 0.25
        // with half-up or up rounding, and 0.24 with down rounding.
        return qty.multiply(convertRate).setScale(getPrecision(baseUnit), getPrecisionType(baseUnit));
    }

    /** 计量单位的数量精度，未指定单位时为 2 */
    public static int getPrecision(DynamicObject measureUnit) {
        return measureUnit == null ? 2 : measureUnit.getInt("precision");
    }

    /** 计量单位的舍入方式（precisionaccount：1 四舍五入、2 舍位、3 进位），未指定时四舍五入 */
    public static RoundingMode getPrecisionType(DynamicObject measureUnit) {
        String type = measureUnit == null ? "1" : measureUnit.getString("precisionaccount");
        // Null or unknown codes fall back to half-up.
        return "2".equals(type) ? RoundingMode.DOWN : "3".equals(type) ? RoundingMode.UP : RoundingMode.HALF_UP;
    }
}
