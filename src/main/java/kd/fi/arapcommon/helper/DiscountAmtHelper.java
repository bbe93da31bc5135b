package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.arapcommon.model.BillModel;

/**
 * 折扣额：折扣方式为“折扣额”（TOTAL）时，单位折扣 = 折扣额 / 数量
 */
public class DiscountAmtHelper {

    public void setRowDiscountRate(int rowIndex, IDataModel model, String key, BillModel billModel) {
        if (!"TOTAL".equals(model.getValue(billModel.getDiscountMode(), rowIndex))) {
            return;
        }
        BigDecimal qty = (BigDecimal) model.getValue(billModel.getQuantity(), rowIndex);
        BigDecimal discountAmt = (BigDecimal) model.getValue(billModel.getDiscountAmount(), rowIndex);
        if (qty == null || qty.signum() == 0 || discountAmt == null) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int scale = currency == null ? 2 : currency.getInt("priceprecision");
        model.setValue(billModel.getDiscountRate(), discountAmt.divide(qty, scale, RoundingMode.HALF_UP), rowIndex);
    }
}
