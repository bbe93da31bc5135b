/*
 * Works out per-row unit discounts from discount amounts and spreads a whole-bill discount over
 * the rows. BillModel supplies the field keys for discount mode, quantity, discount amount,
 * discount rate and entry, so one class serves several bill types. discountShowForm opens the
 * whole-bill discount form with a close callback to the given plugin. setEntryDiscountAmt sets
 * each row's share of the entered amount and then calls setRowDiscountRate for that row.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.arapcommon.model.BillModel;

/**
 * 折扣额：折扣方式为“折扣额”（TOTAL）时，单位折扣 = 折扣额 / 数量，非含税录入时再 / (1 + 税率)，按结算币单价精度
 */
public class DiscountAmtHelper {

    public void setRowDiscountRate(int rowIndex, IDataModel model, String key, BillModel billModel) {
        // Only rows whose discount mode is TOTAL are recalculated; other modes keep the stored
        // unit discount.
        if (!"TOTAL".equals(model.getValue(billModel.getDiscountMode(), rowIndex))) {
            return;
        }
        BigDecimal qty = (BigDecimal) model.getValue(billModel.getQuantity(), rowIndex);
        BigDecimal discountAmt = (BigDecimal) model.getValue(billModel.getDiscountAmount(), rowIndex);
        // A zero or missing quantity would divide by zero, so the row is left as is.
        if (qty == null || qty.signum() == 0 || discountAmt == null) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int scale = currency == null ? 2 : currency.getInt("priceprecision");
        BigDecimal discountRate;
        // With tax included, amount 10 over quantity 4 gives 2.50 at price precision 2.
        if ((boolean) model.getValue("isincludetax")) {
            discountRate = discountAmt.divide(qty, scale, RoundingMode.HALF_UP);
        } else {
            BigDecimal taxRate = ((BigDecimal) model.getValue("e_taxrate", rowIndex)).divide(BigDecimal.valueOf(100));
            // The intermediate quotient keeps 10 places so that rounding happens once at the end:
            // amount 10, quantity 4 and tax rate 13 give 2.5 / 1.13 = 2.21.
            discountRate = discountAmt.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), scale, RoundingMode.HALF_UP);
        }
        model.setValue(billModel.getDiscountRate(), discountRate, rowIndex);
    }

    /** 整单折扣：打开整单折扣界面，带入价税合计（录入含税单价时）或金额；关闭后由插件（actionId "ap_totaldiscount"）分摊 */
    public void discountShowForm(IFormView view, Object plugin, BillModel billModel) {
        IDataModel model = view.getModel();
        boolean includeTax = (boolean) model.getValue("isincludetax");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_totaldiscount");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("isincludetax", includeTax);
        // The base amount matches the one setEntryDiscountAmt spreads over: recamount with tax,
        // amount without.
        parameter.setCustomParam("totalamount", model.getValue(includeTax ? "recamount" : "amount"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "ap_totaldiscount"));
        view.showForm(parameter);
    }

    /**
     * 整单折扣额（discountamount）按各非赠品行的价税合计（录入含税单价时）或金额占比分摊为各行折扣额，尾差计入最后一行；
     * 分摊后按折扣额重算单位折扣
     */
    public void setEntryDiscountAmt(BillModel billModel, IDataModel model, Map<String, Object> discountMap) {
        BigDecimal total = new BigDecimal(String.valueOf(discountMap.get("discountamount")));
        String amountKey = (boolean) model.getValue("isincludetax") ? "e_recamount" : "e_amount";
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        List<Integer> rows = new ArrayList<>();
        BigDecimal base = BigDecimal.ZERO;
        int count = model.getEntryRowCount(billModel.getEntry());
        for (int i = 0; i < count; i++) {
            // Gift rows take no share and do not count toward the base.
            if (!(boolean) model.getValue("e_ispresent", i)) {
                rows.add(i);
                base = base.add((BigDecimal) model.getValue(amountKey, i));
            }
        }
        // With no eligible row or a zero base nothing is spread, which also avoids dividing by
        // zero.
        if (rows.isEmpty() || base.signum() == 0) {
            return;
        }
        BigDecimal left = total;
        for (int n = 0; n < rows.size(); n++) {
            int row = rows.get(n);
            // Every row but the last gets total × row amount / base, rounded to amount precision;
            // the last takes what is left, so the shares add up to the total exactly. For a total
            // of 10 over three rows of 1, the shares are 3.33, 3.33 and 3.34.
            BigDecimal share = n == rows.size() - 1 ? left
                    : total.multiply((BigDecimal) model.getValue(amountKey, row)).divide(base, precision, RoundingMode.HALF_UP);
            left = left.subtract(share);
            // Setting the amount between beginInit and endInit keeps the model from firing its
            // change handling for it, so the unit discount is recomputed directly after.
            model.beginInit();
            model.setValue(billModel.getDiscountAmount(), share, row);
            model.endInit();
            setRowDiscountRate(row, model, billModel.getDiscountAmount(), billModel);
        }
    }
}
