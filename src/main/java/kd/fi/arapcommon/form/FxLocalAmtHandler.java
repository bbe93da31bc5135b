/*
 * Checks whether local-currency amounts, typed or imported on a bill, differ from the foreign
 * amount converted at the bill's rate by more than the tolerance set for the entity. Both entry
 * points pair a foreign field with its local field and call overRange, which reads the tolerance,
 * converts and compares.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外币锁定本位币：录入的本位币金额与按汇率折算的值之差不得超过容差方案（bd_tolerance，单据 billentity、容差 tolerance）
 */
public class FxLocalAmtHandler {

    private final String entity;

    public FxLocalAmtHandler(String entity) {
        this.entity = entity;
    }

    /** 界面录入本位币金额（e_localamt / e_taxlocalamt）时是否超出容差 */
    public boolean getFormToleranceServiceResult(int row, String key, BigDecimal newValue, IDataModel model) {
        // Any key other than e_localamt is paired with e_tax.
        String foreignKey = "e_localamt".equals(key) ? "e_amount" : "e_tax";
        return overRange(model, (BigDecimal) model.getValue(foreignKey, row), newValue);
    }

    /** 引入时本位币金额、税额、应收金额是否有超出容差的 */
    public boolean getImportToleranceServiceResult(int row, IDataModel model) {
        return overRange(model, (BigDecimal) model.getValue("e_amount", row), (BigDecimal) model.getValue("e_localamt", row))
            || overRange(model, (BigDecimal) model.getValue("e_tax", row), (BigDecimal) model.getValue("e_taxlocalamt", row))
            || overRange(model, (BigDecimal) model.getValue("e_recamount", row), (BigDecimal) model.getValue("e_reclocalamt", row));
    }

    private boolean overRange(IDataModel model, BigDecimal foreign, BigDecimal local) {
        // The tolerance is queried on every comparison. If no scheme exists for the entity,
        // nothing is ever over range.
        DynamicObject tolerance = QueryServiceHelper.queryOne("bd_tolerance", "tolerance", new QFilter[] {new QFilter("billentity", "=", entity)});
        if (tolerance == null) {
            return false;
        }
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        int precision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
        // Quotation "1" divides by the rate; anything else multiplies. For example, 100 at rate 7
        // gives 700.00 by multiplication, or 14.29 by division at the default precision of 2. A
        // zero rate falls to multiplication and gives 0.
        BigDecimal expected = "1".equals(model.getValue("quotation")) && rate.signum() != 0
            ? foreign.divide(rate, precision, RoundingMode.HALF_UP) : foreign.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        // Only a difference strictly greater than the tolerance counts as over range.
        return expected.subtract(local).abs().compareTo(tolerance.getBigDecimal("tolerance")) > 0;
    }
}
