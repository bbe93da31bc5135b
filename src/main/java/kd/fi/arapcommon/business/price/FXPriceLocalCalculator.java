/*
 * Runs an FxCalculator, then converts its adjusted foreign tax, its amount or price-tax total, and
 * its adjustment into local currency. Tax is always converted directly. The other local figure is
 * derived by subtraction or addition, so local amount plus local tax equals the local price-tax
 * total despite rounding. The foreign-value getters delegate to the wrapped calculator, and the
 * local getters return zero until calculate() runs.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 外币微调后折算本位币：quotation 为 "1"（间接报价）时除以汇率，否则乘以汇率，按本位币精度舍入；
 * 本位币价税合计 = 本位币金额 + 本位币税额；微调应收金额（外币价税合计折本位币）时本位币价税合计由价税合计折算，本位币金额 = 本位币价税合计 - 本位币税额
 */
public class FXPriceLocalCalculator {

    private final FxCalculator calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final String quotation;

    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;

    public FXPriceLocalCalculator(FxCalculator calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        calculator.calculate();
        taxLocal = local(calculator.getTax());
        // When price-tax total is the base, rate 7, total 113.00 and tax 13.00 give a local total
        // of 791.00, tax of 91.00 and amount of 700.00.
        if (calculator.isFxPriceTaxTotal()) {
            priceTaxTotalLocal = local(calculator.getPricetaxtotal());
            amountLocal = priceTaxTotalLocal.subtract(taxLocal);
        } else {
            amountLocal = local(calculator.getAmount());
            priceTaxTotalLocal = amountLocal.add(taxLocal);
        }
        // The adjustment is converted on its own and does not enter the balance above.
        adjustamtlocal = local(calculator.getAdjustamt());
    }

    private BigDecimal local(BigDecimal value) {
        if ("1".equals(quotation)) {
            // A zero rate under indirect quotation returns zero at local scale instead of letting
            // divide throw ArithmeticException.
            return exchangeRate.signum() == 0 ? BigDecimal.ZERO.setScale(localPrecision)
                    : value.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        }
        // Under direct quotation, 100 × 6.5 at precision 2 gives 650.00.
        return value.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }

    /** 外币微调不涉及折扣，折扣额为 0 */
    public BigDecimal getDiscountamount() {
        return BigDecimal.ZERO;
    }

    public BigDecimal getDiscountamountLocal() {
        return BigDecimal.ZERO;
    }
}
