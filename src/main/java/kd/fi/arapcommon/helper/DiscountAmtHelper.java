package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.arapcommon.model.BillModel;
import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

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

    /** 整单折扣：折扣额（discountMap 的 discountamount）按各非赠品行价税合计比例分摊为行折扣额，尾差放最后一行 */
    public void setEntryDiscountAmt(BillModel billModel, IDataModel model, Map<String, Object> discountMap) {
        BigDecimal total = new BigDecimal(String.valueOf(discountMap.get("discountamount")));
        BigDecimal base = BigDecimal.ZERO;
        int last = -1;
        int rows = model.getEntryRowCount(billModel.getEntry());
        for (int i = 0; i < rows; i++) {
            if (!Boolean.TRUE.equals(model.getValue("e_ispresent", i))) {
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
        model.beginInit();
        for (int i = 0; i <= last; i++) {
            if (Boolean.TRUE.equals(model.getValue("e_ispresent", i))) {
                continue;
            }
            BigDecimal share = i == last ? rest : total.multiply((BigDecimal) model.getValue("e_recamount", i)).divide(base, precision, RoundingMode.HALF_UP);
            rest = rest.subtract(share);
            model.setValue(billModel.getDiscountAmount(), share, i);
        }
        model.endInit();
    }

    /** 打开整单折扣界面（ap_totaldiscount），关闭后回调 ap_totaldiscount */
    public void discountShowForm(IFormView view, AbstractFormPlugin plugin, BillModel billModel) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_totaldiscount");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entry", billModel.getEntry());
        parameter.setCustomParam("currency", ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        parameter.setCloseCallBack(new CloseCallBack(plugin, "ap_totaldiscount"));
        view.showForm(parameter);
    }
}
