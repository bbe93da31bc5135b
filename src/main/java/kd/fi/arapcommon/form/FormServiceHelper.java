package kd.fi.arapcommon.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 表单公共服务
 */
public class FormServiceHelper {

    /** 恢复字段原值，不再触发值更新事件 */
    public static void recoverOldValue(IFormView view, String key, Object oldValue) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, oldValue);
        model.endInit();
        view.updateView(key);
    }

    /** 恢复分录行字段原值，不再触发值更新事件 */
    public static void recoverOldValue(IFormView view, String key, Object oldValue, int row) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, oldValue, row);
        model.endInit();
        view.updateView(key, row);
    }
}
