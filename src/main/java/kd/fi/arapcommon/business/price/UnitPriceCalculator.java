package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按不含税单价计算：金额 = 数量 × 实际单价，税额 = 金额 × 税率，价税合计 = 金额 + 税额，
 * 折扣额 = 数量 × 单价 − 金额。
 */
public class UnitPriceCalculator extends AbstractPriceCalculator {

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
        BigDecimal discountRate, int precision) {
        super(qty, unitPrice, taxRate, discountMode, discountRate, precision);
    }

    @Override
    public void calculate() {
        unitprice = price;
        taxunitprice = price(price.multiply(taxFactor()));
        actunitprice = discounted(price);
        acttaxunitprice = price(actunitprice.multiply(taxFactor()));
        amount = amt(qty.multiply(actunitprice));
        tax = amt(amount.multiply(taxRate).divide(new BigDecimal(100), PRICE_SCALE, RoundingMode.HALF_UP));
        pricetaxtotal = amount.add(tax);
        discountamount = amt(qty.multiply(price)).subtract(amount);
    }
}
