package kd.fi.ar.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查看核销记录：单据存在核销记录（ar_verifyrecord）时打开核销记录列表，否则提示
 */
public class ViewverHelper {

    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        Object billId = model.getDataEntity().getPkValue();
        QFilter filter = new QFilter("billid", "=", billId).or(new QFilter("entry.e_billid", "=", billId));
        if (billId == null || !QueryServiceHelper.exists("ar_verifyrecord", new QFilter[] {filter})) {
            view.showTipNotification(ResManager.loadKDString("暂无核销记录。", "ViewverHelper_0", "fi-ar-business"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ar_verifyrecord");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setCustomParam("itemKey", evt.getItemKey());
        view.showForm(parameter);
    }
}
