/*
 * Handles the view-settlement button from either a list or a bill form. It resolves one bill id
 * and entity and checks that ar_settlerecord holds a matching record. Only then does it open the
 * settlement view in a new tab, passing both values as custom parameters.
 */
package kd.fi.ar.helper;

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
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 查看结算记录：单据（主单，或债权转移以外结算明细中的单据）存在结算记录时打开结算记录查看界面，否则提示
 */
public class ViewsettleHelper {

    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        Object billId;
        String billEntity;
        if (isList) {
            IListView listView = (IListView) view;
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Exactly one row is needed; zero or several rows end with a tip.
            if (selectedRows.size() != 1) {
                view.showTipNotification(ResManager.loadKDString("请选择一张单据查看结算记录。", "ViewsettleHelper_0", "fi-ar-business"));
                return;
            }
            billId = selectedRows.get(0).getPrimaryKeyValue();
            billEntity = listView.getBillFormId();
        } else {
            billId = model.getDataEntity().getPkValue();
            billEntity = model.getDataEntity().getDataEntityType().getName();
        }
        QFilter notArTrans = new QFilter("settlerelation", "<>", SettleRelationEnum.ARTRANSFER.getValue()); // 结算明细中的单据不计债权转移（同 ArBaseFinBillEdit）
        // The and is built before the or, so the filter reads: mainbillid matches, or an entry's
        // billid matches and the relation is not ARTRANSFER.
        QFilter filter = new QFilter("mainbillid", "=", billId).or(new QFilter("entry.billid", "=", billId).and(notArTrans));
        // A null id skips the query and ends with the no-record tip.
        if (billId == null || !QueryServiceHelper.exists("ar_settlerecord", new QFilter[] {filter})) {
            view.showTipNotification(ResManager.loadKDString("暂无结算记录。", "ViewsettleHelper_1", "fi-ar-business"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ar_viewsettle");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setLookUp(true);
        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("billEntity", billEntity);
        view.showForm(parameter);
    }
}
