/*
 * Opens a modal lookup of receipt or payment bills under a filter given by the caller, then writes
 * the selections back into an entry from the current row onward. The plugin named when opening
 * must route the CALLBACK_ID close callback to closeRecOrPayBillF7.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 预收/预付单据选择：打开收款单（cas_recbill、ar_receivedbill）或付款单选择列表，选回的单据逐行写入预收分录
 */
public class ArApRecOrPayBillHelper {

    public static final String CALLBACK_ID = "recOrPayBill";

    public static void showRecOrPayBillF7(String billType, IFormView view, String pluginName, QFilter filter, boolean isMergeRows) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billType);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setCustomParam("ismergerows", isMergeRows); // 按单据选择时合并行，按分录选择（ispreentry）时不合并
        parameter.setCloseCallBack(new CloseCallBack(pluginName, CALLBACK_ID));
        view.showForm(parameter);
    }

    /**
     * 选回的单据从当前行起逐行写入（y_billtype 取当前行的单据类型，y_billid 为单据 id；按分录处理（ispreentry）时
     * y_billentryid 为选中的分录 id），行不够时新增
     */
    public static void closeRecOrPayBillF7(IDataModel model, String entry, Object returnData) {
        // A cancelled lookup, or any other return type, leaves the entry untouched.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(entry);
        Object billType = model.getValue("y_billtype", row);
        for (ListSelectedRow selected : (ListSelectedRowCollection) returnData) {
            // A new row is created only when the index runs past the end, and it gets the starting
            // row's bill type. Existing rows keep their own bill type.
            if (row >= model.getEntryRowCount(entry)) {
                model.createNewEntryRow(entry);
                model.setValue("y_billtype", billType, row);
            }
            model.setValue("y_billid", selected.getPrimaryKeyValue(), row);
            // ispreentry is read for every row and cast to Boolean, so the header field must hold
            // a value.
            if ((Boolean) model.getValue("ispreentry")) {
                model.setValue("y_billentryid", selected.getEntryPrimaryKeyValue(), row);
            }
            row++;
        }
    }
}
