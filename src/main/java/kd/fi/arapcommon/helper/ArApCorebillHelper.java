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
 * 核心单据：按分录的核心单据类型打开单据列表选择核心单据，选回后填入核心单据号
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

    /** 选回的核心单据：当前行填入核心单据号和行号 */
    public static void closeCoreBillF7(IDataModel model, String entryKey, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        ListSelectedRow selected = ((ListSelectedRowCollection) returnData).get(0);
        int row = model.getEntryCurrentRowIndex(entryKey);
        String coreBillType = (String) model.getValue("e_corebilltype", row);
        DynamicObject coreBill = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(), coreBillType);
        model.setValue("e_corebillno", coreBill == null ? selected.getBillNo() : coreBill.getString("billno"), row);
        model.setValue("e_corebillentryseq", 1, row);
    }
}
