/*
 * Opens the AR or AP opening reconciliation result form in a modal window, passing the key of the
 * initialisation record.
 */
package kd.fi.arapcommon.init;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 期初服务
 */
public class InitServiceHelper {

    /**
     * 期初对账（对账操作在服务端执行）后打开对账结果：应收（isAr）或应付的期初对账表，参数为初始化设置的主键（为空时取当前单据）
     */
    public static void reconciliation(boolean isAr, IFormView view, Object initPk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(isAr ? "ar_initreconciliation" : "ap_initreconciliation");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null initPk falls back to the primary key of the document shown in view.
        parameter.setCustomParam("initId", initPk != null ? initPk : view.getModel().getDataEntity().getPkValue());
        view.showForm(parameter);
    }
}
