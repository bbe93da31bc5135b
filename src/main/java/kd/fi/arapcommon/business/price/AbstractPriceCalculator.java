/*
 * Shared state and arithmetic for the per-line price calculators. The constructor turns null
 * inputs into zero and converts the tax rate from a percentage to a fraction. Each subclass fills
 * the eight result fields in calculate(), and the getters expose them. Helpers convert between the
 * pre-discount unit price, the discount and the line total for each discount mode, rounding
 * amounts to the line precision and prices to six places. isTaxIncluded, overridden by subclasses,
 * decides whether a TOTAL discount is treated as tax-inclusive.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价格计算基类：税率按百分数录入；折扣方式 PERCENT 折扣率(%)、PERUNIT 单位折扣额、TOTAL 折扣额、NULL 无折扣。
 * 子类给出“基准”（单价、含税单价、金额或价税合计），其余各项由基准推出。
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {

    /** 单价精度 */
    protected static final int PRICE_SCALE = 6;
    protected static final BigDecimal HUNDRED = new BigDecimal(100);

    protected final BigDecimal quantity;
    protected final BigDecimal taxRate;
    protected final String discountMode;
    protected final BigDecimal discountRate;
    protected final int precision;
    protected final BigDecimal adjustAmount;
    protected final BigDecimal discountAmt;

    /**
     * Every result stays zero until calculate() runs in a subclass.
     */
    protected BigDecimal unitprice = BigDecimal.ZERO;
    protected BigDecimal taxunitprice = BigDecimal.ZERO;
    protected BigDecimal actunitprice = BigDecimal.ZERO;
    protected BigDecimal acttaxunitprice = BigDecimal.ZERO;
    protected BigDecimal discountamount = BigDecimal.ZERO;
    protected BigDecimal amount = BigDecimal.ZERO;
    protected BigDecimal tax = BigDecimal.ZERO;
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;

    protected AbstractPriceCalculator(BigDecimal quantity, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
            int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        this.quantity = nz(quantity);
        // An entry of 13 becomes 0.13; dividing by 100 always ends in a finite decimal, so the
        // unscaled divide cannot throw.
        this.taxRate = nz(taxRate).divide(HUNDRED);
        // A null mode becomes "NULL" so the string switches below never receive null, which would
        // throw; that mode means no discount.
        this.discountMode = discountMode == null ? "NULL" : discountMode;
        this.discountRate = nz(discountRate);
        this.precision = precision;
        this.adjustAmount = nz(adjustAmount);
        this.discountAmt = nz(discountAmt);
    }

    protected static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    protected BigDecimal amt(BigDecimal value) {
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    protected static BigDecimal price(BigDecimal value) {
        return value.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
    }

    /** 由单价（未税或含税）按折扣方式得出的一行折扣额 */
    protected BigDecimal discountOf(BigDecimal price) {
        // PERCENT with quantity 10, price 20 and rate 5 gives 10 × 20 × 5 / 100 = 10.00; PERUNIT
        // reads discountRate as an amount per unit; TOTAL ignores the price.
        switch (discountMode) {
            case "PERCENT":
                return amt(quantity.multiply(price).multiply(discountRate).divide(HUNDRED));
            case "PERUNIT":
                return amt(quantity.multiply(discountRate));
            case "TOTAL":
                return amt(discountAmt);
            default:
                return BigDecimal.ZERO;
        }
    }

    /** 由折后总额倒推的一行折扣额：按比例为折前单价 × 数量 − 折后总额，其余方式为该方式本身的折扣额 */
    protected BigDecimal discountBack(BigDecimal before, BigDecimal total) {
        // For PERCENT, the discount is whatever closes the rounding gap, e.g. quantity 3, price
        // 33.3333333333 and total 90 give 100.00 − 90 = 10.00.
        return "PERCENT".equals(discountMode) ? amt(quantity.multiply(before)).subtract(total) : amt(discountOf(before));
    }

    /**
     * 从金额中扣减的折扣：未税录入时“折扣额”（TOTAL）含税（单位折扣 = 折扣额 / 数量 / (1 + 税率)），扣减其除以 (1 + 税率)
     */
    protected BigDecimal offAmount(BigDecimal discount) {
        // Uses the subclass override of isTaxIncluded: on a pre-tax line, a TOTAL discount of 113
        // at 13% takes 100.00 off the amount.
        return "TOTAL".equals(discountMode) && !isTaxIncluded()
            ? amt(discount.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP)) : discount;
    }

    /** 一行的折扣额（含税）：折扣额方式为录入值，其余为从金额中扣减的折扣 × (1 + 税率) */
    protected BigDecimal taxedDiscount(BigDecimal off) {
        return "TOTAL".equals(discountMode) ? amt(discountAmt) : amt(off.multiply(BigDecimal.ONE.add(taxRate)));
    }

    /** 由折后金额与数量倒推折前单价 */
    protected BigDecimal priceBeforeDiscount(BigDecimal total) {
        // Zero quantity returns 0 instead of dividing by zero.
        if (quantity.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal act = total.divide(quantity, 10, RoundingMode.HALF_UP);
        switch (discountMode) {
            case "PERCENT":
                BigDecimal left = BigDecimal.ONE.subtract(discountRate.divide(HUNDRED));
                // A 100% discount leaves nothing to divide by and returns 0; otherwise total 90,
                // quantity 10 and rate 10 give 9 / 0.9 = 10.
                return left.signum() == 0 ? BigDecimal.ZERO : act.divide(left, 10, RoundingMode.HALF_UP);
            case "PERUNIT":
                return act.add(discountRate);
            case "TOTAL":
                // Adds back the share of the discount that was taken off this base before dividing
                // by quantity.
                return total.add(offAmount(amt(discountAmt))).divide(quantity, 10, RoundingMode.HALF_UP);
            default:
                return act;
        }
    }

    /** 有数量时的实际单价 = 金额 / 数量 */
    protected BigDecimal perUnit(BigDecimal total) {
        return quantity.signum() == 0 ? BigDecimal.ZERO : price(total.divide(quantity, 10, RoundingMode.HALF_UP));
    }

    @Override
    public boolean isTaxIncluded() {
        return false;
    }

    @Override
    public BigDecimal getQuantity() {
        return quantity;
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
    public BigDecimal getDiscountamount() {
        return discountamount;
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
    public BigDecimal getAdjustamt() {
        return adjustAmount;
    }

    /** 外币微调：以录入的税额、金额、价税合计替换计算结果 */
    public void setTax(BigDecimal tax) {
        // These overrides hold only until calculate() runs again, which recomputes every result.
        this.tax = tax;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }
}
