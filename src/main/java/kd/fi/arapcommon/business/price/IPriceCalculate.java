/*
 * Contract for one line's price calculators: calculate() fills the results that the getters then
 * return, and isTaxIncluded tells the currency converters which total to convert.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 价格计算：由数量、单价（或金额）、税率和折扣算出一行的单价、金额与税额
 */
public interface IPriceCalculate {

    void calculate();

    BigDecimal getQuantity();

    BigDecimal getUnitprice();

    BigDecimal getTaxunitprice();

    BigDecimal getActunitprice();

    BigDecimal getActtaxunitprice();

    BigDecimal getDiscountamount();

    BigDecimal getAmount();

    BigDecimal getTax();

    BigDecimal getPricetaxtotal();

    /** 是否由含税价（价税合计）倒算：此时本位币金额 = 本位币价税合计 - 本位币税额 */
    boolean isTaxIncluded();

    /** 调整金额（已含在金额中） */
    BigDecimal getAdjustamt();
}
