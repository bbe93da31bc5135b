/*
 * Sets the display scale of the discount rate field from the current entry row's discount mode and
 * the document currency, and gives a currency's amount precision, defaulting to 2.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DecimalEdit;

/**
 * 精度：折扣方式为折扣率时单位折扣(率)按百分比两位小数，单位折扣额、折扣额时按结算币单价精度
 */
public class PrecisionHelper {

    public static void setDiscountRatePrecision(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int row = model.getEntryCurrentRowIndex("entry");
        // With no entry rows the mode counts as percent, and the short-circuit means the row's
        // mode is never read.
        boolean isPercent = model.getEntryRowCount("entry") == 0 || "PERCENT".equals(model.getValue("e_discountmode", row));
        // For example, mode "PERCENT" gives 2, while another mode with a currency whose
        // priceprecision is 4 gives 4.
        int scale = isPercent || currency == null ? 2 : currency.getInt("priceprecision");
        Control discountRate = view.getControl("e_discountrate");
        if (discountRate instanceof DecimalEdit) {
            ((DecimalEdit) discountRate).setScale(scale);
        }
    }

    /** 币别的金额精度（未设精度时两位） */
    public static int getAmtPrecision(DynamicObject currency) {
        return currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
    }
}
