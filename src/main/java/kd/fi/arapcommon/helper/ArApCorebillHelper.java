package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核心单据：按核心单据类型打开单据选择列表，选回的单据号、id 写到分录当前行
 */
public class ArApCorebillHelper {

    public static void showCoreBillF7(String coreBillType, IFormView view, String pluginName) {
        if (coreBillType == null || coreBillType.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择核心单据类型。", "ArApCorebillHelper_0", "fi-arapcommon"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(coreBillType);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "coreBill"));
        view.showForm(parameter);
    }

    public static void closeCoreBillF7(IDataModel model, String entry, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(entry);
        ListSelectedRow selected = ((ListSelectedRowCollection) returnData).get(0);
        DynamicObject coreBill = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(), (String) model.getValue("e_corebilltype", row));
        model.setValue("corebillid", selected.getPrimaryKeyValue(), row);
        model.setValue("e_corebillno", coreBill == null ? selected.getBillNo() : coreBill.getString("billno"), row);
    }
}
