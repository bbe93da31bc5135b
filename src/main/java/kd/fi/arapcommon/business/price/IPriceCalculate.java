package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 单价金额计算器：由数量、单价、税率、折扣算出一行的单价、金额、税额、价税合计和折扣额（原币）
 */
public interface IPriceCalculate {

    void calculate();

    BigDecimal getUnitprice();

    BigDecimal getTaxunitprice();

    BigDecimal getActunitprice();

    BigDecimal getActtaxunitprice();

    BigDecimal getAmount();

    BigDecimal getTax();

    BigDecimal getPricetaxtotal();

    BigDecimal getDiscountamount();
}
