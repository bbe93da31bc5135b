/*
 * Hides receivable-only push buttons on a bill form or a list when the form was opened with an
 * appid parameter other than "ar".
 */
package kd.fi.arapcommon.util;

import kd.bos.form.IFormView;

/**
 * 按打开单据的应用控制按钮：从应收以外的应用（参数 appid）打开时，隐藏只属于应收的下推按钮
 */
public class OperationUtils {

    /**
     * Bill forms and lists use different button keys.
     */
    private static final String[] AR_BILL_BUTTONS = {"bar_pushar"};
    private static final String[] AR_LIST_BUTTONS = {"tblpushap"};

    public static void setButtonUnvisibleByAppId(String entity, IFormView view) {
        hide(view, AR_BILL_BUTTONS);
    }

    public static void setListButtonUnvisibleByAppId(String entity, IFormView view) {
        hide(view, AR_LIST_BUTTONS);
    }

    private static void hide(IFormView view, String[] buttons) {
        Object appId = view.getFormShowParameter().getCustomParam("appid");
        // A missing appid leaves the buttons visible, and so does "ar".
        if (appId != null && !"ar".equals(appId)) {
            view.setVisible(Boolean.FALSE, buttons);
        }
    }
}
