/*
 * Links a manual invoice to finance receivable bills and undoes the link. appoint validates, then
 * walks each bill's entry rows in order, moves a share of the invoice amount from the row's
 * uninvoiced to its invoiced total, mirrors the change on the bill header and saves a tracker row
 * with that amount. antiAppoint reads those tracker rows, adds each amount back to the row and the
 * header, deletes the rows and clears the invoice's source fields, so the tracker rows are the
 * record of what to reverse.
 */
package kd.fi.ar.business.invoice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 开票单指定源单：手工开票单（已审核、无源单）关联同组织、同往来户、同币别的已审核财务应收单，
 * 按单据顺序以开票金额冲减应收单的未开票金额；取消指定时按关联记录的金额还原。
 */
public class InvoiceSourceAppointor {

    private static final String SOURCE = "ar_finarbill";

    public List<String> getInvoiceRequiredFields() {
        return Arrays.asList("id", "billno", "billstatus", "org", "asstacttype", "asstact", "currency", "recamount",
            "sourcebilltype", "isappointsrc");
    }

    public void appointValidate(DynamicObject invoice, DynamicObject[] sourceBills) {
        if (!"C".equals(invoice.getString("billstatus"))) {
            throw error("只有已审核的开票单才能指定源单。", "InvoiceSourceAppointor_0");
        }
        // The invoice passes only when sourcebilltype is empty text, so that field must be loaded
        // on the invoice.
        if (!invoice.getString("sourcebilltype").isEmpty()) {
            throw error("已有源单的开票单不能指定源单。", "InvoiceSourceAppointor_1");
        }
        for (DynamicObject bill : sourceBills) {
            // Org, counterparty and currency are compared by id, and one mismatching bill rejects
            // the whole set.
            if (!"C".equals(bill.getString("billstatus")) || bill.getLong("org") != invoice.getLong("org")
                || bill.getLong("asstact") != invoice.getLong("asstact") || bill.getLong("currency") != invoice.getLong("currency")) {
                throw error("源单须为同组织、同往来户、同币别的已审核应收单。", "InvoiceSourceAppointor_2");
            }
        }
    }

    public void appoint(Long invoiceId, Long[] sourceBillIds) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "ar_invoice");
        DynamicObject[] bills = BusinessDataServiceHelper.load(SOURCE, "billstatus,org,asstact,currency,uninvoicedamt,invoicedamt,entry.e_uninvoicedamt,entry.e_invoicedamt",
            new QFilter[] {new QFilter("id", "in", Arrays.asList(sourceBillIds))});
        appointValidate(invoice, bills);
        // left starts at the invoice's recamount and shrinks by each row's share.
        BigDecimal left = invoice.getBigDecimal("recamount");
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) { // 未开票金额在分录行上（下推开票、开票核销都按行取数）
                BigDecimal uninvoiced = row.getBigDecimal("e_uninvoicedamt");
                // A row takes nothing when left or its uninvoiced amount is zero or their signs
                // differ; otherwise it takes the smaller magnitude with left's sign. Example: left
                // 500 and rows of 300 and 400 take 300, then 200, leaving 0; left -50 skips a row
                // of 300.
                BigDecimal amount = left.signum() * uninvoiced.signum() <= 0 ? BigDecimal.ZERO
                    : left.abs().min(uninvoiced.abs()).multiply(BigDecimal.valueOf(left.signum()));
                if (amount.signum() == 0) {
                    continue;
                }
                row.set("e_uninvoicedamt", uninvoiced.subtract(amount));
                row.set("e_invoicedamt", row.getBigDecimal("e_invoicedamt").add(amount));
                bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").subtract(amount));
                bill.set("invoicedamt", bill.getBigDecimal("invoicedamt").add(amount));
                left = left.subtract(amount);
                // Each share is saved at once as a tracker row naming source bill, entry row,
                // invoice and amount; antiAppoint reverses exactly these amounts.
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(BOTPHelper.TRACKER);
                link.set("sbillentity", SOURCE);
                link.set("sbillid", bill.getPkValue());
                link.set("sentryid", row.getPkValue());
                link.set("tbillentity", "ar_invoice");
                link.set("tbillid", invoice.getPkValue());
                link.set("amount", amount);
                SaveServiceHelper.save(new DynamicObject[] {link});
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        invoice.set("sourcebilltype", SOURCE);
        // Only the first requested id is stored as sourcebillid; which bills actually took a share
        // is known only from the tracker rows.
        invoice.set("sourcebillid", sourceBillIds[0]);
        invoice.set("isappointsrc", true);
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }

    public void antiAppointValidate(DynamicObject invoice) {
        if (!invoice.getBoolean("isappointsrc")) {
            throw error("开票单没有指定源单。", "InvoiceSourceAppointor_3");
        }
    }

    public void antiAppointValidate(Long invoiceId) {
        antiAppointValidate(BusinessDataServiceHelper.loadSingle(invoiceId, "ar_invoice"));
    }

    /**
     * Delegates to the id version, which reloads and saves the invoice itself, then clears the
     * same fields on the passed object so the caller's copy matches.
     */
    public void antiAppoint(DynamicObject invoice) {
        antiAppoint((Long) invoice.getPkValue());
        invoice.set("sourcebilltype", "");
        invoice.set("sourcebillid", 0L);
        invoice.set("isappointsrc", false);
    }

    public void antiAppoint(Long invoiceId) {
        // These filters pick this invoice's links from finance receivable bills, and the same
        // array is reused for the delete below.
        QFilter[] links = {new QFilter("sbillentity", "=", SOURCE), new QFilter("tbillentity", "=", "ar_invoice"), new QFilter("tbillid", "=", invoiceId)};
        for (DynamicObject link : BusinessDataServiceHelper.load(BOTPHelper.TRACKER, "sbillid,sentryid,amount", links)) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(link.get("sbillid"), SOURCE);
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                // Only the row whose id equals the link's sentryid gets the amount back; the
                // header totals below change once per link.
                if (row.getLong("id") == link.getLong("sentryid")) {
                    row.set("e_uninvoicedamt", row.getBigDecimal("e_uninvoicedamt").add(link.getBigDecimal("amount")));
                    row.set("e_invoicedamt", row.getBigDecimal("e_invoicedamt").subtract(link.getBigDecimal("amount")));
                }
            }
            bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").add(link.getBigDecimal("amount")));
            bill.set("invoicedamt", bill.getBigDecimal("invoicedamt").subtract(link.getBigDecimal("amount")));
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        DeleteServiceHelper.delete(BOTPHelper.TRACKER, links);
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "ar_invoice");
        invoice.set("sourcebilltype", "");
        invoice.set("sourcebillid", 0L);
        invoice.set("isappointsrc", false);
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }

    /**
     * Wraps the localized text for the given resource id of fi-ar-business in a KDBizException,
     * which callers throw.
     */
    private static KDBizException error(String text, String id) {
        return new KDBizException(ResManager.loadKDString(text, id, "fi-ar-business"));
    }
}
