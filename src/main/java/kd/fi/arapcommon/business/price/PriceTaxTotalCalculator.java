/*
 * Works backward from an entered price-tax total. Tax is split out by the tax rate and amount is
 * the remainder. Unit prices and the discount come from the total less the adjustment. The push
 * constructor can then replace the derived unit prices with those of the source document.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按价税合计（单总价）计算：税额 = 价税合计 × 税率 / (1 + 税率)，含税单价由价税合计按折扣方式倒推
 */
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

    private final BigDecimal total;
    private boolean keepPrice;
    private BigDecimal givenUnitPrice;
    private BigDecimal givenTaxUnitPrice;

    public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(quantity, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
        this.total = nz(priceTaxTotal);
    }

    @Override
    public void calculate() {
        pricetaxtotal = amt(total);
        // A total of 113.00 at 0.13 gives 14.69 / 1.13 = 13.00 in tax, leaving an amount of
        // 100.00.
        tax = pricetaxtotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
        amount = pricetaxtotal.subtract(tax);
        // Prices are based on the total less the adjustment, e.g. a total of 113 with an
        // adjustment of 3 prices from 110.
        BigDecimal before = priceBeforeDiscount(pricetaxtotal.subtract(adjustAmount));
        taxunitprice = price(before);
        unitprice = price(before.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP));
        // The discount stays tax-inclusive because the base is already tax-inclusive; zero
        // quantity gives a zero discount.
        discountamount = quantity.signum() == 0 ? BigDecimal.ZERO : discountBack(before, pricetaxtotal.subtract(adjustAmount));
        actunitprice = perUnit(amount);
        acttaxunitprice = perUnit(pricetaxtotal);
        // Applied last, so only the two unit prices are replaced, while amount, tax and actual
        // unit prices keep the values computed from the total.
        if (keepPrice) {
            unitprice = price(givenUnitPrice);
            taxunitprice = price(givenTaxUnitPrice);
        }
    }

    @Override
    public boolean isTaxIncluded() {
        return true;
    }

    /**
     * 下推生成（isBotpPush）且源单带有单价时，沿用源单的单价与含税单价，只由价税合计重算金额与税额
     */
    public PriceTaxTotalCalculator(boolean isBotpPush, BigDecimal unitPrice, BigDecimal taxUnitPrice, BigDecimal quantity,
            BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision,
            BigDecimal adjustAmount, BigDecimal discountAmt) {
        this(quantity, priceTaxTotal, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
        // Prices are kept only for a push with a nonzero tax unit price, and then even a zero
        // given unit price is kept.
        this.keepPrice = isBotpPush && nz(taxUnitPrice).signum() != 0;
        this.givenUnitPrice = nz(unitPrice);
        this.givenTaxUnitPrice = nz(taxUnitPrice);
    }
}
