/*
 * Computes a sales line from a tax-exclusive unit price. Unit prices come first, then amount,
 * discount, tax and the tax-inclusive total, each built from the values before it. The actual unit
 * prices are then derived from those totals.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 按未税单价计算：金额 = 数量 × 单价 - 折扣（折扣额方式为折扣额 / (1 + 税率)）+ 调整金额，税额 = 金额 × 税率；折扣额含税
 */
public class UnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal price;

    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision) {
        this(quantity, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(quantity, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
        this.price = nz(unitPrice);
    }

    @Override
    public void calculate() {
        unitprice = price(price);
        // The tax-inclusive price is the tax-exclusive price times (1 + tax rate). For example, 10
        // at a rate of 0.13 gives 11.30 before price() is applied.
        taxunitprice = price(price.multiply(BigDecimal.ONE.add(taxRate)));
        BigDecimal off = offAmount(discountOf(price));
        // The amount is fixed before tax so that tax and the total can follow from it. The
        // discount is subtracted and the adjustment added after the gross is passed through amt().
        amount = amt(quantity.multiply(price)).subtract(off).add(adjustAmount);
        discountamount = taxedDiscount(off);
        tax = amt(amount.multiply(taxRate));
        pricetaxtotal = amount.add(tax);
        // With zero quantity there is nothing to divide by, so the actual prices fall back to the
        // list prices.
        actunitprice = quantity.signum() == 0 ? unitprice : perUnit(amount);
        acttaxunitprice = quantity.signum() == 0 ? taxunitprice : perUnit(pricetaxtotal);
    }
}
