/*
 * Computes the instalments of a receivable. The start date comes from the payment condition. Each
 * condition term then yields one plan row, with its amount taken from the ratio and rounded to the
 * currency precision; with no terms there is a single full-amount row. The payment condition is
 * reloaded by primary key on every call, and callers pass the result of getTermsDate into
 * calculatePlanRows.
 */
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务应收单收款计划计算。收款条件（bd_reccondition）的分录 entry 每行一期：ratio 收款比例(%)、days 起算日后天数；
 * 起算日由收款条件的 basedate 决定（invoicedate 开票日期，否则业务日期）。
 * 没有收款条件时只有一期：应收金额全额，到期日为单据到期日（未填或早于起算日时为起算日）。
 */
public class FinPlanRowService {

    /** 收款条件的起算日 */
    public Date getTermsDate(DynamicObject bill) {
        DynamicObject payCond = payCond(bill);
        // The invoice date is used only when the condition asks for it and the bill has one;
        // otherwise the business date is used.
        if (payCond != null && "invoicedate".equals(payCond.getString("basedate")) && bill.getDate("invoicedate") != null) {
            return bill.getDate("invoicedate");
        }
        return bill.getDate("bizdate");
    }

    /** 按收款条件分期：各期金额按比例、按结算币精度舍入，尾差留给调用方放在最后一期 */
    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        BigDecimal recAmount = bill.getBigDecimal("recamount");
        DynamicObject currency = bill.getDynamicObject("currency");
        // A missing currency falls back to two decimal places.
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObject payCond = payCond(bill);
        DynamicObjectCollection terms = payCond == null ? null : payCond.getDynamicObjectCollection("entry");
        if (terms == null || terms.isEmpty()) {
            Date dueDate = bill.getDate("duedate");
            // Without terms, the due date may not fall before the start date. When both are null,
            // the row has no due date.
            if (dueDate == null || termsDate != null && dueDate.before(termsDate)) {
                dueDate = termsDate;
            }
            return Collections.singletonList(new PlanRow(dueDate, recAmount, new BigDecimal(100)));
        }
        List<PlanRow> rows = new ArrayList<>(terms.size());
        for (DynamicObject term : terms) {
            BigDecimal ratio = term.getBigDecimal("ratio");
            // Each term is rounded on its own, so the terms may not add up to the total. For
            // example, 10.00 at 33.33/33.33/33.34% gives 3.33 each, totalling 9.99.
            BigDecimal amount = recAmount.multiply(ratio).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP);
            rows.add(new PlanRow(addDays(termsDate, term.getInt("days")), amount, ratio));
        }
        return rows;
    }

    private static DynamicObject payCond(DynamicObject bill) {
        DynamicObject payCond = bill.getDynamicObject("paycond");
        return payCond == null ? null : BusinessDataServiceHelper.loadSingle(payCond.getPkValue(), "bd_reccondition");
    }

    private static Date addDays(Date date, int days) {
        // A null start date gives null due dates for every term.
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add rolls over months and years, in the default time zone. For example, 31
        // January plus 30 days is 2 March in a non-leap year.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
