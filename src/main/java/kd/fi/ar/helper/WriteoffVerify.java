package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.CheckResult;

/**
 * 财务应收单冲销前校验：单据须已审核，冲销单及已被冲销的单据不能再冲销，期初单据不能冲销
 */
public class WriteoffVerify {

    public static CheckResult check(Object[] pks, boolean isFinBill) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill", "billno,billstatus,iswrittenoff,hadwrittenoff,isperiod",
            new QFilter[] {new QFilter("id", "in", pks)});
        if (bills.length == 0) {
            return new CheckResult(false, ResManager.loadKDString("请先保存单据。", "WriteoffVerify_0", "fi-ar-business"));
        }
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            if (!"C".equals(bill.getString("billstatus"))) {
                return new CheckResult(false, String.format(ResManager.loadKDString("单据%s未审核，不能冲销。", "WriteoffVerify_2", "fi-ar-business"), billNo));
            }
            if (bill.getBoolean("iswrittenoff")) {
                return new CheckResult(false, String.format(ResManager.loadKDString("单据%s为冲销单，不能再冲销。", "WriteoffVerify_3", "fi-ar-business"), billNo));
            }
            if (bill.getBoolean("hadwrittenoff")) {
                return new CheckResult(false, String.format(ResManager.loadKDString("单据%s已被冲销。", "WriteoffVerify_4", "fi-ar-business"), billNo));
            }
            if (isFinBill && bill.getBoolean("isperiod")) {
                return new CheckResult(false, String.format(ResManager.loadKDString("单据%s为期初单据，不能冲销。", "WriteoffVerify_5", "fi-ar-business"), billNo));
            }
        }
        return new CheckResult(true, null);
    }
}
