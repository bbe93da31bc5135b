/*
 * Starts from an entered pre-tax amount: tax is amount × rate, the total is their sum, and the
 * unit price and discount come from the amount less the adjustment.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 按未税金额（单总价）计算：税额 = 金额 × 税率，单价由金额按折扣方式倒推；折扣额含税
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {

    private final BigDecimal total;

    public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(quantity, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
        this.total = nz(amount);
    }

    @Override
    public void calculate() {
        amount = amt(total);
        // An amount of 100.00 at 13% gives tax of 13.00 and a total of 113.00.
        tax = amt(amount.multiply(taxRate));
        pricetaxtotal = amount.add(tax);
        BigDecimal before = priceBeforeDiscount(amount.subtract(adjustAmount));
        unitprice = price(before);
        taxunitprice = price(before.multiply(BigDecimal.ONE.add(taxRate)));
        // The pre-tax discount is grossed up by the tax rate, so 10.00 at 13% reports 11.30; a
        // TOTAL discount reports the entered value as is.
        discountamount = quantity.signum() == 0 ? BigDecimal.ZERO
            : taxedDiscount(discountBack(before, amount.subtract(adjustAmount)));
        actunitprice = perUnit(amount);
        acttaxunitprice = perUnit(pricetaxtotal);
    }
}
