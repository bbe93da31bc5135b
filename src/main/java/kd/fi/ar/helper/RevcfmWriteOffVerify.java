/*
 * Checks revenue confirmation bills before write-off and stops at the first failure, returning one
 * message for it; when every bill passes it returns a pass with no message.
 */
package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.CheckResult;

/**
 * 收入确认单冲销前校验：单据须已保存且已审核，不能是冲销生成的单据，也不能已被冲销
 */
public class RevcfmWriteOffVerify {

    public static CheckResult check(Object[] pks) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_revcfmbill", "id,billno,billstatus,iswrittenoff,hadwrittenoff",
                new QFilter[] {new QFilter("id", "in", pks)});
        // Fewer loaded bills than keys means some key has no saved bill; a repeated key also trips
        // this, since the in filter loads each bill once.
        if (bills.length < pks.length) {
            return new CheckResult(false, ResManager.loadKDString("请先保存单据。", "RevcfmWriteOffVerify_0", "fi-ar-business"));
        }
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            // Per bill the checks run in this order, so a bill failing several rules reports only
            // the first: status, then generated by write-off, then already written off.
            if (!"C".equals(bill.getString("billstatus"))) {
                return new CheckResult(false, String.format(ResManager.loadKDString("单据%s未审核，不能冲销。", "RevcfmWriteOffVerify_1", "fi-ar-business"), billno));
            }
            if (bill.getBoolean("iswrittenoff")) {
                return new CheckResult(false, String.format(ResManager.loadKDString("单据%s是冲销生成的单据，不能冲销。", "RevcfmWriteOffVerify_2", "fi-ar-business"), billno));
            }
            if (bill.getBoolean("hadwrittenoff")) {
                return new CheckResult(false, String.format(ResManager.loadKDString("单据%s已冲销，不能重复冲销。", "RevcfmWriteOffVerify_3", "fi-ar-business"), billno));
            }
        }
        return new CheckResult(true, null);
    }
}
