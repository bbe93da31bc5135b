package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计量单位换算：物料的单位换算率（bd_measureunitconv：material、measureunit、desmuid、numerator、denominator，
 * 1 个 measureunit = numerator/denominator 个 desmuid）
 */
public class UnitConvertHelper {

    /** 1 个 srcUnit 折合多少个 destUnit；同单位为 1，没有换算关系时为 null */
    public static BigDecimal getUnitRateConv(long materialId, long srcUnitId, long destUnitId) {
        if (srcUnitId == destUnitId) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(materialId, srcUnitId, destUnitId);
        if (rate != null) {
            return rate;
        }
        BigDecimal reverse = rate(materialId, destUnitId, srcUnitId);
        return reverse == null || reverse.signum() == 0 ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(long materialId, long fromUnit, long toUnit) {
        QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("measureunit", "=", fromUnit))
            .and(new QFilter("desmuid", "=", toUnit));
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", new QFilter[] {filter});
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
