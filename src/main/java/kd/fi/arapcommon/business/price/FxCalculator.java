/*
 * Rebalances one line's foreign-currency tax, amount and price-tax total after a manual entry,
 * keeping amount + tax = price-tax total, while the adjustment passes through unchanged. The
 * constructor turns nulls into zero, calculate() rewrites one of the three values according to the
 * mode and the field that was entered, and the getters read the result.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 外币微调计算：按录入的税额、金额、价税合计重新配平一行原币金额。
 * 微调金额（isFx）时金额、税额为准，价税合计 = 金额 + 税额；改价税合计时金额 = 价税合计 - 税额。
 * 微调应收金额（isFxPriceTaxTotal）时价税合计为准：改税额或价税合计时金额 = 价税合计 - 税额，改金额时税额 = 价税合计 - 金额。
 */
public class FxCalculator {

    private final boolean isFx;
    private final boolean isFxPriceTaxTotal;
    private final boolean inputTax;
    private final boolean inputAmount;
    private final boolean inputPriceTaxTotal;
    private final boolean inputAdjust;

    private BigDecimal tax;
    private BigDecimal amount;
    private BigDecimal pricetaxtotal;
    private final BigDecimal adjustamt;

    public FxCalculator(BigDecimal tax, BigDecimal amount, BigDecimal pricetaxtotal, BigDecimal adjustamt, boolean isFx,
            boolean isFxPriceTaxTotal, boolean inputTax, boolean inputAmount, boolean inputPriceTaxTotal, boolean inputAdjust) {
        this.tax = nz(tax);
        this.amount = nz(amount);
        this.pricetaxtotal = nz(pricetaxtotal);
        this.adjustamt = nz(adjustamt);
        this.isFx = isFx;
        this.isFxPriceTaxTotal = isFxPriceTaxTotal;
        this.inputTax = inputTax;
        this.inputAmount = inputAmount;
        this.inputPriceTaxTotal = inputPriceTaxTotal;
        this.inputAdjust = inputAdjust;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public void calculate() {
        // In this mode the total wins: an entered amount of 100 against a total of 113 sets tax to
        // 13, and any other entry recomputes amount.
        if (isFxPriceTaxTotal) {
            if (inputAmount) {
                tax = pricetaxtotal.subtract(amount);
            } else {
                amount = pricetaxtotal.subtract(tax);
            }
        } else if (isFx && inputPriceTaxTotal) {
            amount = pricetaxtotal.subtract(tax);
        } else {
            pricetaxtotal = amount.add(tax);
        }
    }

    public boolean isFxPriceTaxTotal() {
        return isFxPriceTaxTotal;
    }

    public boolean isInputAdjust() {
        return inputAdjust;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }
}
