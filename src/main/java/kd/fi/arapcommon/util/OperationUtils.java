package kd.fi.arapcommon.util;

import kd.bos.form.IFormView;

/**
 * 按应用控制按钮：从其他应用打开应收单据时，隐藏产品设置“&lt;应用&gt;.hiddenbuttons”列出的按钮
 */
public class OperationUtils {

    public static void setButtonUnvisibleByAppId(String entity, IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId == null) {
            return;
        }
        String buttons = System.getProperty(appId + ".hiddenbuttons");
        if (buttons != null && !buttons.trim().isEmpty()) {
            view.setVisible(Boolean.FALSE, buttons.replace(" ", "").split(","));
        }
    }
}
