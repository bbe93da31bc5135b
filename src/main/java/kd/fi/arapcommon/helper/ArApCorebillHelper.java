/*
 * Opens a modal lookup list of the chosen core bill type. When it closes, the selected bills'
 * numbers and entry sequences are written into the entry, starting at the current row. The two
 * methods are linked by CALLBACK_ID: the plugin named in showCoreBillF7 must route that close
 * callback to closeCoreBillF7.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 核心单据：按分录的核心单据类型打开单据列表选择，选回的单据号、行号依次填到当前行起的分录行
 */
public class ArApCorebillHelper {

    public static final String CALLBACK_ID = "coreBill";

    public static void showCoreBillF7(String coreBillType, IFormView view, String pluginName) {
        if (coreBillType == null || coreBillType.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择核心单据类型。", "ArApCorebillHelper_0", "fi-arapcommon"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(coreBillType);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, CALLBACK_ID));
        view.showForm(parameter);
    }

    public static void closeCoreBillF7(IDataModel model, String entryKey, Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows == null || rows.isEmpty()) {
            return;
        }
        int current = model.getEntryCurrentRowIndex(entryKey);
        String coreBillType = (String) model.getValue("e_corebilltype", current);
        int count = model.getEntryRowCount(entryKey);
        // Rows are appended after the last row so all selections fit. For example, current row 2
        // with three selections and a count of 4 appends one row.
        if (current + rows.size() > count) {
            model.appendEntryRow(entryKey, count - 1, current + rows.size() - count);
        }
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            // Every filled row takes the core bill type of the row that was current when the
            // lookup closed.
            model.setValue("e_corebilltype", coreBillType, current + i);
            model.setValue("e_corebillno", row.getBillNo(), current + i);
            if (row.getEntryPrimaryKeyValue() != null) {
                // The sequence is stored one-based from the row key. Rows whose selection has no
                // entry key keep their previous sequence.
                model.setValue("e_corebillentryseq", row.getRowKey() + 1, current + i);
            }
        }
    }
}
