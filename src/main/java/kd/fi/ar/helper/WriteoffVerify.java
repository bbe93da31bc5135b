/*
 * Checks finance receivable bills before write-off. Unlike the revenue-confirmation check, it
 * gathers one message per failing bill instead of stopping at the first. Messages are joined by
 * line breaks, and a pass carries no message.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * 财务应收单冲销前校验：只有已审核、非期初、未冲销且本身不是冲销单的单据允许冲销
 */
public class WriteoffVerify {

    public static CheckResult check(Object[] pks, boolean isList) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill", "billno,billstatus,isperiod,iswrittenoff,hadwrittenoff",
                new QFilter[] {new QFilter("id", "in", pks)});
        List<String> errors = new ArrayList<>();
        // A key with no saved bill loads nothing here and so adds no message.
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            // The else-if chain reports only the first failed rule per bill, e.g. an unaudited
            // opening bill yields just the audit message, while two failing bills yield two lines.
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                errors.add(String.format(ResManager.loadKDString("单据%s：只有已审核的单据允许冲销。", "WriteoffVerify_0", "fi-ar-business"), billNo));
            } else if (bill.getBoolean("isperiod")) {
                errors.add(String.format(ResManager.loadKDString("单据%s：期初单据不允许冲销。", "WriteoffVerify_1", "fi-ar-business"), billNo));
            } else if (bill.getBoolean("iswrittenoff")) {
                errors.add(String.format(ResManager.loadKDString("单据%s：冲销单不允许再冲销。", "WriteoffVerify_2", "fi-ar-business"), billNo));
            } else if (bill.getBoolean("hadwrittenoff")) {
                errors.add(String.format(ResManager.loadKDString("单据%s：已被冲销，不允许重复冲销。", "WriteoffVerify_3", "fi-ar-business"), billNo));
            }
        }
        return errors.isEmpty() ? new CheckResult() : new CheckResult(false, String.join("\n", errors));
    }
}
