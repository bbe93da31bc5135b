package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 本位币计算：先用原币计算器算出原币各值，再按汇率折成本位币（直接标价乘、间接标价 "1" 除），按本位币金额精度四舍五入；
 * 本位币税额 = 本位币价税合计 − 本位币金额。
 */
public class PriceLocalCalculator implements IPriceCalculate {
    private final IPriceCalculate calculator;
    private final BigDecimal rate;
    private final int localPrecision;
    private final String quotation;
    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
    private BigDecimal discountamountlocal = BigDecimal.ZERO;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal rate, int localPrecision) {
        this(calculator, rate, localPrecision, "0");
    }

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal rate, int localPrecision, String quotation) {
        this.calculator = calculator;
        this.rate = rate == null ? BigDecimal.ZERO : rate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    private BigDecimal local(BigDecimal value) {
        if ("1".equals(quotation)) {
            return rate.signum() == 0 ? BigDecimal.ZERO.setScale(localPrecision) : value.divide(rate, localPrecision, RoundingMode.HALF_UP);
        }
        return value.multiply(rate).setScale(localPrecision, RoundingMode.HALF_UP);
    }

    @Override
    public void calculate() {
        calculator.calculate();
        amountlocal = local(calculator.getAmount());
        pricetaxtotallocal = local(calculator.getPricetaxtotal());
        taxlocal = pricetaxtotallocal.subtract(amountlocal);
        discountamountlocal = local(calculator.getDiscountamount());
    }

    @Override
    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    @Override
    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    @Override
    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    @Override
    public BigDecimal getTax() {
        return calculator.getTax();
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    @Override
    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }
}
