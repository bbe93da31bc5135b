// Stand-in for the platform's kd.bos.list.IListView: an open list of bills.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    java.util.List<Long> getSelectedMainOrgIds();
}
