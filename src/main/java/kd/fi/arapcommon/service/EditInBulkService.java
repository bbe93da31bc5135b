package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 批量编辑分录：打开批量编辑界面（ap_editinbulk）或其设置界面（ap_editsettingsinbulk），关闭后回调 editinbulk
 */
public class EditInBulkService {

    protected final IFormView view;
    protected final String pluginName;

    public EditInBulkService(IFormView view, String pluginName) {
        this.view = view;
        this.pluginName = pluginName;
    }

    public void showEditSettingsInBulk() {
        show("ap_editsettingsinbulk", new ArrayList<>());
    }

    public void showEditInBulk() {
        List<Object> rowIds = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entry")) {
            rowIds.add(row.getPkValue());
        }
        show("ap_editinbulk", rowIds);
    }

    private void show(String formId, List<Object> rowIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", view.getEntityId());
        parameter.setCustomParam("rowIds", rowIds);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "editinbulk"));
        view.showForm(parameter);
    }
}
