/*
 * Rebalances local-currency tax, amount and price-tax total after a local entry, keeping amount +
 * tax = total; the local adjustment passes through unchanged.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 本位币微调：录入本位币税额或金额后配平本位币价税合计；微调应收金额时本位币价税合计不变，改税额则金额 = 价税合计 - 税额，
 * 改金额则税额 = 价税合计 - 金额；否则本位币价税合计 = 本位币金额 + 本位币税额
 */
public class FxLocalCalculator {

    private BigDecimal taxLocal;
    private BigDecimal amountLocal;
    private BigDecimal priceTaxTotalLocal;
    private final BigDecimal adjustLocal;
    private final boolean isFxPriceTaxTotal;
    private final boolean inputTax;
    private final boolean inputAmount;

    public FxLocalCalculator(BigDecimal taxLocal, BigDecimal amountLocal, BigDecimal priceTaxTotalLocal, BigDecimal adjustLocal,
            boolean isFx, boolean isFxPriceTaxTotal, boolean isFxLocal, boolean inputTax, boolean inputAmount) {
        this.taxLocal = nz(taxLocal);
        this.amountLocal = nz(amountLocal);
        this.priceTaxTotalLocal = nz(priceTaxTotalLocal);
        this.adjustLocal = nz(adjustLocal);
        this.isFxPriceTaxTotal = isFxPriceTaxTotal;
        this.inputTax = inputTax;
        this.inputAmount = inputAmount;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public void calculate() {
        // A local total of 791.00 with an entered tax of 92.00 gives an amount of 699.00; if both
        // input flags are set, this tax branch runs first.
        if (isFxPriceTaxTotal && inputTax) {
            amountLocal = priceTaxTotalLocal.subtract(taxLocal);
        } else if (isFxPriceTaxTotal && inputAmount) {
            taxLocal = priceTaxTotalLocal.subtract(amountLocal);
        } else {
            // Also reached when the price-tax-total mode is on but neither field was entered,
            // which rebuilds the total from amount and tax.
            priceTaxTotalLocal = amountLocal.add(taxLocal);
        }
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

    public BigDecimal getAdjustLocal() {
        return adjustLocal;
    }
}
