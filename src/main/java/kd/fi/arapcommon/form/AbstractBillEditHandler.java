/*
 * Base class for handlers that a bill edit plugin delegates events to. It keeps the plugin and
 * reaches the view and model through it. click and itemClick are left empty for subclasses to
 * override.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;

/**
 * 单据编辑界面的事件处理基类：由编辑插件把事件交给它处理
 */
public abstract class AbstractBillEditHandler {

    private final AbstractBillPlugIn billPlugIn;

    protected AbstractBillEditHandler(AbstractBillPlugIn billPlugIn) {
        this.billPlugIn = billPlugIn;
    }

    public AbstractBillPlugIn getBillPlugIn() {
        return billPlugIn;
    }

    public IFormView getView() {
        return billPlugIn.getView();
    }

    public IBillModel getModel() {
        // The cast assumes the plugin's model is a bill model; any other model throws
        // ClassCastException.
        return (IBillModel) billPlugIn.getModel();
    }

    public void click(EventObject evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }
}
