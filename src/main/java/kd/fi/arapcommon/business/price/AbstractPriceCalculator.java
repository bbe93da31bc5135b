package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.ar.enums.DiscountModeEnum;

/**
 * 单价金额计算器的公共部分：税率按百分数（13 即 13%），折扣方式 PERCENT 按折扣率（%）、PERUNIT 按单位折扣额；
 * 金额按币别金额精度四舍五入，单价保留 10 位小数。
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {
    protected static final int PRICE_SCALE = 10;
    protected final BigDecimal qty;
    protected final BigDecimal price;
    protected final BigDecimal taxRate;
    protected final String discountMode;
    protected final BigDecimal discountRate;
    protected final int precision;
    protected BigDecimal unitprice = BigDecimal.ZERO;
    protected BigDecimal taxunitprice = BigDecimal.ZERO;
    protected BigDecimal actunitprice = BigDecimal.ZERO;
    protected BigDecimal acttaxunitprice = BigDecimal.ZERO;
    protected BigDecimal amount = BigDecimal.ZERO;
    protected BigDecimal tax = BigDecimal.ZERO;
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;
    protected BigDecimal discountamount = BigDecimal.ZERO;

    protected AbstractPriceCalculator(BigDecimal qty, BigDecimal price, BigDecimal taxRate, String discountMode,
        BigDecimal discountRate, int precision) {
        this.qty = nvl(qty);
        this.price = nvl(price);
        this.taxRate = nvl(taxRate);
        this.discountMode = discountMode;
        this.discountRate = nvl(discountRate);
        this.precision = precision;
    }

    protected static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** 1 + 税率% */
    protected BigDecimal taxFactor() {
        return BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), PRICE_SCALE, RoundingMode.HALF_UP));
    }

    /** 按折扣方式从单价得到实际单价 */
    protected BigDecimal discounted(BigDecimal unitPrice) {
        if (DiscountModeEnum.PERCENT.getValue().equals(discountMode)) {
            BigDecimal rest = BigDecimal.ONE.subtract(discountRate.divide(new BigDecimal(100), PRICE_SCALE, RoundingMode.HALF_UP));
            return price(unitPrice.multiply(rest));
        }
        if (DiscountModeEnum.PERUNIT.getValue().equals(discountMode)) {
            return price(unitPrice.subtract(discountRate));
        }
        return unitPrice;
    }

    protected static BigDecimal price(BigDecimal value) {
        BigDecimal p = value.setScale(PRICE_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        return p.scale() < 0 ? p.setScale(0) : p;
    }

    protected BigDecimal amt(BigDecimal value) {
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    @Override
    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }
}
