/*
 * Keeps a bill's sales organization, salesman and sales group consistent on the form. On a new
 * bill, unless the entity is ar_transferofcredit, the sales org defaults to the bill's org when
 * that org is flagged as a sales org. Changing the sales org clears the salesman and group, and
 * choosing a salesman copies its operator group id into the sales group. The salesman picker,
 * hooked up in registerListener, asks for a sales org first and then offers only sales-type
 * operator groups that the chosen sales org may use.
 */
package kd.fi.ar.formplugin.formservice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据界面布局插件
 */
public class SalesLayoutPlugin extends AbstractBillPlugIn {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker listener is attached here, before the user can open the salesman picker.
        addSalesmanListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Bills of the ar_transferofcredit entity skip this default, so this step never sets their
        // sales org.
        if ("ar_transferofcredit".equals(this.getModel().getDataEntityType().getName())) {
            return;
        }
        Object org = this.getModel().getValue("org");
        // isEmpty is checked first, so a null org never reaches the DynamicObject cast or
        // getBoolean.
        if (ObjectUtils.isEmpty(org) || !((DynamicObject) org).getBoolean("fissale")) {
            this.getModel().setValue("salesorg", null);
        } else {
            getModel().setValue("salesorg", org);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change row is read, and its value is used only by the salesman branch.
        Object newVal = changeData[0].getNewValue();
        if ("salesorg".equals(key)) {
            salesOrgChanged();
        } else if ("salesman".equals(key)) {
            this.salesmanChanged(newVal);
        }
    }

    private void salesmanChanged(Object newVal) {
        // A cleared salesman gives a null group id, so the sales group is cleared along with it.
        Long saleGroupId = newVal == null ? null : ((DynamicObject) newVal).getLong("operatorgrpid");
        this.getModel().setValue("salesgroup", saleGroupId);
    }

    private void salesOrgChanged() {
        this.getModel().setValue("salesman", null);
        this.getModel().setValue("salesgroup", null);
    }

    private void addSalesmanListener() {
        BasedataEdit salesmanF7 = this.getControl("salesman");
        salesmanF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The base filter limits picker rows to operator group type XSZ, and the group-number
            // filter added below narrows it further.
            QFilter filter = new QFilter("opergrptype", "=", "XSZ");
            if (ObjectUtils.isEmpty(this.getModel().getValue("salesorg"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalesLayoutPlugin_0", "fi-ar-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                DynamicObject org = (DynamicObject) this.getModel().getValue("salesorg");
                Long id = org.getLong("id");
                // The groups kept are enabled ('1'), of type XSZ, and either have a control
                // strategy other than "7" or were created by the selected sales org.
                Map<Object, DynamicObject> operatorgroupMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "number", new QFilter[]{new QFilter("enable", "=", Character.valueOf('1')), new QFilter("operatorgrouptype", "=", "XSZ"), (new QFilter("ctrlstrategy", "!=", "7")).or("createorg", "=", id)});
                List<String> groupNos = new ArrayList<>(operatorgroupMap.size());

                for (Map.Entry<Object, DynamicObject> entry : operatorgroupMap.entrySet()) {
                    DynamicObject operatorgroup = entry.getValue();
                    groupNos.add(operatorgroup.getString("number"));
                }

                // When no group matches, the picker is cancelled with a tip instead of applying an
                // "in" filter with an empty list.
                if (!groupNos.isEmpty()) {
                    filter = filter.and(new QFilter("opergrpnumber", "in", groupNos));
                    showParameter.getListFilterParameter().setFilter(filter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询到符合条件的销售组。", "SalesLayoutPlugin_1", "fi-ar-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
            }
        });
    }
}
