package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RevCfmTest {

    /**
     * Compares by value with compareTo, so "1000.00" matches a stored 1000 whatever the scale. The
     * key doubles as the failure message. A missing field yields null, and compareTo then throws a
     * NullPointerException instead of failing the assertion.
     */
    private static void assertAmount(String expected, JSONObject obj, String key) {
        assertEquals(key, 0, new BigDecimal(expected).compareTo(obj.getBigDecimal(key)));
    }

    /** The R1 scenario with only its first n steps, then the given ones. */
    private static JSONObject edit(int n, String... steps) throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-edit.json");
        JSONArray all = scenario.getJSONArray("steps");
        JSONArray kept = new JSONArray();
        // n must not exceed the file's step count, or subList throws. edit(0) keeps none of the
        // file's steps.
        kept.addAll(all.subList(0, n));
        for (String step : steps) {
            kept.add(HostScenario.parse(step));
        }
        // Steps run in list order, so the appended steps always act on the state the first n
        // leave.
        scenario.put("steps", kept);
        return scenario;
    }

    /** The README's bill stored as audited bill 900, which the form opens; returns the stored bill. */
    private static JSONObject openedStoredAudited(JSONObject scenario) {
        JSONObject stored = scenario.getJSONObject("form").getJSONObject("bill");
        // The form's bill becomes stored record 900 in status C, and the form opens it by id
        // alone.
        stored.put("id", 900);
        stored.put("billstatus", "C");
        // Any ar_revcfmbill records already in the data are dropped, leaving 900 as the only one.
        scenario.getJSONObject("data").put("ar_revcfmbill", new JSONArray());
        // The returned object is the one added here. Changing it after this call changes the
        // stored bill seen by every later run of the scenario.
        scenario.getJSONObject("data").getJSONArray("ar_revcfmbill").add(stored);
        scenario.getJSONObject("form").remove("bill");
        scenario.getJSONObject("form").put("billId", 900);
        return stored;
    }

    private static String notification(JSONObject result, int i) {
        // Notifications are read by position, in the order the steps raised them. An index past
        // the end throws.
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(i).getString("message");
    }

    /** R1 rule: a new bill opened without bizdate, rate and quote type (or rows) takes its defaults (and its default row) and computes local amounts at rate 1. */
    @Test
    public void newBillWithoutDateAndRateTakesTheDefaults() throws Exception {
        JSONObject scenario = edit(2);
        JSONObject bill = scenario.getJSONObject("form").getJSONObject("bill");
        // The keys are removed rather than set to null, so the bill arrives as if they were never
        // filled.
        bill.keySet().removeAll(java.util.Arrays.asList("bizdate", "exchangerate", "quotation"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(null, result.get("error"));
        assertAmount("1000.00", result.getJSONObject("bill").getJSONArray("entry").getJSONObject(0), "e_localamt");
        assertAmount("1238.12", result.getJSONObject("bill"), "pricetaxtotalbase");
        assertAmount("1", result.getJSONObject("bill"), "exchangerate");
        assertEquals("0", result.getJSONObject("bill").getString("quotation"));
        // bill is the scenario's own form bill. This second run still lacks bizdate, rate and
        // quotation, now also lacks its rows, and with no steps shows only what opening does.
        bill.remove("entry");
        scenario.put("steps", new JSONArray());
        assertEquals(1, HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").size());
    }

    /** A new bill without bill type and rows holds the standard bill type and a default row of quantity 1: a price gives its amount, a rate confirms. */
    @Test
    public void newBillTakesTheStandardBillTypeAndARowOfOne() throws Exception {
        // The default row's quantity 1 at price 100 gives amount 100, and 50% of it confirms 50.
        JSONObject scenario = edit(0, "{'set':'e_unitprice','row':0,'value':100.00}", "{'set':'confirmrate','value':50.00}");
        scenario.getJSONObject("form").getJSONObject("bill").keySet().removeAll(java.util.Arrays.asList("billtype", "entry"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("ar_revcfmbill_standard_BT_S", result.getJSONObject("bill").getJSONObject("billtype").getString("number"));
        assertAmount("50.00", result.getJSONObject("bill").getJSONArray("entry").getJSONObject(0), "e_confirmamt");
    }

    /** The configuration-code and material-version pickers of the second row list those of that row's material. */
    @Test
    public void secondRowPickersFollowTheRowsMaterial() throws Exception {
        JSONObject scenario = edit(0, "{'f7':'configuredcode','row':1}", "{'f7':'e_materialversion','row':1}");
        scenario.getJSONObject("data").getJSONArray("bd_material").add(HostScenario.parse("{'id':2,'number':'M002','name':'传感器'}"));
        // Only row 1 gets material 2, so a filter on id 2 shows the picker reads its own row, not
        // row 0.
        scenario.getJSONObject("form").getJSONObject("bill").getJSONArray("entry").getJSONObject(1).put("e_material", 2);
        JSONArray forms = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms");
        // forms follow step order: the configuration-code picker first, then the material version.
        // The two filter on differently named fields.
        assertEquals("[(material.id = 2)]", forms.getJSONObject(0).getString("filters"));
        assertEquals("[(material = 2)]", forms.getJSONObject(1).getString("filters"));
    }

    /** A new bill opened without status is saved (A): the toolbar offers submit and audit. */
    @Test
    public void newBillWithoutStatusIsSavedStatusAndOffersSubmit() throws Exception {
        JSONObject scenario = edit(0);
        scenario.getJSONObject("form").getJSONObject("bill").remove("billstatus");
        JSONObject result = HostScenario.run(scenario);
        assertEquals("A", result.getJSONObject("bill").getString("billstatus"));
        assertTrue(result.getJSONObject("view").getJSONObject("enabled").getBoolean("bar_submit"));
    }

    /**
     * Runs every step of the file. Row 0: tax 117 is 13% of 900, and 40% confirms 360. Row 1: 100
     * of 153 is 65.36%. Header: 900 + 153 = 1053, plus tax 117 + 13.77 gives 1183.77, and 460 of
     * 1053 is 43.68%.
     */
    @Test
    public void rowsConfirmationAndHeaderFollowTheChangesAndAnOverAmountIsRefused() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("revcfm-edit.json"));
        JSONObject bill = result.getJSONObject("bill");
        JSONObject first = bill.getJSONArray("entry").getJSONObject(0);
        JSONObject second = bill.getJSONArray("entry").getJSONObject(1);
        assertAmount("900", first, "e_amount");
        assertAmount("117", first, "e_tax");
        assertAmount("360", first, "e_confirmamt");
        assertAmount("40", first, "e_confirmrate");
        assertAmount("153", second, "e_amount");
        assertAmount("13.77", second, "e_tax");
        assertAmount("100", second, "e_confirmamt");
        assertAmount("65.36", second, "e_confirmrate");
        assertAmount("1053", bill, "amount");
        assertAmount("1183.77", bill, "pricetaxtotal");
        assertAmount("460", bill, "confirmamt");
        assertAmount("43.68", bill, "confirmrate");
        // The header rate outside -100..100 is refused first, and the row confirmed over its
        // amount second.
        assertEquals("表头的收入确认比例(%)必须大于等于-100并且小于等于100。", notification(result, 0));
        assertEquals("明细行的确认金额须与金额方向一致且不能超过金额。", notification(result, 1));
    }

    /**
     * A bill with sourcebilltype ar_busbill counts as sourced. Keys in enabled take the form
     * field#row.
     */
    @Test
    public void sourcedRowsLockMtoFieldsAndABatchFillOverTheAmountIsRefused() throws Exception {
        // In AMOUNT way, 1000.00 exceeds row 0's amount. Row 0 ends at 900, while row 1 takes its
        // 100.
        JSONObject scenario = edit(6, "{'set':'confirmway','value':'AMOUNT'}", "{'fill':'e_confirmamt','rows':[0,1],'values':[1000.00,100.00]}");
        scenario.getJSONObject("form").getJSONObject("bill").put("sourcebilltype", "ar_busbill");
        JSONObject result = HostScenario.run(scenario);
        assertFalse(result.getJSONObject("view").getJSONObject("enabled").getBoolean("configuredcode#1"));
        assertEquals("明细行的确认金额须与金额方向一致且不能超过金额。", notification(result, 0));
        assertAmount("900", result.getJSONObject("bill").getJSONArray("entry").getJSONObject(0), "e_confirmamt");
        assertAmount("100", result.getJSONObject("bill").getJSONArray("entry").getJSONObject(1), "e_confirmamt");
    }

    @Test
    public void aRowAddedAfterOpenIsLockedWhenThePluginRebindsTheEntry() throws Exception {
        // The row added by newentry is row 2. It must be locked like the rows present at open, and
        // as a gift row on a price-total bill it confirms 100%.
        JSONObject scenario = edit(0, "{'operation':'newentry'}", "{'set':'e_ispresent','row':2,'value':true}");
        scenario.getJSONObject("form").getJSONObject("bill").put("sourcebilltype", "ar_busbill");
        scenario.getJSONObject("form").getJSONObject("bill").put("ispricetotal", true);
        JSONObject result = HostScenario.run(scenario);
        assertFalse(result.getJSONObject("view").getJSONObject("enabled").getBoolean("configuredcode#2"));
        assertAmount("100", result.getJSONObject("bill").getJSONArray("entry").getJSONObject(2), "e_confirmrate");
    }

    /** A gift row's locked confirm amount (AMOUNT way) goes with the row when the row above it is deleted. */
    @Test
    public void aRowsLockMovesWithItWhenARowAboveIsDeleted() throws Exception {
        JSONObject scenario = edit(0, "{'set':'confirmway','value':'AMOUNT'}", "{'set':'e_ispresent','row':1,'value':true}",
            "{'selectRows':'entry','rows':[0]}", "{'operation':'deleteentry'}");
        JSONObject enabled = HostScenario.run(scenario).getJSONObject("view").getJSONObject("enabled");
        // Row 1 becomes row 0 after the delete. Its lock must move to index 0, and nothing may
        // remain under the old index 1.
        assertFalse(enabled.getBoolean("e_confirmamt#0"));
        assertFalse(enabled.containsKey("e_confirmamt#1"));
    }

    @Test
    public void rateConfirmsQuantityAtUnitPrecisionAndQuantityWayUsesTheConfirmedQuantity() throws Exception {
        // 33% is rounded to a whole confirmed quantity of 3, and the amount 270 follows that
        // quantity, while the rate keeps the 33 entered.
        JSONObject rate = HostScenario.run(edit(7, "{'set':'confirmrate','value':33.00}")).getJSONObject("bill");
        JSONObject first = rate.getJSONArray("entry").getJSONObject(0);
        assertAmount("3", first, "e_confirmqty");
        assertAmount("270", first, "e_confirmamt");
        assertAmount("33", first, "e_confirmrate");
        // A confirmed quantity of 11 goes past the row's quantity and is refused with the quantity
        // message.
        JSONObject over = HostScenario.run(edit(7, "{'set':'confirmway','value':'QUANTITY'}", "{'set':'e_confirmqty','row':0,'value':11.00}"));
        assertEquals("明细行的确认数量须与数量方向一致且不能超过数量。", notification(over, 0));
        // Without payproperty the switch to QUANTITY is refused, and the way stays RATE.
        JSONObject noPayproperty = HostScenario.run(edit(0, "{'set':'payproperty','value':null}", "{'set':'confirmway','value':'QUANTITY'}"));
        assertEquals("请先录入款项性质。", notification(noPayproperty, 0));
        assertEquals("RATE", noPayproperty.getJSONObject("bill").getString("confirmway"));
    }

    @Test
    public void anAmountBasedPaypropertyResetsTheWayAndTheQuantities() throws Exception {
        // payproperty 2 is amount-based. The QUANTITY choice falls back to RATE, and QUANTITY
        // leaves the combo. A quantity of 3 is put back to 1 with a notice, keeping amount 100.
        JSONObject result = HostScenario.run(edit(2, "{'set':'confirmway','value':'QUANTITY'}", "{'set':'payproperty','value':2}",
            "{'set':'e_quantity','row':0,'value':3.00}"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("RATE", bill.getString("confirmway"));
        assertAmount("1", bill.getJSONArray("entry").getJSONObject(0), "e_quantity");
        assertAmount("100", bill.getJSONArray("entry").getJSONObject(0), "e_amount");
        JSONObject view = result.getJSONObject("view");
        assertEquals("[\"RATE\",\"AMOUNT\"]", view.getJSONObject("controls").getJSONObject("confirmway").getString("comboItems"));
        assertEquals("金额基准业务，数量应为1或-1。", notification(result, 0));
    }

    @Test
    public void aPriceTotalWithTaxIsSplitBackAndAnIndirectRateDivides() throws Exception {
        // The indirect quotation "1" divides by rate 8: 1130 / 8 = 141.25, 130 / 8 = 16.25, 1000 /
        // 8 = 125. The tax-included 1130 splits into 1000 net and 130 tax. Before the 10% discount
        // the total is 1130 / 0.9 = 1255.56, so the discount is 125.56. That gross over the row's
        // quantity of 10 gives the unit price 125.555556.
        JSONObject scenario = edit(0, "{'set':'e_discountmode','row':0,'value':'PERCENT'}", "{'set':'e_discountrate','row':0,'value':10.00}",
            "{'set':'e_pricetaxtotal','row':0,'value':1130.00}", "{'set':'exchangerate','value':8.00}");
        // These flags are on the form bill before the run, so the form opens with them rather than
        // having steps set them.
        JSONObject bill = scenario.getJSONObject("form").getJSONObject("bill");
        bill.put("ispricetotal", true);
        bill.put("isincludetax", true);
        bill.put("quotation", "1");
        JSONObject result = HostScenario.run(scenario).getJSONObject("bill");
        JSONObject first = result.getJSONArray("entry").getJSONObject(0);
        assertAmount("130", first, "e_tax");
        assertAmount("1000", first, "e_amount");
        assertAmount("125.555556", first, "e_taxunitprice");
        assertAmount("125.56", first, "e_discountamount");
        assertAmount("141.25", result, "pricetaxtotalbase");
        assertAmount("16.25", result, "taxlocamt");
        assertAmount("125", result, "localamt");
        // The whole 1000 is confirmed, so its local amount equals localamt.
        assertAmount("125", result, "confirmlocamt");
    }

    @Test
    public void deletedRowsLeaveTheHeaderAndDeletingAllSetsTheRateToZero() throws Exception {
        // With row 1 deleted the header is row 0 alone: 900 amount, 900 + 117 = 1017 with tax, 360
        // confirmed, 40%.
        JSONObject one = HostScenario.run(edit(13, "{'deleteRow':'entry','rows':[1]}")).getJSONObject("bill");
        assertAmount("900", one, "amount");
        assertAmount("1017", one, "pricetaxtotal");
        assertAmount("360", one, "confirmamt");
        assertAmount("40", one, "confirmrate");
        // With no rows the amount is 0, and the rate must come out 0 rather than fail on a
        // division by zero.
        JSONObject all = HostScenario.run(edit(13, "{'deleteRow':'entry','rows':[0,1]}")).getJSONObject("bill");
        assertAmount("0", all, "amount");
        assertAmount("0", all, "confirmrate");
    }

    @Test
    public void aPercentDiscountOver100IsClearedWithAnError() throws Exception {
        // A percent discount over 100 is refused and cleared to 0, so the amount stays the
        // undiscounted 1000.
        JSONObject result = HostScenario.run(edit(3, "{'set':'e_discountrate','row':0,'value':120.00}"));
        assertEquals("请录入不超过100的数字。", notification(result, 0));
        JSONObject first = result.getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertAmount("0", first, "e_discountrate");
        assertAmount("1000", first, "e_amount");
    }

    @Test
    public void biztypeChangeAsksAndYesClearsTheRows() throws Exception {
        // edit(2) keeps steps 0 and 1, so the biztype change is step 2 and the answer is step 3,
        // which the Cancel rerun below changes.
        JSONObject scenario = edit(2, "{'set':'biztype','value':{'_entity':'bd_biztype','id':5,'number':'110'}}", "{'answer':'Yes'}");
        JSONObject result = HostScenario.run(scenario);
        assertEquals("biztype", result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        JSONObject bill = result.getJSONObject("bill");
        // Yes leaves one empty row and a zero amount. Cancel keeps both rows.
        assertEquals(1, bill.getJSONArray("entry").size());
        assertAmount("0", bill, "amount");
        scenario.getJSONArray("steps").getJSONObject(3).put("answer", "Cancel");
        assertEquals(2, HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").size());
    }

    /** The OK button of the OKCancel box answers Yes, as the platform's box does: the rows are cleared (it left biztype changed and the rows kept). */
    @Test
    public void biztypeBoxAnsweredOkClearsTheRows() throws Exception {
        JSONObject scenario = edit(2, "{'set':'biztype','value':{'_entity':'bd_biztype','id':5,'number':'110'}}", "{'answer':'OK'}");
        assertEquals(1, HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").size());
    }

    @Test
    public void asstactFillsTheRowsCustomersAndClearingItEmptiesThem() throws Exception {
        JSONObject scenario = edit(0, "{'set':'asstact','value':2}");
        // Customer 2 names customer 1 as its invoice customer. The rows take C001 through that
        // link and C002 as the delivery customer, and the header takes C002 as the payment
        // customer.
        JSONObject customer = HostScenario.parse("{'id':2,'number':'C002','name':'远洋','invoicecustomerid':{'_entity':'bd_customer','id':1}}");
        scenario.getJSONObject("data").getJSONArray("bd_customer").add(customer);
        JSONObject filled = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("C001", filled.getJSONArray("entry").getJSONObject(1).getJSONObject("e_invoicecustomerid").getString("number"));
        assertEquals("C002", filled.getJSONArray("entry").getJSONObject(1).getJSONObject("e_delivercustomerid").getString("number"));
        assertEquals("C002", filled.getJSONObject("paymentcustomerid").getString("number"));
        // This is added to the same scenario, so the rerun first fills from customer 2, then the
        // type change to bd_supplier must clear the rows' customers and retitle the field.
        scenario.getJSONArray("steps").add(HostScenario.parse("{'set':'asstacttype','value':'bd_supplier'}"));
        JSONObject cleared = HostScenario.run(scenario);
        assertEquals(null, cleared.getJSONObject("bill").getJSONArray("entry").getJSONObject(0).get("e_invoicecustomerid"));
        assertEquals("往来户", cleared.getJSONObject("view").getJSONObject("controls").getJSONObject("asstact").getString("caption"));
    }

    @Test
    public void tblwriteoffRunsWriteoffOnlyForAnAuditedBillNotYetWrittenOff() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-edit.json");
        JSONObject stored = openedStoredAudited(scenario);
        scenario.put("steps", HostScenario.parse("{'s':[{'click':'tblwriteoff'}]}").getJSONArray("s"));
        JSONObject audited = HostScenario.run(scenario);
        // Only an audited bill not yet written off starts the writeoff operation.
        assertEquals("writeoff", audited.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getString("operation"));
        // stored is the bill in the data, so each change here affects the next run.
        stored.put("hadwrittenoff", true);
        assertEquals("单据SRQR-101已冲销，不能重复冲销。", notification(HostScenario.run(scenario), 0));
        // hadwrittenoff stays true, so the not-audited refusal must take precedence over the
        // written-off one. This refusal starts no operation.
        stored.put("billstatus", "A");
        JSONObject saved = HostScenario.run(scenario);
        assertEquals("单据SRQR-101未审核，不能冲销。", notification(saved, 0));
        assertFalse(saved.getJSONObject("view").containsKey("operations"));
    }

    /** The toolbar item getinventorycost runs its operation: with the weak check on, a verified bill without a cost record asks why; confirming reruns it. */
    @Test
    public void getinventorycostItemRunsTheWeakCostCheck() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-edit.json");
        openedStoredAudited(scenario).put("verifystatus", "verified");
        scenario.put("settings", HostScenario.parse("{'inventoryCostWeakCheck':'true'}"));
        scenario.put("steps", HostScenario.parse("{'s':[{'click':'getinventorycost'},{'close':'getinventorycost','returnData':true}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("arap_operationconfirm", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONArray ops = view.getJSONArray("operations");
        // The first run of the operation stops to ask, the returned confirmation reruns it, and
        // the rerun succeeds. The entry at index 1 is not checked.
        assertTrue(ops.getJSONObject(0).getBooleanValue("cancelled"));
        assertTrue(ops.getJSONObject(2).getBooleanValue("success"));
    }

    /** A new bill saved without billno holds its coding-rule number, which tblwriteoff's refusal names. */
    @Test
    public void aNewBillSavedWithoutNumberIsNumberedAndTblwriteoffNamesIt() throws Exception {
        JSONObject scenario = edit(0, "{'operation':'save'}", "{'click':'tblwriteoff'}");
        // Without billno the save takes the coding-rule number, and the refusal names it.
        scenario.getJSONObject("form").getJSONObject("bill").remove("billno");
        assertEquals("单据SRQR-000001未审核，不能冲销。", notification(HostScenario.run(scenario), 0));
    }

    @Test
    public void importedConfirmationsAreCompletedAndQuantityWayOnAnAmountBaseIsRefused() throws Exception {
        // Bill 0 confirms at rate: 840 of 1050 is 80%. Bill 1's row 1 is capped at quantity 2.
        // Bill 2 asks for QUANTITY on an amount-based payproperty and is refused in its log.
        JSONArray imported = HostScenario.run(HostScenario.file("revcfm-import.json")).getJSONArray("imported");
        JSONObject rate = imported.getJSONObject(0).getJSONObject("bill");
        assertAmount("1050", rate, "amount");
        assertAmount("840", rate, "confirmamt");
        assertAmount("720", rate.getJSONArray("entry").getJSONObject(0), "e_confirmamt");
        assertAmount("8", rate.getJSONArray("entry").getJSONObject(0), "e_confirmbaseqty"); // by the row's unit, once it is set
        assertAmount("4", rate.getJSONArray("entry").getJSONObject(1), "e_unverifybaseqty"); // its own 4 confirmed, not row 1's 8
        assertAmount("1", rate, "exchangerate"); // a bill in the local currency keeps the new bill's rate 1, quotation "0"
        assertEquals("0", rate.getString("quotation"));
        JSONObject quantity = imported.getJSONObject(1).getJSONObject("bill");
        JSONObject capped = quantity.getJSONArray("entry").getJSONObject(1);
        assertAmount("2", capped, "e_confirmqty");
        assertAmount("21.2", capped, "e_cfmpricetax");
        assertAmount("76.19", quantity, "confirmrate");
        assertEquals("款项性质“是否金额基准”为是，确认方式不允许为“按数量”。",
            imported.getJSONObject(2).getJSONArray("log").getString(0));
    }

    /** A tax-included AMOUNT bill confirms the imported e_cfmpricetax (226.00 of 452.00, 200.00 net), not the whole row. */
    @Test
    public void importedTaxIncludedAmountBillConfirmsItsImportedPriceTaxTotal() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-import.json");
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(1);
        // 226.00 is half of the row's 452.00. With tax included its net is 226 / 1.13 = 200, which
        // becomes e_confirmamt.
        bill.putAll(HostScenario.parse("{'confirmway': 'AMOUNT', 'payproperty': {'number': 'P002'}}"));
        bill.getJSONArray("entry").getJSONObject(0).put("e_cfmpricetax", new BigDecimal("226.00"));
        JSONObject row = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertAmount("226", row, "e_cfmpricetax");
        assertAmount("200", row, "e_confirmamt");
    }

    /** A RATE bill imported without confirmrate is confirmed at the new bill's 100 (checkConfirmWay's default), not 0. */
    @Test
    public void importedRateBillWithoutConfirmRateConfirmsAll() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-import.json");
        // Removing the key, rather than zeroing it, lets the new bill's rate of 100 stand, so the
        // whole 1050 is confirmed.
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0).remove("confirmrate");
        JSONObject rate = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(0).getJSONObject("bill");
        assertAmount("1050", rate, "confirmamt");
        assertAmount("100", rate, "confirmrate");
    }

    @Test
    public void importChecksRateRangePriceAndOrgInitialisation() throws Exception {
        JSONObject scenario = HostScenario.file("revcfm-import.json");
        JSONObject bill = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(0);
        // 120 is outside 0..100, the import's range, unlike the form's -100..100.
        bill.put("confirmrate", 120);
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        assertEquals("“确认比率%”超出数值范围，请输入0至100之间的数值。", imported.getJSONObject(0).getJSONArray("log").getString(0));
        // The same bill object is reused, so the rate is reset to 50 first, leaving the missing
        // price as the only error.
        bill.put("confirmrate", 50);
        bill.getJSONArray("entry").getJSONObject(1).remove("e_unitprice");
        imported = HostScenario.run(scenario).getJSONArray("imported");
        // The log counts rows from 1, so entry index 1 is reported as row 2.
        assertEquals("“单据体”第2行，单价不能为空。", imported.getJSONObject(0).getJSONArray("log").getString(0));
        scenario.getJSONObject("data").remove("ar_init");
        imported = HostScenario.run(scenario).getJSONArray("imported");
        // Without ar_init data the org is not initialised. Only bill 1's log is checked, and only
        // by its prefix.
        assertTrue(imported.getJSONObject(1).getJSONArray("log").getString(0).startsWith("请维护"));
    }
}
