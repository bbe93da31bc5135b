// Stand-in for the platform's kd.bos.list.BillList: the grid of an open list; its selected rows and focused row.
package kd.bos.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.Store;

public class BillList extends Control {
    private Object focusRowPkId;

    private IListView listView() {
        return (IListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public DynamicObjectType getEntityType() {
        return Store.type(listView().getBillFormId());
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** The row the user works on: the first selected one. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
