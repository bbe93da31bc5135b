package kd.fi.arapcommon.service;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 批量修改分录：打开批量修改设置或批量修改界面，关闭后由插件（actionId "editinbulk"）把改过的行写回单据
 */
public class EditInBulkService {

    protected final IFormView view;
    protected final String pluginName;

    public EditInBulkService(IFormView view, String pluginName) {
        this.view = view;
        this.pluginName = pluginName;
    }

    public void showEditSettingsInBulk() {
        show("ap_editsettingsinbulk", "editsettingsinbulk");
    }

    public void showEditInBulk() {
        show("ap_editinbulk", "editinbulk");
    }

    private void show(String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", view.getEntityId());
        parameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
        view.showForm(parameter);
    }
}
