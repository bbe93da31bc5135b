/*
 * Starts from an entered tax-inclusive unit price, derives the pre-tax unit price, the discount
 * and the price-tax total, then splits out tax and leaves the rest as amount.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按含税单价计算：价税合计 = 数量 × 含税单价 - 折扣额 + 调整金额，税额 = 价税合计 × 税率 / (1 + 税率)
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal price;

    public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision) {
        // Short form with no adjustment and no entered discount amount, so TOTAL mode discounts
        // nothing.
        this(quantity, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(quantity, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
        this.price = nz(taxUnitPrice);
    }

    @Override
    public void calculate() {
        taxunitprice = price(price);
        unitprice = price(price.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP));
        discountamount = discountOf(price);
        // Quantity 10, price 11.30 and a PERCENT discount of 10 give 113.00 − 11.30 = 101.70
        // before the adjustment is added.
        pricetaxtotal = amt(quantity.multiply(price)).subtract(discountamount).add(adjustAmount);
        tax = pricetaxtotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
        amount = pricetaxtotal.subtract(tax);
        // With zero quantity the actual prices fall back to the list prices instead of zero.
        actunitprice = quantity.signum() == 0 ? unitprice : perUnit(amount);
        acttaxunitprice = quantity.signum() == 0 ? taxunitprice : perUnit(pricetaxtotal);
    }

    @Override
    public boolean isTaxIncluded() {
        return true;
    }
}
