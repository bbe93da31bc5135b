/*
 * Small helpers shared by receivable edit plug-ins: spotting a pushed-down new bill, setting
 * base-data fields by primary key, empty checks and panel collapsing.
 */
package kd.fi.ar.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收单据编辑插件基类（财务应收单、业务应收单、收款单、发票的旧版编辑界面）
 */
public class ArBaseEdit extends AbstractBillPlugIn {

    /** 下推生成的新单：新增状态且单据带有源单类型 */
    protected boolean isBotpNew() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (!(parameter instanceof BillShowParameter) || ((BillShowParameter) parameter).getStatus() != OperationStatus.ADDNEW) {
            return false;
        }
        DynamicObject bill = this.getModel().getDataEntity();
        // containsProperty makes entities without a sourcebilltype field return false instead of
        // failing.
        return bill.containsProperty("sourcebilltype") && EmptyUtils.isNotEmpty(bill.get("sourcebilltype"));
    }

    /** 基础资料字段按对象主键赋值，对象为空时清空 */
    protected void setValue(IDataModel model, String key, DynamicObject value) {
        model.setValue(key, value == null ? null : value.getPkValue());
    }

    /** 空值、空文本、空集合与数值 0 都视为空 */
    protected boolean isEmpty(Object value) {
        return EmptyUtils.isEmpty(value);
    }

    /** 设置面板能否折叠 */
    protected void setCollapsible(String key, boolean collapsible) {
        // The key must name a container control on this view.
        kd.bos.form.container.Container container = this.getControl(key);
        container.setCollapsible(collapsible);
    }
}
