// Stand-in for the platform's kd.bos.mvc.list.ListView: the view class of an open list (the host's list view is one).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;
import kd.bos.list.IListView;

public abstract class ListView extends FormView implements IListView {
    protected ListView(String entityId, FormShowParameter showParameter, IFormView parentView, DynamicObject dataEntity) {
        super(entityId, showParameter, parentView, dataEntity);
    }

    /** Reloads the shown rows. */
    public abstract void refresh();
}
