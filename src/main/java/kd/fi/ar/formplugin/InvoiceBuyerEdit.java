/*
 * Backs a dialog for editing an invoice's buyer details, opened from a parent form whose matching
 * fields it copies in when new data is created. Clicks on the buyer name, bank and account fields
 * open selectors, with the buyer selector limited by an orgId passed in by the parent. Choosing a
 * buyer fills tax number, address, phone and bank details, and picking an account from a list
 * fills the account and bank through a close callback. The isBuyerNameChangedByF7 flag lets code
 * write buyername without clearing the chosen buyer. The OK button hands a parameter map back to
 * the parent and closes the dialog.
 */
package kd.fi.ar.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.formplugin.formservice.InvoiceCardService;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.DynamicListHelper;

/**
 * <h1>发票编辑-买方信息</h1>
 * <ol>
 * <li>从父页面带出买方信息的默认值，确认后回传给父页面。</li>
 * </ol>
 */
public class InvoiceBuyerEdit extends AbstractFormPlugin
{
    /**
     * Key of the confirm button; being a constant, it can serve as a case label in click.
     */
    private static final String OK = "btnok";

    @Override
    public void afterCreateNewData(EventObject event)
    {
        super.afterCreateNewData(event);
        // Assumes the dialog was opened as a child view; there is no parent model to copy from
        // otherwise.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Copies each field of this form that also exists by name on the parent; fields the parent
        // lacks keep their new-data defaults.
        for (IDataEntityProperty property : properties)
        {
            String propName = property.getName();
            if (parentModel.getProperty(propName) != null)
            {
                Object propValue = parentModel.getValue(propName);
                // Base-data values are written by primary key rather than as the parent's object,
                // so this model resolves its own reference.
                if (propValue instanceof DynamicObject)
                {
                    DynamicObject obj = (DynamicObject) propValue;
                    model.setValue(propName, obj.getPkValue());
                }
                else
                    model.setValue(propName, propValue);
            }
        }
    }

