package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.model.BaseBillModel;

/**
 * 折扣：行折扣额与折扣率互算，整单折扣按行金额比例分摊
 */
public class DiscountAmtHelper {

    /**
     * 改折扣额时反算折扣率：折扣率(%) = 折扣额 / (数量 × 单价) × 100，单位折扣额 = 折扣额 / 数量（单价按是否含税取含税单价或单价）
     */
    public void setRowDiscountRate(int row, IDataModel model, String key, BaseBillModel billModel) {
        if (!billModel.E_DISCOUNTAMOUNT.equals(key)) {
            return;
        }
        String mode = (String) model.getValue(billModel.E_DISCOUNTMODE, row);
        BigDecimal discountAmt = (BigDecimal) model.getValue(billModel.E_DISCOUNTAMOUNT, row);
        BigDecimal qty = (BigDecimal) model.getValue(billModel.E_QUANTITY, row);
        boolean includeTax = Boolean.TRUE.equals(model.getValue(billModel.HEAD_ISINCLUDETAX));
        BigDecimal price = (BigDecimal) model.getValue(includeTax ? billModel.E_TAXUNITPRICE : billModel.E_UNITPRICE, row);
        if (qty.signum() == 0) {
            return;
        }
        BigDecimal rate;
        if ("PERCENT".equals(mode) && price.signum() != 0) {
            rate = discountAmt.multiply(new BigDecimal(100)).divide(qty.multiply(price), 2, RoundingMode.HALF_UP);
        } else if ("PERUNIT".equals(mode)) {
            rate = discountAmt.divide(qty, 6, RoundingMode.HALF_UP);
        } else {
            return;
        }
        model.beginInit();
        model.setValue(billModel.E_DISCOUNTRATE, rate, row);
        model.endInit();
    }

    /** 整单折扣：折扣额（discountMap 的 discountamount）按各非赠品行价税合计比例分摊到行折扣额，尾差放最后一行 */
    public void setEntryDiscountAmt(BaseBillModel billModel, IDataModel model, Map<String, Object> discountMap) {
        BigDecimal total = new BigDecimal(String.valueOf(discountMap.get("discountamount")));
        BigDecimal base = BigDecimal.ZERO;
        int last = -1;
        int rows = model.getEntryRowCount(billModel.ENTRY);
        for (int i = 0; i < rows; i++) {
            if (!Boolean.TRUE.equals(model.getValue(billModel.E_ISPRESENT, i))) {
                base = base.add((BigDecimal) model.getValue("e_recamount", i));
                last = i;
            }
        }
        if (base.signum() == 0) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal rest = total;
        for (int i = 0; i <= last; i++) {
            if (Boolean.TRUE.equals(model.getValue(billModel.E_ISPRESENT, i))) {
                continue;
            }
            BigDecimal share = i == last ? rest : total.multiply((BigDecimal) model.getValue("e_recamount", i)).divide(base, precision, RoundingMode.HALF_UP);
            rest = rest.subtract(share);
            model.beginInit();
            model.setValue(billModel.E_DISCOUNTAMOUNT, share, i);
            model.endInit();
        }
    }

    /** 打开整单折扣界面（ap_totaldiscount），关闭后回调 ap_totaldiscount */
    public void discountShowForm(IFormView view, AbstractFormPlugin plugin, BaseBillModel billModel) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_totaldiscount");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", billModel.ENTITY);
        parameter.setCustomParam("currency", ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        parameter.setCloseCallBack(new CloseCallBack(plugin, "ap_totaldiscount"));
        view.showForm(parameter);
    }
}
