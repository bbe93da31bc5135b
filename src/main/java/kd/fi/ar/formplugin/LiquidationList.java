/*
 * List-page plugin for liquidation bills, built on ArBaseList. It opens settlement tracking and
 * runs the same pre-operation check and one-time bypass as the edit page, with the flag in this
 * list page's cache. After a confirmed bypass, the log names the selected rows' bill numbers
 * rather than one model value.
 */
package kd.fi.ar.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.ar.helper.ViewsettleHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;

/**
 * 清理单列表插件
 */
public class LiquidationList extends ArBaseList {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("looksettle".equals(key)) {
            // Passes true where the edit page passes false, for the same settlement-tracking
            // action.
            ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if(Objects.equals("true", ignoreCheck)) {
            // Clearing the flag makes the bypass apply to the single reinvoked operation only.
            this.getPageCache().put("ignoreCheck", null);
        }else {
            ArApOperateCheckHelper.operateCheck(this.getView(),args,"SZJK-PRE-0057");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if(Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = (String) e.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            
            // The log key is the first selected bill number, or null when none is selected, while
            // the message lists all numbers as a JSON array: for selected A and B, key A and
            // message ["A","B"].
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
            LogUtil.addOpLog("ar_liquidation", billNos.length>0 ?billNos[0]:null, operateKey, "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        }
    }
}
