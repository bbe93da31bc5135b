/*
 * Runs line-price calculations for receivable bill entries. Both build methods read the header's
 * ispricetotal flag and delegate to calculate. calculate picks one of four calculators from two
 * switches, tax-inclusive entry and whether the line total drives the price, and wraps the result
 * in PriceLocalCalculator for local-currency amounts. setRowValue then writes those results back
 * to the same row, so a caller builds first and writes second.
 */
package kd.fi.ar.formplugin.base;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;

/**
 * 应收单据编辑插件基类
 */
public class ArBaseBillPlugin extends AbstractBillPlugIn {

    /**
     * 按单据的录入方式构建分录行的价格计算器并计算：录入含税单价按含税单价或价税合计（单总价）计算，
     * 否则按单价或金额计算；本位币按汇率和标价方式折算
     */
    protected PriceLocalCalculator buildCalculator(IDataModel m, int index) {
        boolean isPriceTotal = (boolean) m.getValue("ispricetotal");
        // Rows flagged e_ispresent are kept off the total-driven path even when ispricetotal is
        // set.
        return calculate(m, index, isPriceTotal && !(boolean) m.getValue("e_ispresent", index));
    }

    /** 赠品行按单价（含税单价）计算：赠品没有可倒算单价的金额 */
    protected PriceLocalCalculator buildCalculatorByPresent(IDataModel m, int index, boolean isPresent) {
        boolean isPriceTotal = (boolean) m.getValue("ispricetotal");
        return calculate(m, index, isPriceTotal && !isPresent);
    }

    /** 计算结果写回分录行：单价、金额和折扣额不再触发值更新，其余字段正常赋值 */
    protected void setRowValue(IDataModel m, PriceLocalCalculator calculator, int index) {
        // Values set between beginInit and endInit raise no change notifications, so updateView is
        // needed afterwards to refresh the row on screen.
        m.beginInit();
        m.setValue("e_unitprice", calculator.getUnitprice(), index);
        m.setValue("e_taxunitprice", calculator.getTaxunitprice(), index);
        m.setValue("e_discountamount", calculator.getDiscountamount(), index);
        m.setValue("e_amount", calculator.getAmount(), index);
        m.setValue("e_recamount", calculator.getPricetaxtotal(), index);
        m.endInit();
        getView().updateView("entry", index);
        m.setValue("e_actunitprice", calculator.getActunitprice(), index);
        m.setValue("e_acttaxunitprice", calculator.getActtaxunitprice(), index);
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("e_discountlocalamt", calculator.getDiscountamountlocal(), index);
        m.setValue("e_localamt", calculator.getAmountlocal(), index);
        m.setValue("e_reclocalamt", calculator.getPricetaxtotallocal(), index);
        // The uninvoiced amount starts at the full price-tax total, and the unconfirmed amount
        // starts at the net amount, both from the same calculation.
        m.setValue("e_uninvoicedamt", calculator.getPricetaxtotal(), index);
        m.setValue("e_unconfirmamt", calculator.getAmount(), index);
    }

    private PriceLocalCalculator calculate(IDataModel m, int index, boolean byTotal) {
        boolean includeTax = (boolean) m.getValue("isincludetax");
        BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
        String discountMode = (String) m.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
        BigDecimal discountAmt = (BigDecimal) m.getValue("e_discountamount", index);
        int precision = amtPrecision((DynamicObject) m.getValue("currency"));
        int localPrecision = amtPrecision((DynamicObject) m.getValue("basecurrency"));
        IPriceCalculate calculator;
        // Tax-inclusive and total-driven reads e_recamount, tax-inclusive only reads
        // e_taxunitprice, total-driven only reads e_amount, and otherwise e_unitprice is read;
        // every calculator also gets quantity, tax rate, discount settings, currency precision and
        // a zero argument.
        if (includeTax && byTotal) {
            calculator = new PriceTaxTotalCalculator(qty, (BigDecimal) m.getValue("e_recamount", index), taxRate, discountMode,
                    discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (includeTax) {
            calculator = new TaxUnitPriceCalculator(qty, (BigDecimal) m.getValue("e_taxunitprice", index), taxRate, discountMode,
                    discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (byTotal) {
            calculator = new PriceTotalCalculator(qty, (BigDecimal) m.getValue("e_amount", index), taxRate, discountMode,
                    discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else {
            calculator = new UnitPriceCalculator(qty, (BigDecimal) m.getValue("e_unitprice", index), taxRate, discountMode,
                    discountRate, precision, BigDecimal.ZERO, discountAmt);
        }
        BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // 汇率为 0 时不按除法折算本位币
        if ("1".equals(quotation) && (rate == null || rate.signum() == 0)) {
            quotation = "0";
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localPrecision, quotation);
        // calculate runs here, so the returned object already holds its results when setRowValue
        // reads them.
        localCalculator.calculate();
        return localCalculator;
    }

    private static int amtPrecision(DynamicObject currency) {
        // A missing currency or base currency falls back to two decimal places.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }
}
