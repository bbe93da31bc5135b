/*
 * Recomputes status fields on receivable invoices and financial receivable bills after a
 * write-back saves them. Invoices whose status is one of the four listed codes are reloaded with
 * their verified write-off amounts. Their status is then reset by comparing the entry total with
 * the receivable amount. Financial receivable bills whose payment property is amount-based are
 * reloaded, and each entry not marked present has its quantity moved wholly to invoiced or wholly
 * to uninvoiced. Adjusted receivable bills are updated one at a time, and all source entities are
 * saved together at the end.
 */
package kd.fi.ar.formplugin.writeback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoicewriteoffWriteBack extends AbstractWriteBackPlugIn {
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs args) {
        super.beforeReadSourceBill(args);
        // Adds source fields that afterSaveSourceBill reads; without them these values would not
        // be loaded on the source entities.
        List<String> lst = args.getFieldKeys();
        //源单
        lst.add("id");
        lst.add("invoicestatus");
        lst.add("payproperty");


    }

    @Override
    public void preparePropertys(PreparePropertysEventArgs args) {
        super.preparePropertys(args);
        // Requests the target bill's redinvoice field alongside its ID.
        List<String> lst = args.getFieldKeys();
        //目标单
        lst.add("id");
        lst.add("redinvoice");

    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs args) {
        super.afterSaveSourceBill(args);
        DynamicObject[] srcBills = args.getSrcDataEntities();
        // 源单id数组
        Set<Long> sourceBillIds = new HashSet<>(2);
        for (DynamicObject srcBill : srcBills) {
            String entityName = srcBill.getDataEntityType().getName();
            //进行发票状态修改
            if ("ar_invoice".equals(entityName)) {
                String invoicestatus = srcBill.getString("invoicestatus");
                if ("1".equals(invoicestatus) || "4".equals(invoicestatus) || "7".equals(invoicestatus) || "8".equals(invoicestatus)) {
                    long sourcebillid = srcBill.getLong("id");
                    sourceBillIds.add(sourcebillid);
                }
            }

        }
        // Loads the receivable amount and the per-entry verified write-off amounts, which are not
        // among the fields requested for the source bills.
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load(
                "ar_invoice",
                "id,recamount,entry.e_verifiedwriteoffamt",
                new QFilter[]{new QFilter("id", "in", sourceBillIds)}
        );
        // invoiceBills转为map，key是invoiceBill的id，value是invoiceBill
        Map<Long, DynamicObject> invoiceBillMap = Arrays.stream(invoiceBills)
                .collect(Collectors.toMap(
                        temp -> temp.getLong("id"),
                        temp -> temp
                ));
        for (DynamicObject srcBill : srcBills) {
            long sourcebillid = srcBill.getLong("id");
            String entityName = srcBill.getDataEntityType().getName();
            if ("ar_invoice".equals(entityName)) {
                String invoicestatus = srcBill.getString("invoicestatus");
                if ("1".equals(invoicestatus) || "4".equals(invoicestatus) || "7".equals(invoicestatus) || "8".equals(invoicestatus)) {
                    // An invoice missing from the query result, or one with no entries, keeps its
                    // current status.
                    DynamicObject invoiceBill = invoiceBillMap.get(sourcebillid);
                    if (!ObjectUtils.isEmpty(invoiceBill)) {
                        BigDecimal recamount = (BigDecimal) invoiceBill.get("recamount");
                        DynamicObjectCollection dynamicObjectCollection = invoiceBill.getDynamicObjectCollection("entry");
                        if ((dynamicObjectCollection != null) && dynamicObjectCollection.size() > 0) {
                            BigDecimal sum = BigDecimal.ZERO;
                            for (DynamicObject entry : dynamicObjectCollection) {
                                sum = sum.add(entry.getBigDecimal("e_verifiedwriteoffamt"));
                            }
                            // Example with recamount 100: an entry total of 0 gives status 1.
                            // Totals of 30 plus 20 give 7, because 50 is below 100. A total of 100
                            // or more gives 8.
                            if (sum.compareTo(BigDecimal.ZERO) == 0) {
                                srcBill.set("invoicestatus", 1);
                            } else {
                                if (sum.compareTo(recamount) < 0) {
                                    srcBill.set("invoicestatus", 7);
                                } else {
                                    srcBill.set("invoicestatus", 8);
                                }
                            }

                        }

                    }

                }
            }
            if ("ar_finarbill".equals(entityName)) {
                // Only bills whose payment property is based on amount have their entry quantities
                // rebalanced.
                if (srcBill.getBoolean("payproperty.isbasedonamt")) {

                    // Loads a fresh copy so the entry quantity fields are available. Changes go to
                    // this copy, not to srcBill.
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(srcBill.getPkValue(), "ar_finarbill");
                    DynamicObjectCollection finarbillentries = loadSingle.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : finarbillentries) {
                        if (entry.getBoolean("e_ispresent")) {
                            continue;
                        } else {
                            // Amounts are compared by absolute value, so negative amounts match as
                            // well. Example with invoiced quantity 3 and uninvoiced 2: if the full
                            // amount is invoiced, the result is invoiced 5 and uninvoiced 0.
                            // Otherwise the 3 moves back, giving uninvoiced 5 and invoiced 0.
                            if (entry.getBigDecimal("e_invoicedamt").abs().compareTo(entry.getBigDecimal("e_recamount").abs()) == 0) {
                                if (entry.getBigDecimal("e_uninvoicedqty").compareTo(BigDecimal.ZERO) != 0) {
                                    entry.set("e_invoicedqty", entry.getBigDecimal("e_invoicedqty").add(entry.getBigDecimal("e_uninvoicedqty")));
                                    entry.set("e_uninvoicedqty", BigDecimal.ZERO);
                                }
                            } else {
                                if (entry.getBigDecimal("e_invoicedqty").compareTo(BigDecimal.ZERO) != 0) {
                                    entry.set("e_uninvoicedqty", entry.getBigDecimal("e_uninvoicedqty").add(entry.getBigDecimal("e_invoicedqty")));
                                    entry.set("e_invoicedqty", BigDecimal.ZERO);
                                }
                            }
                        }
                    }
                    SaveServiceHelper.update(loadSingle);

                }

            }

        }
        // Persists the status values set on the invoices. Source bills of other types are passed
        // here too, without changes from this method.
        SaveServiceHelper.save(srcBills);
    }
}
