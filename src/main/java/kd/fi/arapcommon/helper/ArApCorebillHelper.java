package kd.fi.arapcommon.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 核心单据：按分录的核心单据类型打开单据列表选择，选回的单据号写入当前分录行
 */
public class ArApCorebillHelper {

    public static void showCoreBillF7(String coreBillType, IFormView view, String pluginName) {
        if (StringUtils.isEmpty(coreBillType)) {
            view.showTipNotification(ResManager.loadKDString("请先选择核心单据类型。", "ArApCorebillHelper_0", "fi-arapcommon"));
            return;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(coreBillType, true, 2);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "coreBill"));
        view.showForm(parameter);
    }

    public static void closeCoreBillF7(IDataModel model, String entryKey, Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows == null || rows.isEmpty()) {
            return;
        }
        ListSelectedRow row = rows.get(0);
        int index = model.getEntryCurrentRowIndex(entryKey);
        model.setValue("e_corebillno", row.getBillNo(), index);
        model.setValue("e_corebillentryseq", row.getRowKey() + 1, index);
    }
}
