/*
 * Wraps any IPriceCalculate, optionally runs it, and converts its tax, its discount, and either
 * its amount or its price-tax total into local currency at the given rate and precision. When the
 * wrapped calculator is tax-included, the price-tax total is converted and the local amount is the
 * difference. Otherwise the amount is converted and the local total is the sum, so the three local
 * values always balance. Foreign getters delegate to the wrapped calculator; local values stay
 * zero until calculate() runs and may then be replaced through the setters.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 在原币计算结果上折算本位币：quotation 为 "1"（间接报价）时除以汇率，否则乘以汇率，按本位币精度舍入
 */
public class PriceLocalCalculator {

    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final String quotation;

    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
    private BigDecimal discountamountlocal = BigDecimal.ZERO;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision) {
        // Quotation "0" selects the multiply branch of local().
        this(calculator, exchangeRate, localPrecision, "0");
    }

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this(calculator, exchangeRate, localPrecision, true, quotation);
    }

    /** isCalculate 为 false 时原币已算好（可能已按录入值微调），只折算本位币 */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, boolean isCalculate, String quotation) {
        this.isCalculate = isCalculate;
        this.calculator = calculator;
        // A null rate becomes zero, so direct quotation yields zeros and indirect quotation hits
        // the zero guard.
        this.exchangeRate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        if (isCalculate) {
            // Skipped when isCalculate is false, so values already set on the wrapped calculator,
            // for example through setTax, are not recomputed.
            calculator.calculate();
        }
        taxlocal = local(calculator.getTax());
        discountamountlocal = local(calculator.getDiscountamount());
        // At rate 0.5, a total of 113.00 and tax of 13.00 give a local total of 56.50, tax of 6.50
        // and amount of 50.00.
        if (calculator.isTaxIncluded()) {
            pricetaxtotallocal = local(calculator.getPricetaxtotal());
            amountlocal = pricetaxtotallocal.subtract(taxlocal);
        } else {
            amountlocal = local(calculator.getAmount());
            pricetaxtotallocal = amountlocal.add(taxlocal);
        }
    }

    private BigDecimal local(BigDecimal value) {
        if ("1".equals(quotation)) {
            // A zero rate under indirect quotation returns zero rather than throwing on divide.
            return exchangeRate.signum() == 0 ? BigDecimal.ZERO.setScale(localPrecision)
                    : value.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        }
        return value.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getQuantity() {
        return calculator.getQuantity();
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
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

    private final boolean isCalculate;

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    /**
     * Converted on every call rather than stored, so it tracks the wrapped value even without
     * calculate().
     */
    public BigDecimal getAdjustamtlocal() {
        return local(calculator.getAdjustamt());
    }

    /**
     * Replaced values last only until the next calculate(), which rewrites all four local results.
     */
    public void setAmountlocal(BigDecimal amountlocal) {
        this.amountlocal = amountlocal;
    }

    public void setTaxlocal(BigDecimal taxlocal) {
        this.taxlocal = taxlocal;
    }

    public void setPricetaxtotallocal(BigDecimal pricetaxtotallocal) {
        this.pricetaxtotallocal = pricetaxtotallocal;
    }

    public int getLocalCurrencyPrecison() {
        return localPrecision;
    }
}
