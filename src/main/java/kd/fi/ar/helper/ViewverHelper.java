/*
 * Handles the view-voucher button. It gathers the selected bill ids from a list, or the current
 * bill's id from a form, and looks up their voucher ids in ai_daptracker. It then opens the
 * gl_voucher list filtered to those ids in a new tab, or shows a tip when there are none.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查看凭证：单据（列表选中的单据）生成的凭证（凭证关联 ai_daptracker：sourcebillid 单据、voucherid 凭证）存在时打开凭证列表，否则提示
 */
public class ViewverHelper {

    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        List<Object> billIds = new ArrayList<>();
        if (isList) {
            ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
            // Unlike the settlement view, any number of rows above zero is accepted.
            if (selectedRows.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ViewverHelper_0", "fi-ar-business"));
                return;
            }
            selectedRows.forEach(row -> billIds.add(row.getPrimaryKeyValue()));
        } else {
            billIds.add(model.getDataEntity().getPkValue());
        }
        List<Object> voucherIds = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query("ai_daptracker", "voucherid", new QFilter[] {new QFilter("sourcebillid", "in", billIds)})) {
            // A voucher linked to several bills is added once per link; the in filter below treats
            // the repeats as one.
            voucherIds.add(link.get("voucherid"));
        }
        if (voucherIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据没有生成凭证。", "ViewverHelper_1", "fi-ar-business"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("gl_voucher");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", voucherIds));
        // The clicked item's key is passed to the voucher list as itemKey.
        parameter.setCustomParam("itemKey", evt.getItemKey());
        view.showForm(parameter);
    }
}
