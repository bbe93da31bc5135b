package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.DecimalEdit;

/**
 * 精度控制：单位折扣(率) 按结算币的单价精度显示
 */
public class PrecisionHelper {

    public static void setDiscountRatePrecision(IFormView view) {
        DynamicObject currency = (DynamicObject) view.getModel().getValue("currency");
        DecimalEdit edit = view.getControl("e_discountrate");
        edit.setScale(currency == null ? 2 : currency.getInt("priceprecision"));
    }
}
