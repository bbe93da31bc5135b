/*
 * Edit-page plugin for liquidation bills. On bind it limits the liquidation date and shows or
 * hides buttons by parent page. On exchange-rate change it recomputes local amounts. It refreshes
 * after a successful submit, skips the unsaved-change prompt once the bill has a status, and opens
 * settlement tracking. beforeDoOperation and confirmCallBack share an "ignoreCheck" page-cache
 * flag: a Yes on the "opcheck" box sets it and reinvokes the operation, and the next
 * beforeDoOperation consumes it to skip the check once.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.fi.ar.helper.ViewsettleHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 清理单编辑界面插件
 */
public class LiquidationEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        //清理日期不能早于明细行上源单日期的最大值
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        // With no rows the minimum date stays unset and any date can be chosen.
        if (entrys != null && entrys.size() > 0) {
            Date maxDate = null;
            for (DynamicObject entry : entrys) {
                Date billDate = entry.getDate("sourcebilldate");
                // The first row seeds the maximum and later rows replace it only when later; for
                // source dates D1 < D3 < D2 in row order the minimum becomes D2.
                if (maxDate == null) {
                    maxDate = billDate;
                } else {
                    if (maxDate.before(billDate))
                        maxDate = billDate;
                }
            }
            DateEdit date = this.getControl("liquidationdate");
            date.setMinDate(maxDate);
        }
        //清理单查看结算跟踪记录界面，不允许修改
        String entityId = this.getView().getParentView().getEntityId();
        if ("botp_lookuptracker".equals(entityId)) {
            this.getView().setVisible(false, "bar_submit");
        }
        if ("ar_handsettle".equals(entityId) || "ar_settleconsole".equals(entityId)) {
            //手工核销或核销工作台可操作删除分录
            this.getView().setVisible(true, "deleteentry");
        } else {
            this.getView().setVisible(false, "deleteentry");
        }

    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The refresh runs only after a successful submit, so the form reloads the saved bill and
        // its new state.
        if ("submit".equals(key) && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        // Any other callback id or answer leaves the operation cancelled and nothing logged.
        if(Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = (String) e.getCustomVaule();
            // The flag must be set before invokeOperation, because invoking runs
            // beforeDoOperation, which reads and clears it.
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            
            Object billNo = this.getModel().getValue("billno");
            // The bill number from the model and the operation key are logged, marking the
            // operation as run past the check.
            LogUtil.addOpLog("ar_liquidation", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if(Objects.equals("true", ignoreCheck)) {
            // Clearing the flag limits the bypass to exactly one operation; the next one is
            // checked again.
            this.getPageCache().put("ignoreCheck", null);
        }else {
            ArApOperateCheckHelper.operateCheck(this.getView(),args,"SZJK-PRE-0057");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change record is read, so just one row's values are compared.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        IDataModel dataModel = this.getModel();

        switch (key) {
            case "exchangerate":
                if (oldValue == newValue)
                    return;
                // An empty rate shows an error and skips the recompute, leaving earlier local
                // amounts in place.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "LiquidationEdit_1", "fi-ar-formplugin", new Object[0]));
                    break;
                }
                BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");
                String quotation = (String) this.getModel().getValue("quotation");
                DynamicObject bascur = (DynamicObject) dataModel.getValue("basecurrency");
                //本位币金额使用记账本位币币别的精度
                int baseprecision = bascur.getInt("amtprecision");
                BigDecimal liquidationlocalamt = BigDecimal.ZERO;
                int entryRowCount = dataModel.getEntryRowCount("entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    BigDecimal unsettleamt = (BigDecimal) dataModel.getValue("unsettleamt", i);
                    BigDecimal e_lqdlocalamt = BigDecimal.ZERO;
                    // Quotation "1" divides by the rate, otherwise it multiplies: unsettled 100,
                    // rate 4, precision 2 gives 25.00 or 400.00.
                    if ("1".equals(quotation)) {
                        e_lqdlocalamt = unsettleamt.divide(exchangerate, baseprecision, RoundingMode.HALF_UP);
                        // Each row is rounded before it is summed, so the header total always
                        // equals the sum of the row values.
                        liquidationlocalamt = liquidationlocalamt.add(e_lqdlocalamt);
                    } else {
                        e_lqdlocalamt = unsettleamt.multiply(exchangerate).setScale(baseprecision, RoundingMode.HALF_UP);
                        liquidationlocalamt = liquidationlocalamt.add(e_lqdlocalamt);
                    }
                    dataModel.setValue("e_lqdlocalamt", e_lqdlocalamt, i);
                }
                dataModel.setValue("liquidationlocalamt", liquidationlocalamt);
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Once the bill has any status, closing skips the data-change check and no unsaved-changes
        // prompt appears.
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (billstatus != null && !"".equals(billstatus)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("looksettle".equals(key)) {
            // The false flag separates the edit-page call from the list plugin's, which passes
            // true.
            ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), false);
        }
    }
}
