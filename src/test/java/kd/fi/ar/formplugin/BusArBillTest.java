package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BusArBillTest {

    @Test
    public void salesLayoutDefaultsSalesOrgFiltersSalesmenAndSetsSalesGroup() throws Exception {
        for (String formId : new String[] {"ar_busbill", "ar_revcfmbill", "ar_finarbill"}) {
            // The file is loaded afresh on each pass, so each form id runs from the same starting
            // scenario.
            JSONObject scenario = HostScenario.file("busbill-sales-layout.json");
            scenario.getJSONObject("form").put("formId", formId);
            JSONObject result = HostScenario.run(scenario);
            JSONObject bill = result.getJSONObject("bill");
            assertEquals(501L, bill.getJSONObject("salesgroup").getLongValue("id"));
            JSONObject view = result.getJSONObject("view");
            assertEquals("[(opergrptype = XSZ and (opergrpnumber in [XSZ-01]))]", view.getJSONArray("forms").getJSONObject(0).getString("filters"));
            assertEquals("请选择销售组织。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        }
    }

    @Test
    public void changingTheSalesOrgClearsTheSalesmanAndSalesGroup() throws Exception {
        // The salesman is set before the sales org, so the sales org change has something to
        // clear.
        JSONObject bill = HostScenario.run(steps(HostScenario.file("busbill-sales-layout.json"),
            "{'set':'salesman','value':301}", "{'set':'salesorg','value':2}")).getJSONObject("bill");
        assertNull(bill.get("salesman"));
        assertNull(bill.get("salesgroup"));
    }

    @Test
    public void newRevCfmBillWithoutOrgTakesTheCurrentOrgAsSalesOrg() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-sales-layout.json");
        scenario.put("context", HostScenario.parse("{'orgId':1}"));
        scenario.getJSONObject("form").put("formId", "ar_revcfmbill");
        // An empty bill and no steps leave only the creation defaults, taken from the context org.
        scenario.getJSONObject("form").put("bill", new JSONObject());
        scenario.put("steps", new JSONArray());
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(1L, bill.getJSONObject("salesorg").getLongValue("id"));
    }

    @Test
    public void nonSalesOrgLeavesSalesOrgEmptyAndNoSalesGroupCancelsThePicker() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-sales-layout.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("org", 2);
        JSONArray steps = new JSONArray();
        // The first picker runs before any sales org is set and raises the choose-a-sales-org tip.
        steps.add(HostScenario.parse("{'f7':'salesman'}"));
        steps.add(HostScenario.parse("{'set':'salesorg','value':1}"));
        steps.add(HostScenario.parse("{'f7':'salesman'}"));
        scenario.put("steps", steps);
        // Removing the first operator group makes the second picker find no sales group. It is
        // cancelled with a tip, and no form opens.
        scenario.getJSONObject("data").getJSONArray("bd_operatorgroup").remove(0);
        JSONObject result = HostScenario.run(scenario);
        assertEquals(1L, result.getJSONObject("bill").getJSONObject("salesorg").getLongValue("id"));
        JSONObject view = result.getJSONObject("view");
        assertNull(view.get("forms"));
        assertEquals("请选择销售组织。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals("未查询到符合条件的销售组。", view.getJSONArray("notifications").getJSONObject(1).getString("message"));
    }

    /**
     * Scaling to two places half-up matters because BigDecimal.equals also compares scale: with
     * it, 17.3 stored as 17.300 still matches, and every expected string must be written with
     * exactly two decimals.
     */
    private static BigDecimal amt(JSONObject obj, String key) {
        return obj.getBigDecimal(key).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private static void assertAmt(String expected, JSONObject obj, String key) {
        // The key is the failure message, so a mismatch names the field that differs.
        assertEquals(key, new BigDecimal(expected), amt(obj, key));
    }

    /**
     * This replaces the scenario's whole step list and returns the same object. With no step
     * strings the list is empty, so only the form's opening events run.
     */
    private static JSONObject steps(JSONObject scenario, String... steps) {
        JSONArray list = new JSONArray();
        for (String step : steps) {
            list.add(HostScenario.parse(step));
        }
        scenario.put("steps", list);
        return scenario;
    }

    @Test
    public void newBusBillTakesInitDefaultsAndRecomputesRowsAndHeader() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("busbill-edit.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(1L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals(1L, bill.getJSONObject("basecurrency").getLongValue("id"));
        assertEquals(1L, bill.getJSONObject("exratetable").getLongValue("id"));
        assertEquals(1L, bill.getJSONObject("recorg").getLongValue("id"));
        assertEquals(21L, bill.getJSONObject("paycond").getLongValue("id"));
        assertEquals(12L, bill.getJSONObject("settlementtype").getLongValue("id"));
        JSONObject row0 = bill.getJSONArray("entry").getJSONObject(0);
        assertEquals(402L, row0.getJSONObject("e_invoicecustomerid").getLongValue("id"));
        assertAmt("17.30", row0, "e_discountamount");
        assertAmt("321.70", row0, "e_recamount");
        assertAmt("2.70", bill.getJSONArray("entry").getJSONObject(1), "e_discountamount");
        // The header keeps amount + tax = recamount: 332.14 + 39.86 = 372.00. The unwritten-off
        // and unrelated amounts start at the full amount.
        assertAmt("372.00", bill, "recamount");
        assertAmt("39.86", bill, "tax");
        assertAmt("332.14", bill, "amount");
        assertAmt("372.00", bill, "unwoffamt");
        assertAmt("372.00", bill, "unrelateinvlocamt");
        JSONObject view = result.getJSONObject("view");
        assertEquals("输入的数字不能超过100。", view.getJSONArray("messages").getString(0));
        assertEquals("结算客户", view.getJSONObject("controls").getJSONObject("asstact").getString("caption"));
    }

    /** A new opening bill (isPeriod, set after afterCreateNewData's bookdate range): the range ends the day before the start date, with no minimum. */
    @Test
    public void newOpeningBusBillsBookdateRangeHasNoStartDateMinimum() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-edit.json");
        scenario.getJSONObject("form").put("params", HostScenario.parse("{'isPeriod':true}"));
        scenario.remove("steps");
        JSONObject bookdate = HostScenario.run(scenario).getJSONObject("view").getJSONObject("controls").getJSONObject("bookdate");
        // The whole JSON is compared, so any extra key such as a minimum date fails the test.
        assertEquals("{\"maxDate\":\"2023-12-31\"}", bookdate.toJSONString());
    }

    /** A new bill holds the standard bill type, so the material picker leaves out service materials. */
    @Test
    public void newBusBillTakesTheStandardBillTypeForTheMaterialPicker() throws Exception {
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'f7':'e_material','row':0}");
        JSONArray billTypes = new JSONArray();
        billTypes.add(HostScenario.parse("{'id':11,'number':'ar_busbill_standard_BT_S'}"));
        scenario.getJSONObject("data").put("bos_billtype", billTypes);
        JSONObject result = HostScenario.run(scenario);
        // The standard type's filter lists material types 1 to 6. The service type gives 9.
        assertEquals("[(materialtype in [1, 2, 3, 4, 5, 6])]",
            result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters"));
    }

    @Test
    public void percentDiscountAndPriceChangesKeepTheHeaderSumOfRows() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-edit.json");
        JSONArray all = scenario.getJSONArray("steps");
        // Only the first six fixture steps run, so the bill is checked midway.
        scenario.put("steps", new JSONArray(all.subList(0, 6)));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        JSONObject row0 = bill.getJSONArray("entry").getJSONObject(0);
        assertAmt("305.10", row0, "e_recamount");
        assertAmt("35.10", row0, "e_tax");
        assertAmt("33.90", row0, "e_discountamount");
        assertAmt("53.00", bill.getJSONArray("entry").getJSONObject(1), "e_recamount");
        // 305.10 + 53.00 = 358.10. Row 0 alone carries 35.10 of the 38.10 tax, and unrelateinvamt
        // starts equal to the header amount.
        assertAmt("358.10", bill, "recamount");
        assertAmt("38.10", bill, "tax");
        assertAmt("358.10", bill, "unrelateinvamt");
    }

    /** deleteentry deletes the selected row and the header follows; a second one deletes the row then current. */
    @Test
    public void deleteEntryOperationDeletesRowsAndRecomputesTheHeader() throws Exception {
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'set':'e_quantity','row':0,'value':3.00}",
            "{'set':'e_taxunitprice','row':1,'value':10.60}", "{'selectRows':'entry','rows':[1]}", "{'operation':'deleteentry'}");
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(1, bill.getJSONArray("entry").size());
        assertAmt("339.00", bill, "recamount");
        // The scenario is run again from the start with one more deleteentry. With row 1 gone, the
        // current row is row 0, so the entry ends empty.
        scenario.getJSONArray("steps").add(HostScenario.parse("{'operation':'deleteentry'}"));
        assertTrue(HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").isEmpty());
    }

    /** Rows selected out of order (second, then first) are the rows deleteentry deletes. */
    @Test
    public void deleteEntryDeletesTheSelectedRowsWhateverTheirOrder() throws Exception {
        // newentry appends a row and makes it current, so the two sets without a row price it at 1
        // × 5.00. Selecting [1,0] deletes the first two rows, leaving 5.00.
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'operation':'newentry'}", "{'set':'e_quantity','value':1.00}",
            "{'set':'e_taxunitprice','value':5.00}", "{'selectRows':'entry','rows':[1,0]}", "{'operation':'deleteentry'}");
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(1, bill.getJSONArray("entry").size());
        assertAmt("5.00", bill, "recamount");
    }

    /** An empty entry has no row to select: copyentryrow is refused with the plug-in's tip. */
    @Test
    public void copyEntryRowOnAnEmptyEntryIsRefused() throws Exception {
        // Deleting both rows empties the entry before the copy.
        JSONObject result = HostScenario.run(steps(HostScenario.file("busbill-edit.json"), "{'deleteRow':'entry','rows':[0,1]}",
            "{'operation':'copyentryrow'}"));
        assertEquals("请选择一行分录复制。", result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    /** A Yes to the biztype switch clears the rows and adds one, which takes the customer's invoice/delivery customers. */
    @Test
    public void biztypeSwitchConfirmedLeavesOneRowWithTheCustomers() throws Exception {
        // asstact is set before the biztype switch so that the row added after the Yes answer
        // takes this customer's invoice and delivery customers.
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'set':'asstact','value':401}",
            "{'set':'biztype','value':5}", "{'answer':'Yes'}");
        // bd_biztype is replaced so that id 5 is the only business type.
        scenario.getJSONObject("data").put("bd_biztype", HostScenario.parse("{'a':[{'id':5,'number':'210'}]}").getJSONArray("a"));
        JSONArray rows = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry");
        assertEquals(1, rows.size());
        assertEquals(402L, rows.getJSONObject(0).getJSONObject("e_invoicecustomerid").getLongValue("id"));
        assertEquals(401L, rows.getJSONObject(0).getJSONObject("e_delivercustomerid").getLongValue("id"));
    }

    /** After the biztype switch clears the rows, the one row left is the current one: a cell edited without a row prices it. */
    @Test
    public void biztypeSwitchLeavesTheNewRowCurrent() throws Exception {
        // Row 1 is current before the switch; afterwards the unrowed sets must reach the single
        // remaining row: 3 × 10.00 = 30.00.
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'selectRows':'entry','rows':[1]}", "{'set':'biztype','value':5}",
            "{'answer':'Yes'}", "{'set':'e_quantity','value':3.00}", "{'set':'e_taxunitprice','value':10.00}");
        scenario.getJSONObject("data").put("bd_biztype", HostScenario.parse("{'a':[{'id':5,'number':'210'}]}").getJSONArray("a"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertAmt("30.00", bill.getJSONArray("entry").getJSONObject(0), "e_recamount");
        assertAmt("30.00", bill, "recamount");
    }

    /** Two core bills picked on the last row: the row appended for the second raises afterAddRow and takes the customers. */
    @Test
    public void coreBillPickAppendsARowWithTheCustomers() throws Exception {
        // rowClick makes row 1 current, so the first picked bill fills row 1 and the second
        // appends row 2.
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'set':'asstact','value':401}",
            "{'set':'e_corebilltype','row':1,'value':'sm_salorder'}", "{'rowClick':'entry','row':1}", "{'button':'e_corebillno'}",
            "{'closed':'coreBill','selected':[{'id':901},{'id':902}]}");
        scenario.getJSONObject("data").put("sm_salorder", HostScenario.parse("{'a':[{'id':901,'billno':'SO-901'},{'id':902,'billno':'SO-902'}]}").getJSONArray("a"));
        JSONObject row = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").getJSONObject(2);
        assertEquals("SO-902", row.getString("e_corebillno"));
        assertEquals(402L, row.getJSONObject("e_invoicecustomerid").getLongValue("id"));
    }

    /**
     * With the indirect quotation local amounts are divided by the rate: 339.00 / 8 = 42.375,
     * giving 42.38; 300.00 / 8 = 37.50; the tax 39.00 / 8 = 4.875, giving 4.88.
     */
    @Test
    public void indirectQuotationDividesLocalAmountsByTheRate() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-edit.json");
        JSONObject bill = scenario.getJSONObject("form").getJSONObject("bill");
        bill.put("quotation", 1); // a drop-down given a number holds it as text, as the platform's
        bill.put("exchangerate", new BigDecimal("8.00"));
        steps(scenario, "{'set':'e_quantity','row':0,'value':3.00}");
        JSONObject row0 = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertAmt("339.00", row0, "e_recamount");
        assertAmt("42.38", row0, "e_reclocalamt");
        assertAmt("4.88", row0, "e_taxlocalamt");
        assertAmt("37.50", row0, "e_localamt");
    }

    @Test
    public void orgWithoutInitOrWithoutPermissionShowsErrorsAndHidesTheToolbar() throws Exception {
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"));
        scenario.getJSONObject("data").remove("ar_init");
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("请维护总部组织的初始化设置。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertFalse(view.getJSONObject("visible").getBoolean("bar_save"));
        JSONArray rights = new JSONArray();
        rights.add(HostScenario.parse("{'user':9,'org':1,'entity':'ar_finarbill','permitem':'47150e89000000ac'}"));
        scenario.getJSONObject("data").put("perm_userpermission", rights);
        // ar_init is still removed here, yet the permission message is now the first notification.
        // So the permission check is reported ahead of the init check.
        view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("没有有权限的结算组织。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    @Test
    public void amountBasedQuantityIsRefusedDuplicateIsWarnedAndBatchWoffAsksForTheDate() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("busbill-woff.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(new BigDecimal("1.00"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_quantity"));
        JSONObject view = result.getJSONObject("view");
        assertEquals("金额基准业务，数量应为1或-1。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertTrue(view.getJSONObject("controls").getJSONObject("sameinfo_labelap").getString("text").contains("AR-BUS-502"));
        JSONObject form = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("ap_offset_date", form.getString("formId"));
        // The date form's params key each bill id to its date, here bill 501.
        assertEquals("2024-02-20", form.getJSONObject("params").getJSONObject("needSettle1").getString("501"));
        JSONObject woff = view.getJSONArray("operations").getJSONObject(0);
        assertEquals("batchwoff", woff.getString("operation"));
        assertEquals("[501]", woff.getJSONObject("option").getString("ids"));
        // batchwoff comes first, then refresh.
        assertEquals("refresh", view.getJSONArray("operations").getJSONObject(1).getString("operation"));
    }

    @Test
    public void billMigratedFromEasIsNotWrittenOffAndQuantityMinusOneIsKept() throws Exception {
        // The -1 quantity is kept, since the amount-based rule allows 1 or -1, giving -113.00.
        JSONObject scenario = steps(HostScenario.file("busbill-woff.json"), "{'set':'e_quantity','row':2,'value':-1.00}", "{'click':'barbatchwoff'}");
        // The first ar_busbill record is flagged as moved from EAS, so batch write-off is refused
        // before any date form or operation is raised.
        scenario.getJSONObject("data").getJSONArray("ar_busbill").getJSONObject(0).put("ismovefromeas", true);
        JSONObject result = HostScenario.run(scenario);
        assertAmt("-113.00", result.getJSONObject("bill").getJSONArray("entry").getJSONObject(2), "e_recamount");
        JSONObject view = result.getJSONObject("view");
        assertEquals("单据AR-BUS-501由EAS迁移生成，不允许冲销。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertNull(view.get("forms"));
        assertNull(view.get("operations"));
    }

    @Test
    public void importCompletesBillsAndRefusesADiscountRateOver100() throws Exception {
        JSONArray imported = HostScenario.run(HostScenario.file("busbill-import.json")).getJSONArray("imported");
        JSONObject bill = imported.getJSONObject(0).getJSONObject("bill");
        JSONObject row0 = bill.getJSONArray("entry").getJSONObject(0);
        assertEquals(801L, row0.getJSONObject("taxrateid").getLongValue("id"));
        assertEquals(0, new BigDecimal("24").compareTo(row0.getBigDecimal("e_baseunitqty")));
        assertAmt("2440.80", row0, "e_recamount");
        JSONObject row1 = bill.getJSONArray("entry").getJSONObject(1);
        assertEquals(701L, row1.getJSONObject("e_measureunit").getLongValue("id"));
        assertEquals(0, new BigDecimal("3").compareTo(row1.getBigDecimal("e_discountrate")));
        assertAmt("1100.00", row1, "e_recamount");
        assertAmt("3540.80", bill, "recamount");
        assertAmt("3540.80", bill, "unwoffamt");
        // Header totals sum the rows: 2440.80 + 1100.00 = 3540.80. The second imported bill is
        // refused for its discount rate.
        assertEquals("3", bill.getString("billsrctype"));
        assertEquals("明细第1行，折扣方式为“折扣率”，折扣率范围为0至100。", imported.getJSONObject(1).getJSONArray("log").getString(0));
    }

    /** U2: a bill in a foreign currency takes the table's rate (USD 7.1) and its local amounts: 101.70 gives 722.07. */
    @Test
    public void importOfAForeignCurrencyBillTakesTheRateAndLocalAmounts() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-import.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_currency").add(HostScenario.parse("{'id':2,'number':'USD','name':'美元','amtprecision':2,'priceprecision':4}"));
        data.put("bd_exrate_tree", HostScenario.parse("{'a':[{'id':81,'exctable':1,'orgcur':2,'cur':1,'excval':7.1,'effectdate':'2024-01-01'}]}").get("a"));
        JSONObject usd = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(1);
        usd.put("currency", HostScenario.parse("{'number':'USD'}"));
        // The fixture's second bill is the one whose discount rate is refused in the import test.
        // A rate of 10 lets it import. The direct rate multiplies: 101.70 × 7.1 = 722.07 and 90.00
        // × 7.1 = 639.00.
        usd.getJSONArray("entry").getJSONObject(0).put("e_discountrate", 10);
        JSONObject bill = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1).getJSONObject("bill");
        assertAmt("101.70", bill, "recamount");
        assertAmt("722.07", bill, "reclocalamt");
        assertAmt("639.00", bill, "localamt");
    }

    /** U2: a conversion stored from the base unit to the box (1 个 = 1/12 箱) converts a box row as well. */
    @Test
    public void importConvertsByAConversionStoredTheOtherWay() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-import.json");
        // This conversion runs from unit 701 to 702 at 1/12, the reverse of the edit test's 702 to
        // 701 at 12/1. It must still give 24 base units.
        scenario.getJSONObject("data").put("bd_measureunitconv", HostScenario.parse(
            "{'a':[{'id':901,'material':601,'srcunit':701,'desunit':702,'numerator':1.00,'denominator':12.00}]}").get("a"));
        JSONObject row0 = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(0).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(0, new BigDecimal("24").compareTo(row0.getBigDecimal("e_baseunitqty")));
    }

    /** U2: the base quantity takes the base unit's precision and rounding mode (precisionaccount 3 进位): 2 boxes of 1/6 个 give 0.34, not 0.33. */
    @Test
    public void importRoundsTheBaseQuantityByTheBaseUnitsMode() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-import.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_measureunits").getJSONObject(0).fluentPut("precision", 2).put("precisionaccount", "3");
        // With 1/6 the quantity is 0.333…, which only an upward rounding turns into 0.34.
        data.getJSONArray("bd_measureunitconv").getJSONObject(0).fluentPut("numerator", new BigDecimal("1.00")).put("denominator", new BigDecimal("6.00"));
        JSONObject row0 = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(0).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(0, new BigDecimal("0.34").compareTo(row0.getBigDecimal("e_baseunitqty")));
    }

    @Test
    public void importRequiresThePriceOfItsTaxModeAndTheCurrency() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-import.json");
        JSONArray bills = scenario.getJSONObject("import").getJSONArray("bills");
        JSONObject byTotal = bills.getJSONObject(0);
        // Switching the first bill to price-total mode makes its row need the receivable amount.
        // The second bill loses its currency; each bill gets its own log.
        byTotal.put("ispricetotal", true);
        bills.getJSONObject(1).remove("currency");
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        assertEquals("单据体第1行，请补充“应收金额”。", imported.getJSONObject(0).getJSONArray("log").getString(0));
        assertEquals("请补充“结算币”。", imported.getJSONObject(1).getJSONArray("log").getString(0));
    }

    /** U2: a TOTAL discount on a row without quantity no longer stops its bill (no division by the zero quantity); the next bill is imported too. */
    @Test
    public void importTakesATotalDiscountOnARowWithoutQuantity() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-import.json");
        JSONArray bills = scenario.getJSONObject("import").getJSONArray("bills");
        // Row 1 of the first bill loses its quantity, yet the bill must still succeed.
        bills.getJSONObject(0).getJSONArray("entry").getJSONObject(1).remove("e_quantity");
        // Same reason as in the foreign currency test: a rate of 10 lets the second bill through,
        // and its recamount of 101.70 proves the first bill's failure did not stop the run.
        bills.getJSONObject(1).getJSONArray("entry").getJSONObject(0).put("e_discountrate", 10);
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        assertTrue(imported.getJSONObject(0).getBooleanValue("success"));
        assertAmt("101.70", imported.getJSONObject(1).getJSONObject("bill"), "recamount");
    }

    @Test
    public void measureUnitChangeConvertsBaseQuantityRoundsToTheUnitAndEmptyRateIsAnError() throws Exception {
        // The quantity is set before the unit so the box's precision of 0 rounds 2.5 to 3. The
        // base quantity is then 3 × 12 = 36. The rate is cleared last to raise its own
        // notification.
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'set':'e_quantity','row':1,'value':2.5}",
            "{'set':'e_material','row':1,'value':601}", "{'set':'e_measureunit','row':1,'value':702}", "{'set':'exchangerate','value':null}");
        JSONObject data = scenario.getJSONObject("data");
        // These data sets are replaced whole, so only these units, this material and this
        // box-to-piece conversion exist.
        data.put("bd_measureunits", HostScenario.parse("{'a':[{'id':701,'name':'个','precision':0},{'id':702,'name':'箱','precision':0}]}").get("a"));
        data.put("bd_material", HostScenario.parse("{'a':[{'id':601,'name':'电源','masterid':601,'baseunit':{'_entity':'bd_measureunits','id':701}}]}").get("a"));
        data.put("bd_measureunitconv", HostScenario.parse("{'a':[{'id':901,'material':601,'srcunit':702,'desunit':701,'numerator':12.0,'denominator':1.0}]}").get("a"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject row1 = result.getJSONObject("bill").getJSONArray("entry").getJSONObject(1);
        assertEquals(0, new BigDecimal("3").compareTo(row1.getBigDecimal("e_quantity")));
        assertEquals(0, new BigDecimal("12").compareTo(row1.getBigDecimal("e_unitcoefficient")));
        assertEquals(0, new BigDecimal("36").compareTo(row1.getBigDecimal("e_baseunitqty")));
        assertAmt("30.00", row1, "e_recamount");
        assertEquals("请补充该结算币的“汇率”。", result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    /** U1: a service bill type chosen by id limits the material picker to service materials; clearing it restores it. */
    @Test
    public void serviceBillTypeFiltersTheMaterialPicker() throws Exception {
        // The second set passes null, but billtype still holds 801 afterwards, so the picker keeps
        // the service filter.
        JSONObject scenario = steps(HostScenario.file("busbill-edit.json"), "{'set':'billtype','value':801}",
            "{'set':'billtype','value':null}", "{'f7':'e_material','row':0}");
        scenario.getJSONObject("data").put("bos_billtype", HostScenario.parse("{'a':[{'id':801,'number':'ar_busbill_sersal_BT_S'}]}").get("a"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals(801L, result.getJSONObject("bill").getJSONObject("billtype").getLongValue("id"));
        assertEquals("[(materialtype = 9)]", result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters"));
    }
}
