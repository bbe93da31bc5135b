package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 操作确认：弹出确认界面（ap_operationconfirm）列出提示，确认后回调 operationConfirm
 */
public class OperationConfirmHelper {

    private final IFormView view;
    private final AbstractFormPlugin plugin;

    public OperationConfirmHelper(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    public void openOperationConfirm(String warn, String title, String confirmTitle, List<String> messages, boolean isList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(confirmTitle);
        parameter.setCustomParam("warn", warn);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        parameter.setCustomParam("islist", isList);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "operationConfirm"));
        view.showForm(parameter);
    }
}
