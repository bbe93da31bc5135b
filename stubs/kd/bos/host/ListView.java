// Stand-in for the platform's list of bills: the selected rows come from the store, and an operation acts on each
// selected bill.
package kd.bos.host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(String billFormId, FormShowParameter showParameter, IFormView parentView, List<Object> selectedIds) {
        super("bos_list", showParameter, parentView, new DynamicObject(Store.type(billFormId)));
        this.billFormId = billFormId;
        for (Object id : selectedIds) {
            DynamicObject bill = Store.get(billFormId, id);
            ListSelectedRow row = new ListSelectedRow(bill == null ? id : bill.getPkValue());
            if (bill != null) {
                row.setBillNo(bill.getString("billno"));
            }
            selectedRows.add(row);
        }
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected void runOperation(String operateKey, OperationResult result) {
        String status = Operations.statusAfter(operateKey);
        for (ListSelectedRow row : selectedRows) {
            DynamicObject bill = Store.get(billFormId, row.getPrimaryKeyValue());
            if (bill == null) {
                continue;
            }
            if ("delete".equals(operateKey)) {
                Store.table(billFormId).remove(bill.getPkValue());
                Store.changed().add(billFormId);
            } else if (status != null) {
                bill.set("billstatus", status);
                Store.save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
    }
}