    @Override
    public void registerListener(EventObject event)
    {
        super.registerListener(event);
        this.addClickListeners("buyerbank","btnok");
        this.addClickListeners("buyername","btnok");
        this.addClickListeners("buyeracct","btnok");
        // The parent must pass orgId as a numeric string; a missing or non-numeric value makes
        // parsing throw while listeners are being registered.
        Long orgId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("orgId"));
        this.filterBuyer(orgId);
    }

    private void filterBuyer(Long orgId) {
        BasedataEdit baseDataCtr = this.getControl("buyer");
        // The lambda captures orgId, so every opening of the buyer selector adds the same
        // org-based base-data filter for whatever list form it shows.
        baseDataCtr.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter=(ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter baseDataFilter= BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(),orgId);
            showParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        });
    }





    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Keys are lower-cased so they match the lower-case case labels whatever case the control
        // key uses.
        String key = source.getKey().toLowerCase();
        BasedataEdit control = null;
        switch (key)
        {
            // Clicking the name or bank text field opens the matching base-data selector by
            // clicking its hidden F7 control.
            case "buyername" :
                control = this.getControl("buyer");
                control.click();
                break;
            case "buyerbank" :
                control = this.getControl("buyerbankf7");
                control.click();
                break;
            case OK :
                btnOk();
                break;
            case "buyeracct":
                buyerAcctShowF7();
                break;
            default :
                break;
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent event)
    {
        super.closedCallBack(event);
        String id = event.getActionId();
        Object returnData = event.getReturnData();

        // Only the account selector registers a callback with this action id; any other id is
        // ignored.
        switch (id)
        {
            case "buyerAcctCallBack" :
                buyerAcctCallBack(returnData);
                break;
            default :
                break;
        }
    }

    /**
     * 回显所选的银行账号信息。
     * @param returnData
     */
    private void buyerAcctCallBack(Object returnData)
    {
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        // An empty or null selection, such as closing the list without choosing, leaves the fields
        // unchanged.
        if (ObjectUtils.isEmpty(returnColl))
            return;
        // Only the first selected row is used; its entry key identifies the bank row and its
        // primary key the record to load.
        ListSelectedRow rowInfo = returnColl.get(0);
        Object entryKey = rowInfo.getEntryPrimaryKeyValue();
        Object pk = rowInfo.getPrimaryKeyValue();
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("buyer");
        String asstactType = basedata.getDataEntityType().getName();
        // The buyer's entity type picks the source: partner bank entries for customers and
        // suppliers, payee records for users.
        if (asstactType.equals("bd_customer") || asstactType.equals("bd_supplier"))
        {
            DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache(pk, asstactType, "bankaccount,accountname,bank,name,entry_bank");
            DynamicObjectCollection bankEntry = customer.getDynamicObjectCollection("entry_bank");
            for (DynamicObject row : bankEntry)
            {
                // Scans the loaded bank entries for the one whose key equals the selected entry
                // key; if none matches, the fields stay as they were.
                if (!row.getPkValue().equals(entryKey))
                    continue;

                this.getModel().setValue("buyeracct", row.getString("bankaccount"));
                this.getModel().setValue("buyerbank", row.getString("bank.name"));
                break;
            }
        }
        else if (asstactType.equals("bos_user"))
        {
            DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingle(pk, "er_payeer", "id,payerbank,payeraccount");
            if (!ObjectUtils.isEmpty(payeerInfo))
            {
                this.getModel().setValue("buyeracct", payeerInfo.getString("payeraccount"));
                this.getModel().setValue("buyerbank", payeerInfo.getString("payerbank.name"));
            }
        }
    }

    /**
     * -1.针对人员则找人员的收款信息就可以，<br/>
     * -2.若是往来单位，那么则看单位客户的银行信息是否有，然后让他选择<br/>
     * -3.没有则需要让用户先去维护银行。
     */
    private void buyerAcctShowF7()
    {
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("buyer");
        // Without a buyer there is nothing to look up, so the user is told to pick one first.
        if (ObjectUtils.isEmpty(basedata))
        {
            getView().showTipNotification(ResManager.loadKDString("请先选择购买方。", "InvoiceBuyerEdit_0", "fi-ar-formplugin"));
            return;
        }
        String asstactType = basedata.getDataEntityType().getName();

        if ("bos_user".equals(asstactType))
        {
            // Checks that the user has at least one payee record before showing the list, so the
            // dialog never opens empty.
            DynamicObject[] infos = getErPayeeInfo(basedata);
            if (infos == null || infos.length == 0)
            {
                getView().showTipNotification(ResManager.loadKDString("请维护对应人员的银行信息。", "InvoiceBuyerEdit_1", "fi-ar-formplugin"));
                return;
            }

            ListShowParameter lsp = ShowFormHelper.createShowListForm("er_payeer", false, 2);
            ListFilterParameter lfp = new ListFilterParameter();

            // Limits the payee list to records whose payer is this buyer.
            lfp.setFilter(new QFilter("payer", "=", basedata.getPkValue()));
            lsp.setListFilterParameter(lfp);
            
            // The action id routes the selection back through closedCallBack to buyerAcctCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "buyerAcctCallBack");
            lsp.setCloseCallBack(closeCallBack);
            
            getView().showForm(lsp);
        }

        else if ("bd_customer".equals(asstactType))
        {
            // Customers and suppliers get the same pre-check against their bank entries; buyers of
            // any other type get no selector.
            DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(), asstactType);
            if (coll == null || coll.isEmpty())
            {
                getView().showTipNotification(ResManager.loadKDString("请维护对应客户的银行信息。", "InvoiceBuyerEdit_2", "fi-ar-formplugin"));
                return;
            }
            ListShowParameter lsp = DynamicListHelper.getCustomerBankInfoShowParameter(basedata.getPkValue());
            
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "buyerAcctCallBack");
            lsp.setCloseCallBack(closeCallBack);
            
            getView().showForm(lsp);
        }

        else if ("bd_supplier".equals(asstactType))
        {
            DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(), asstactType);
            if (coll == null || coll.isEmpty())
            {
                getView().showTipNotification(ResManager.loadKDString("请维护对应供应商的银行信息。", "InvoiceBuyerEdit_3", "fi-ar-formplugin"));
                return;
            }
            ListShowParameter lsp = DynamicListHelper.getSupplierBankInfoShowParameter(basedata.getPkValue());
            
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "buyerAcctCallBack");
            lsp.setCloseCallBack(closeCallBack);
            
            getView().showForm(lsp);
        }
    }



    private void btnOk()
    {
        // The return map is built from this model, so the parent gets the fields as edited here;
        // data is returned before the view closes.
        Map<String,Object> map= InvoiceCardService.initBuyerParamMap(this.getModel());
        this.getView().returnDataToParent(map);
        this.getView().close();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs event)
    {
        super.propertyChanged(event);
        String key = event.getProperty().getName();
        ChangeData[] changeData = event.getChangeSet();
        // Only the first entry of the change set is read, which fits single-field edits.
        Object newValue = changeData[0].getNewValue();

        switch (key)
        {
            // Typing a buyer name by hand clears the linked buyer, unless the name was written by
            // buyerF7Changed.
            case "buyername" :
                buyerChanged((String) newValue);
                break;
            case "buyer" :
                buyerF7Changed(newValue);
                break;
            case "buyerbankf7" :
                buyerbankf7Changed(newValue);
                break;
            default :
                break;
        }
    }

    /**
     * Set true only around programmatic writes of buyername and reset right after; left true,
     * manual name edits would stop clearing the buyer.
     */
    private boolean isBuyerNameChangedByF7 = false;
    private void buyerChanged(String newValue)
    {
        if (!isBuyerNameChangedByF7)
            this.getModel().setValue("buyer", null);
    }

    private void buyerF7Changed(Object newValue)
    {
        IDataModel model = this.getModel();
        // A cleared buyer, including one cleared by buyerChanged, returns early and keeps the
        // name, address and bank values.
        if (newValue == null)
            return;
        DynamicObject customer = (DynamicObject) newValue;
        String name = customer.getString("name");
        if (customer != null && !"bos_user".equals(model.getValue("asstacttype")))
        {
            // Reloads the full partner record by the entity named in asstacttype, since the
            // selector's object may not carry tax, address and phone fields.
            customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(), model.getValue("asstacttype").toString());
            model.setValue("buyertin", customer.get("tx_register_no"));
            model.setValue("buyeraddr", customer.getString("bizpartner_address"));
            model.setValue("buyertel", customer.get("bizpartner_phone"));

            setBankInfo(customer);

            isBuyerNameChangedByF7 = true;
            // The flag brackets this write so the resulting buyername change does not clear the
            // buyer just chosen.
            model.setValue("buyername", name);
            isBuyerNameChangedByF7 = false;
        }

        else if (customer != null && "bos_user".equals(model.getValue("asstacttype")))
        {
            DynamicObject[] erPayeeInfo = getErPayeeInfo(customer);
            isBuyerNameChangedByF7 = true;
            model.setValue("buyername", name);
            isBuyerNameChangedByF7 = false;
            // Payee results are sorted default-first, so row 0 is the default account when one
            // exists; with no payee record, account and bank fields are cleared.
            if (!ObjectUtils.isEmpty(erPayeeInfo) && erPayeeInfo[0] != null)
            {
                model.setValue("buyeracct", erPayeeInfo[0].getString("payeraccount"));
                model.setValue("buyerbank", erPayeeInfo[0].getDynamicObject("payerbank").getString("name"));
                model.setValue("buyerbankf7", erPayeeInfo[0].getPkValue());
            }
            else
            {
                model.setValue("buyeracct", null);
                model.setValue("buyerbank", null);
                model.setValue("buyerbankf7", null);
            }
        }
    }

    /**
     * 取对应往来单位的默认银行账号。
     * 若没有默认的则默认选择第0行
     * @param customer
     */
    private void setBankInfo(DynamicObject customer)
    {
        String acctBank = null;
        String bank = null;
        DynamicObjectCollection bankColls = customer.getDynamicObjectCollection("entry_bank");
        // With no bank entries both fields are set to null, clearing any earlier buyer's account.
        if (bankColls == null || bankColls.size() <= 0)
        {
            this.getModel().setValue("buyeracct", acctBank);
            this.getModel().setValue("buyerbank", bank);
            return;
        }

        // A single entry is used whether or not it is flagged default.
        if (bankColls.size() == 1)
        {
            DynamicObject bankInfo = bankColls.get(0);
            acctBank = bankInfo.getString("bankaccount");
            bank = bankInfo.getString("bank.name");

            this.getModel().setValue("buyeracct", acctBank);
            this.getModel().setValue("buyerbank", bank);
            return;
        }

        // Returns at the first entry flagged default and otherwise falls back to entry 0; for
        // entries [A, B default] it keeps A at i=0 and then writes B at i=1; for [A, B] with no
        // flag it writes A.
        for (int i = 0; i < bankColls.size(); i++)
        {
            DynamicObject bankInfo = bankColls.get(i);
            if (bankInfo.getBoolean("isdefault_bank"))
            {
                acctBank = bankInfo.getString("bankaccount");
                bank = bankInfo.getString("bank.name");

                this.getModel().setValue("buyeracct", acctBank);
                this.getModel().setValue("buyerbank", bank);
                return;
            }
            if (i == 0)
            {
                acctBank = bankInfo.getString("bankaccount");
                bank = bankInfo.getString("bank.name");
            }
        }
        this.getModel().setValue("buyeracct", acctBank);
        this.getModel().setValue("buyerbank", bank);
    }

    private void buyerbankf7Changed(Object newValue)
    {
        DynamicObject bank = (DynamicObject) newValue;
        // Copies the selected bank's name into the text field; clearing the selector leaves the
        // text as it was.
        if (bank != null)
            this.getModel().setValue("buyerbank", bank.get("name"));
    }

	//往来单位为人员时，查询其收款人银行账号，默认账号排在前面
    private DynamicObject[] getErPayeeInfo(DynamicObject basedata)
    {
        // Matches payee records by the buyer's name and enabled flag, as used by both the account
        // selector pre-check and buyerF7Changed.
        QFilter uFilter = new QFilter("name", "=", basedata.getString("name"));
        uFilter = uFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", Long.valueOf(basedata.getLong("id"))));
        QFilter[] qFilters = { uFilter };
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        // Sorting by isdefault descending puts default accounts first, which callers rely on when
        // reading index 0.
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys);
        return defaultAccounts;
    }



}
