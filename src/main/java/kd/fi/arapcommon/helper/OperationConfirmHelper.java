/*
 * Opens the modal operation confirmation form with a message, a title and detail lines, and
 * registers a close callback on the given plugin object so the result comes back to it. Both open
 * methods build the same parameters. They differ in the callback id, which is fixed in one and
 * given by the caller in the other, and in whether a warnTitle is passed.
 */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 操作确认：弹出操作确认界面（arap_operationconfirm），列出提示与明细，关闭时以 "operationConfirm" 回调插件
 */
public class OperationConfirmHelper {

    /**
     * The plugin's close-callback handler matches this id to recognise results from
     * openOperationConfirm.
     */
    public static final String CALLBACK_ID = "operationConfirm";

    private final IFormView view;
    private final Object plugin;

    public OperationConfirmHelper(IFormView view, Object plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    /**
     * The confirmation form reads these custom parameters back by these exact keys; onlyShow is
     * passed through as given.
     */
    public void openOperationConfirm(String warn, String title, String warnTitle, List<String> msgs, boolean onlyShow) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("arap_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("warn", warn);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("warnTitle", warnTitle);
        parameter.setCustomParam("msgs", msgs);
        parameter.setCustomParam("onlyShow", onlyShow);
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_ID));
        view.showForm(parameter);
    }

    /** 弹出操作确认界面，关闭时以操作标识 actionId 回调插件 */
    public void openOperateConfirmByActionId(String warn, String title, List<String> msgs, boolean onlyShow, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("arap_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("warn", warn);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msgs", msgs);
        parameter.setCustomParam("onlyShow", onlyShow);
        // Using actionId as the callback id lets one plugin tell several confirmations apart.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}
