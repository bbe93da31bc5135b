/*
 * Runs write-back scenarios through HostScenario and checks the saved source bills or the error it
 * reports. Each scenario holds source bill data plus the target bill's operation and the rows it
 * writes back. Cases cover lock amounts spread over AR plan rows, red-invoice write-off status,
 * original-bill close status and tracker links, sale-out join quantities and bus-bill tolerance.
 * Most tests load a scenario file, change a few values or reorder or remove its write-back rows,
 * then run it; row indices refer to the file's order at that moment.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class WriteBackTest {

    /**
     * Reads the saved bill at the given index of one entity; if the run saved nothing of it, the
     * chain throws a NullPointerException and the test fails there.
     */
    private static JSONObject bill(JSONObject result, String entity, int index) {
        return result.getJSONObject("saved").getJSONArray(entity).getJSONObject(index);
    }

    @Test
    public void lockingSpreadsOverPlanRowsAndDeleteReleasesFromTheLast() throws Exception {
        // the lock is written back on a pooled thread that stays alive; the release after it, on this thread, is not refused
        ExecutorService pool = Executors.newSingleThreadExecutor();
        JSONObject result = pool.submit(() -> HostScenario.run(HostScenario.file("writeback-finarlock.json"))).get();
        // From the file, AR-041's detail row locks 150.00; plan row 0 is filled with 100.00 and
        // the remaining 50.00 goes to plan row 1.
        JSONObject ar41 = bill(result, "ar_finarbill", 0);
        assertEquals(new BigDecimal("150.00"), ar41.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_lockedamt"));
        JSONArray plans = ar41.getJSONArray("planentity");
        assertEquals(new BigDecimal("100.00"), plans.getJSONObject(0).getBigDecimal("planlockedamt"));
        assertEquals(new BigDecimal("50.00"), plans.getJSONObject(1).getBigDecimal("planlockedamt"));

        // Starts from the locked state just checked and deletes transfer ZR-001, whose one
        // write-back row had taken 80.00 off e_unlockamt.
        JSONObject scenario = HostScenario.parse("{'data':{'ar_finarbill':[{'id':41,'billno':'AR-041',"
            + "'entry':[{'id':411,'e_unlockamt':150.00,'e_lockedamt':150.00}],"
            + "'planentity':[{'id':415,'planpricetax':100.00,'unplanlockamt':0.00,'planlockedamt':100.00},"
            + "{'id':416,'planpricetax':200.00,'unplanlockamt':150.00,'planlockedamt':50.00}]}],"
            + "'ar_transfer':[{'id':7,'billno':'ZR-001','entry':[{'id':71}]}]},"
            + "'writeback':{'target':'ar_transfer','operation':'Delete','billId':7,"
            + "'plugins':['kd.fi.ar.formplugin.writeback.FinArBillWriteBack'],"
            + "'rows':[{'targetRow':0,'source':'ar_finarbill','sourceId':41,'sourceRow':0,'field':'e_unlockamt','amount':80.00,'minus':true}]}}");
        JSONObject released = bill(HostScenario.run(scenario), "ar_finarbill", 0);
        // Undoing the 80.00 adds it back: e_unlockamt 150 + 80 = 230, and e_lockedamt 150 - 80 =
        // 70.
        assertEquals(new BigDecimal("230.00"), released.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_unlockamt"));
        assertEquals(new BigDecimal("70.00"), released.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_lockedamt"));
        plans = released.getJSONArray("planentity");
        // The release starts at the last plan row: row 1 gives up all its 50.00, and the remaining
        // 30.00 comes off row 0, 100 - 30 = 70.
        assertEquals(new BigDecimal("70.00"), plans.getJSONObject(0).getBigDecimal("planlockedamt"));
        assertEquals(new BigDecimal("0.00"), plans.getJSONObject(1).getBigDecimal("planlockedamt"));
        pool.shutdown();
    }

    @Test
    public void planRowsWrittenBackFirstStillLockTheDetailRow() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-finarlock.json");
        JSONArray rows = scenario.getJSONObject("writeback").getJSONArray("rows");
        // Moves the file's first write-back row behind the next two, so those two are written back
        // before it.
        rows.add(2, rows.remove(0));
        // a row of another source entity (its own rule) does not lock the AR bills a second time
        scenario.getJSONObject("data").put("sim_original_bill",
            new JSONArray().fluentAdd(HostScenario.parse("{'id':31,'billno':'KP-031','sim_original_bill_item':[{'id':311}]}")));
        rows.add(HostScenario.parse("{'targetRow':1,'source':'sim_original_bill','sourceId':31,'sourceEntry':'sim_original_bill_item','sourceRow':0,'field':'remainvalidamount','amount':50.00,'minus':true}"));
        // The values equal those of the first test, so neither the new order nor the extra
        // sim_original_bill row drops or doubles the lock.
        JSONObject ar41 = bill(HostScenario.run(scenario), "ar_finarbill", 0);
        assertEquals(new BigDecimal("150.00"), ar41.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_lockedamt"));
        assertEquals(new BigDecimal("50.00"), ar41.getJSONArray("planentity").getJSONObject(1).getBigDecimal("planlockedamt"));
    }

    @Test
    public void planRowsTheTransferChoseAreTheOnesLocked() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-finarlock.json");
        JSONArray rows = scenario.getJSONObject("writeback").getJSONArray("rows");
        // Drops the file's second row and raises the row after it to 150.00.
        rows.remove(1);
        rows.getJSONObject(1).put("amount", 150.00);
        JSONArray plans = bill(HostScenario.run(scenario), "ar_finarbill", 0).getJSONArray("planentity");
        // All 150.00 lands on plan row 1 and row 0 gets none, unlike the 100/50 spread the full
        // file produces.
        assertEquals(new BigDecimal("0.00"), plans.getJSONObject(0).getBigDecimal("planlockedamt"));
        assertEquals(new BigDecimal("150.00"), plans.getJSONObject(1).getBigDecimal("planlockedamt"));
    }

    @Test
    public void aPartlySettledPlanRowIsNotTakenForTheRowTheTransferChose() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-finarlock.json");
        // Plan row 0 now has 60.00 settled and only 40.00 left to lock, less than the 50.00
        // written below.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).getJSONArray("planentity").getJSONObject(0)
            .fluentPut("plansettledamt", 60.00).put("unplanlockamt", 40.00);
        JSONArray rows = scenario.getJSONObject("writeback").getJSONArray("rows");
        rows.remove(1);
        rows.getJSONObject(0).put("amount", 50.00);
        JSONArray plans = bill(HostScenario.run(scenario), "ar_finarbill", 0).getJSONArray("planentity");
        // Plan row 0 takes none of the 50.00, not even its 40.00; plan row 1 takes all of it.
        assertEquals(new BigDecimal("0.00"), plans.getJSONObject(0).getBigDecimal("planlockedamt"));
        assertEquals(new BigDecimal("50.00"), plans.getJSONObject(1).getBigDecimal("planlockedamt"));
    }

    @Test
    public void aDetailRowLocksOnlyThePlanRowsOfItsSplitDimension() throws Exception {
        // Detail row 512 is in dimension 2 and locks 20.00; plan row 515 is in dimension 1 and has
        // room, yet must stay at zero.
        JSONObject scenario = HostScenario.parse("{'data':{'ar_finarbill':[{'id':51,'billno':'AR-051',"
            + "'entry':[{'id':511,'e_recamount':100.00,'e_unlockamt':100.00,'e_splitdimensionid':1},{'id':512,'e_recamount':33.33,'e_unlockamt':33.33,'e_splitdimensionid':2}],"
            + "'planentity':[{'id':515,'planpricetax':100.00,'unplanlockamt':100.00,'planlockedamt':0.00,'p_splitdimensionid':1},"
            + "{'id':517,'planpricetax':10.00,'unplanlockamt':10.00,'p_splitdimensionid':2},{'id':518,'planpricetax':23.33,'unplanlockamt':23.33,'p_splitdimensionid':2}]}]},"
            + "'writeback':{'target':'ar_transfer','operation':'Save','entry':'entry','bill':{'billno':'ZR-051','entry':[{'e_transrecamount':20.00}]},"
            + "'plugins':['kd.fi.ar.formplugin.writeback.FinArBillWriteBack'],"
            + "'rows':[{'targetRow':0,'source':'ar_finarbill','sourceId':51,'sourceRow':1,'field':'e_unlockamt','amount':20.00,'minus':true}]}}");
        JSONArray plans = bill(HostScenario.run(scenario), "ar_finarbill", 0).getJSONArray("planentity");
        // Compared by sign because BigDecimal.equals also compares scale, so 0 and 0.00 would not
        // be equal.
        assertEquals(0, plans.getJSONObject(0).getBigDecimal("planlockedamt").signum());
        // Within dimension 2 the 20.00 fills plan row 517 to its 10.00, and the remaining 10.00
        // goes to plan row 518.
        assertEquals(new BigDecimal("10.00"), plans.getJSONObject(1).getBigDecimal("planlockedamt"));
        assertEquals(new BigDecimal("10.00"), plans.getJSONObject(2).getBigDecimal("planlockedamt"));
    }

    @Test
    public void redBillPlanRowsLockInTheirDirection() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-finarlock.json");
        JSONObject ar42 = scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1);
        // AR bill index 1 becomes a red bill, with detail and plan amounts of -50.00.
        ar42.getJSONArray("entry").getJSONObject(0).fluentPut("e_recamount", -50.00).put("e_unlockamt", -50.00);
        ar42.getJSONArray("planentity").getJSONObject(0).fluentPut("planpricetax", -50.00).put("unplanlockamt", -50.00);
        JSONArray rows = scenario.getJSONObject("writeback").getJSONArray("rows");
        // The file's rows 3 and 4 become -30.00; the assertions show them landing on that red
        // bill.
        rows.getJSONObject(3).put("amount", -30.00);
        rows.getJSONObject(4).put("amount", -30.00);
        JSONObject locked = bill(HostScenario.run(scenario), "ar_finarbill", 1);
        // Both locks keep the minus sign, -30.00, in the bill's own direction.
        assertEquals(new BigDecimal("-30.00"), locked.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_lockedamt"));
        assertEquals(new BigDecimal("-30.00"), locked.getJSONArray("planentity").getJSONObject(0).getBigDecimal("planlockedamt"));
    }

    @Test
    public void redInvoiceSetsWriteOffStatusAndAmountBasedBillQuantities() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("writeback-invoicewriteoff.json"));
        // stored as the drop-down's text, which InvoiceBizService compares ("8": a fully reversed blue invoice)
        assertEquals("8", bill(result, "ar_invoice", 0).get("invoicestatus"));
        assertEquals("7", bill(result, "ar_invoice", 1).get("invoicestatus"));
        assertEquals("2", bill(result, "ar_invoice", 2).getString("invoicestatus"));
        JSONArray rows = bill(result, "ar_finarbill", 0).getJSONArray("entry");
        // Entry 0 ends with its quantity of 1 still uninvoiced, and entry 1 with its quantity of 1
        // moved to invoiced.
        assertEquals(1, rows.getJSONObject(0).getIntValue("e_uninvoicedqty"));
        assertEquals(0, rows.getJSONObject(0).getIntValue("e_invoicedqty"));
        assertEquals(1, rows.getJSONObject(1).getIntValue("e_invoicedqty"));
        assertEquals(0, rows.getJSONObject(1).getIntValue("e_uninvoicedqty"));
    }

    /** A fully invoiced amount-based row moves its whole quantity to invoiced, a fraction too (2.50, not 2). */
    @Test
    public void amountBasedRowFullyInvoicedKeepsItsWholeQuantity() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-invoicewriteoff.json");
        // Seeds a fractional uninvoiced quantity on entry 1, the row the previous test saw fully
        // invoiced.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).getJSONArray("entry").getJSONObject(1)
            .put("e_uninvoicedqty", new BigDecimal("2.50"));
        JSONObject row = bill(HostScenario.run(scenario), "ar_finarbill", 0).getJSONArray("entry").getJSONObject(1);
        assertEquals(new BigDecimal("2.50"), row.getBigDecimal("e_invoicedqty"));
        // Zero is checked by sign so the scale it comes back with does not matter.
        assertEquals(0, row.getBigDecimal("e_uninvoicedqty").signum());
    }

    /** Deleting the red invoice takes its write-off back: a fully (8) or partly (7) reversed blue invoice is normal (1) again. */
    @Test
    public void deletingTheRedInvoiceReturnsTheBlueInvoicesToNormal() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-invoicewriteoff.json");
        // Same file, but the red invoice is deleted instead of saved.
        scenario.getJSONObject("writeback").put("operation", "Delete");
        JSONArray invoices = scenario.getJSONObject("data").getJSONArray("ar_invoice");
        // Seeds the state a save leaves: invoice 0 fully reversed with 100.00 written off on entry
        // 0, invoice 1 partly reversed with 30.00 on entry 1.
        invoices.getJSONObject(0).fluentPut("invoicestatus", "8").getJSONArray("entry").getJSONObject(0).put("e_verifiedwriteoffamt", 100.00);
        invoices.getJSONObject(1).fluentPut("invoicestatus", "7").getJSONArray("entry").getJSONObject(1).put("e_verifiedwriteoffamt", 30.00);
        JSONObject result = HostScenario.run(scenario);
        assertEquals("1", bill(result, "ar_invoice", 0).getString("invoicestatus"));
        assertEquals("1", bill(result, "ar_invoice", 1).getString("invoicestatus"));
    }

    @Test
    public void originalBillClosesOnSaveAndReopensOnDelete() throws Exception {
        // Saving from the file closes both original bills.
        JSONObject result = HostScenario.run(HostScenario.file("writeback-originalbill.json"));
        assertEquals("1", bill(result, "sim_original_bill", 0).getString("closestatus"));
        assertEquals("1", bill(result, "sim_original_bill", 1).getString("closestatus"));
        // Reloads the file; the later runs reuse this scenario, changing only the operation and
        // the seeded close status.
        JSONObject scenario = HostScenario.file("writeback-originalbill.json");
        JSONObject writeback = scenario.getJSONObject("writeback");
        writeback.put("operation", "Delete");
        // Bill 0 is seeded closed so the delete has something to reopen; its item's
        // remainvalidamount must come back to 200.00.
        scenario.getJSONObject("data").getJSONArray("sim_original_bill").getJSONObject(0).put("closestatus", "1");
        JSONObject deleted = HostScenario.run(scenario);
        assertEquals("0", bill(deleted, "sim_original_bill", 0).getString("closestatus"));
        assertEquals(new BigDecimal("200.00"), bill(deleted, "sim_original_bill", 0)
            .getJSONArray("sim_original_bill_item").getJSONObject(0).getBigDecimal("remainvalidamount"));
        // Audit runs with bill 0 still seeded closed and leaves it closed.
        writeback.put("operation", "Audit");
        assertEquals("1", bill(HostScenario.run(scenario), "sim_original_bill", 0).getString("closestatus"));
        writeback.put("operation", "Submit");
        // Seeded open, so the closed status after this run comes from Submit itself.
        scenario.getJSONObject("data").getJSONArray("sim_original_bill").getJSONObject(0).put("closestatus", "0");
        assertEquals("1", bill(HostScenario.run(scenario), "sim_original_bill", 0).getString("closestatus"));
        writeback.put("operation", "Unaudit");
        // Unaudit is checked on the finance bill, whose saved billstatus must be A.
        assertEquals("A", bill(HostScenario.run(scenario), "ar_finarbill", 0).getString("billstatus"));
    }

    @Test
    public void billSavedFromAnOriginalBillIsNotPushedToOneAgainUntilDeleted() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-originalbill.json");
        // A fixed id makes the tracker links written by the save point at a known bill.
        scenario.getJSONObject("writeback").getJSONObject("bill").put("id", 201);
        JSONObject push = HostScenario.file("convert-finar-originalbill.json");
        // The links the save writes become the push scenario's existing links.
        JSONArray links = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("botp_billtracker");
        push.getJSONObject("data").put("botp_billtracker", links);
        // The push is refused with a message naming AR-201: an invoicing request already exists
        // upstream, so a repeated push is not allowed.
        assertEquals("财务应收单据：AR-201，上游已存在开票申请，不允许重复下推。", HostScenario.run(push).getString("error"));
        scenario.getJSONObject("writeback").put("operation", "Delete");
        // The delete starts from the save's links, and the links it leaves are handed to the push.
        scenario.getJSONObject("data").put("botp_billtracker", links);
        push.getJSONObject("data").put("botp_billtracker", HostScenario.run(scenario).getJSONObject("saved").getJSONArray("botp_billtracker"));
        // With the links left after the delete, the push reports no error.
        assertNull(HostScenario.run(push).getString("error"));
    }

    @Test
    public void unauditedJoinQuantityIsResetAndBusBillOverToleranceIsRefused() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("writeback-saleout.json"));
        assertNull(result.getString("error"));
        // The first sale-out bill keeps its join quantity of 10.00, while the second bill's row
        // has both join quantities reset to zero.
        assertEquals(new BigDecimal("10.00"), bill(result, "im_saloutbill", 0).getJSONArray("billentry").getJSONObject(0).getBigDecimal("joinpriceqty"));
        JSONObject reset = bill(result, "im_saloutbill", 1).getJSONArray("billentry").getJSONObject(0);
        assertEquals(0, reset.getBigDecimal("joinpriceqty").signum());
        assertEquals(0, reset.getBigDecimal("joinpricebaseqty").signum());
        // The tolerance file is refused with one message for ZG-063, and nothing is saved at all.
        JSONObject refused = HostScenario.run(HostScenario.file("writeback-busbill-tolerance.json"));
        assertEquals("暂估应收单：ZG-063，下推财务应收单超过容差范围限制，请修改。", refused.getString("error"));
        assertNull(refused.get("saved"));
    }

    @Test
    public void busBillToleranceIsCheckedOnTheAmountWrittenToItsHeader() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-busbill-tolerance.json");
        JSONArray rows = scenario.getJSONObject("writeback").getJSONArray("rows");
        // Without the file's row 3 the bill is still refused.
        rows.remove(3);
        assertEquals("暂估应收单：ZG-063，下推财务应收单超过容差范围限制，请修改。", HostScenario.run(scenario).getString("error"));
        // With that row at 1008.00 the run passes, and the header's uninvoicedamt ends at -8.00,
        // an overrun within tolerance.
        rows.getJSONObject(3).put("amount", 1008.00);
        assertEquals(new BigDecimal("-8.00"), bill(HostScenario.run(scenario), "ar_busbill", 0).getBigDecimal("uninvoicedamt"));
        // each source row is checked once: ZG-063's row (written by row and header) and ZG-064's, one message each
        scenario.getJSONObject("data").getJSONArray("ar_busbill").add(HostScenario.parse("{'id':64,'billno':'ZG-064',"
            + "'org':{'_entity':'bd_org','id':1},'recamount':500.00,'uninvoicedamt':500.00,'entry':[{'id':641}]}"));
        // Row 3 writes 1025.00 onto ZG-063's entry, and row 4 writes 520.00 onto ZG-064's header,
        // 20.00 over its 500.00.
        rows.add(3, HostScenario.parse("{'targetRow':0,'source':'ar_busbill','sourceId':63,'sourceRow':0,'field':'e_uninvoicedamt','amount':1025.00,'minus':true}"));
        rows.add(4, HostScenario.parse("{'targetRow':1,'source':'ar_busbill','sourceId':64,'field':'uninvoicedamt','amount':520.00,'minus':true}"));
        // The 1008.00 row, pushed to index 5 by the two inserts, is raised to 1025.00 too.
        rows.getJSONObject(5).put("amount", 1025.00);
        // The two messages are joined by a newline, ZG-063 first.
        assertEquals("暂估应收单：ZG-063，下推财务应收单超过容差范围限制，请修改。\n暂估应收单：ZG-064，下推财务应收单超过容差范围限制，请修改。",
            HostScenario.run(scenario).getString("error"));
    }

    @Test
    public void aBusBillIsReportedOnceThoughAnotherBillsRowComesBetweenItsRows() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-busbill-tolerance.json");
        JSONArray busbills = scenario.getJSONObject("data").getJSONArray("ar_busbill");
        // ZG-063 gets a second entry, and ZG-064 is added with 500.00 to invoice.
        busbills.getJSONObject(0).getJSONArray("entry").add(HostScenario.parse("{'id':632}"));
        busbills.add(HostScenario.parse("{'id':64,'billno':'ZG-064','org':{'_entity':'bd_org','id':1},'recamount':500.00,'uninvoicedamt':500.00,'entry':[{'id':641}]}"));
        // Inserted at index 4, ZG-064's 520.00 header row comes between ZG-063's rows, yet ZG-063
        // must still be named only once.
        scenario.getJSONObject("writeback").getJSONArray("rows").add(4,
            HostScenario.parse("{'targetRow':1,'source':'ar_busbill','sourceId':64,'field':'uninvoicedamt','amount':520.00,'minus':true}"));
        assertEquals("暂估应收单：ZG-063，下推财务应收单超过容差范围限制，请修改。\n暂估应收单：ZG-064，下推财务应收单超过容差范围限制，请修改。",
            HostScenario.run(scenario).getString("error"));
    }

    @Test
    public void toleranceFollowsTheSignOfTheBusBillAndItsSwitch() throws Exception {
        JSONObject scenario = HostScenario.file("writeback-busbill-tolerance.json");
        JSONObject busbill = scenario.getJSONObject("data").getJSONArray("ar_busbill").getJSONObject(0);
        // With a negative recamount and the file's other amounts, the run raises no error.
        busbill.put("recamount", -1000.00);
        assertNull(HostScenario.run(scenario).getString("error"));
        // With uninvoicedamt at 1050.00 and recamount still -1000.00, ZG-063 is refused again.
        busbill.put("uninvoicedamt", 1050.00);
        assertTrue(HostScenario.run(scenario).getString("error").contains("ZG-063"));
        // A zero recamount with 1014.00 left to invoice is refused as well.
        busbill.put("recamount", 0.00);
        busbill.put("uninvoicedamt", 1014.00);
        assertTrue(HostScenario.run(scenario).getString("error").contains("ZG-063"));
        // Turning ar_035 off under parameter key "1" lets the same data pass.
        scenario.getJSONObject("parameters").getJSONObject("1").put("ar_035", false);
        assertNull(HostScenario.run(scenario).getString("error"));
    }
}
