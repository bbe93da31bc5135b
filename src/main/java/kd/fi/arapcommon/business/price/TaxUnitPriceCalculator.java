package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按含税单价计算：价税合计 = 数量 × 实际含税单价，金额 = 价税合计 ÷ (1 + 税率)，税额 = 价税合计 − 金额，
 * 折扣额 = 数量 × 含税单价 − 价税合计。
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
        BigDecimal discountRate, int precision) {
        super(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
    }

    @Override
    public void calculate() {
        taxunitprice = price;
        unitprice = price(price.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP));
        acttaxunitprice = discounted(price);
        actunitprice = price(acttaxunitprice.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP));
        pricetaxtotal = amt(qty.multiply(acttaxunitprice));
        amount = amt(pricetaxtotal.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP));
        tax = pricetaxtotal.subtract(amount);
        discountamount = amt(qty.multiply(price)).subtract(pricetaxtotal);
    }
}
