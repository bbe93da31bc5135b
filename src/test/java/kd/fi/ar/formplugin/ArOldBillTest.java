/*
 * Scenario tests for the receivable bill editors, receipts and receipt import. Each test starts
 * from a fixture file or an inline JSON scenario holding data tables, a form with its plugins, and
 * steps. It runs the scenario through HostScenario.run and checks the resulting bill, the view
 * state (messages, notifications, opened forms, operations, visibility and controls) and the saved
 * records. Several tests edit the same scenario object between runs, so earlier edits stay in
 * force for the later runs. The helpers let JSON be written with single quotes and compare amounts
 * by numeric value.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Older bill editors and receipts (jobs B1-B4): ArBaseFinBillEdit, ArBusBillEdit, ReceivedBillEdit and its import. */
public class ArOldBillTest {

    /**
     * Every single quote becomes a double quote, so literals need no escaping; a value can
     * therefore never contain an apostrophe.
     */
    private static JSONArray array(String json) {
        return JSON.parseArray(json.replace('\'', '"'));
    }

    /**
     * compareTo ignores scale, so "60" matches 60.00 and "1" matches 1.0000. The key doubles as
     * the assertion message.
     */
    private static void assertAmount(String expected, JSONObject obj, String key) {
        assertEquals(key, 0, new BigDecimal(expected).compareTo(obj.getBigDecimal(key)));
    }

    /**
     * The index follows the order in which the view raised its notifications.
     */
    private static String message(JSONObject result, int i) {
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(i).getString("message");
    }

    /**
     * The bill's main entry rows as held by the form after the steps.
     */
    private static JSONArray rows(JSONObject result) {
        return result.getJSONObject("bill").getJSONArray("entry");
    }

    // B1 ArBaseFinBillEdit

    @Test
    public void finBillRateRecomputesRowsAndHeadNegativeDiscountIsRestoredAndLossNeedsUnlockedAmount() throws Exception {
        // Runs the fixture with its own data and steps. The notifications are checked by position,
        // so their order is part of what is asserted. The head's uninvoiced amount equals its
        // receivable amount.
        JSONObject result = HostScenario.run(HostScenario.file("finarbill-rate.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertAmount("7100.00", rows(result).getJSONObject(0), "e_localamt");
        assertAmount("8023.00", rows(result).getJSONObject(0), "e_reclocalamt");
        assertAmount("89.99", rows(result).getJSONObject(1), "e_amount");
        assertAmount("10.00", rows(result).getJSONObject(1), "e_discountrate");
        assertAmount("1225.39", bill, "recamount");
        assertAmount("8700.27", bill, "reclocalamt");
        assertAmount("1225.39", bill, "uninvoicedamt");
        JSONObject view = result.getJSONObject("view");
        assertEquals("请录入大于等于0的数字。", view.getJSONArray("messages").getString(0));
        assertEquals("未锁定金额大于0时，允许坏账损失。", message(result, 0));
        assertEquals("ar_baddebtconfirm", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals("冲销失败，请审核后重试。", message(result, 1));
        // The first recorded operation must end cancelled rather than simply fail.
        assertTrue(view.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        assertEquals("暂无结算记录。", message(result, 2));
    }

    /** A new bill once saved (its item bar_save4writeoff runs save) is edited (status EDIT): the refresh after saving a write-off bill keeps the user's bizdate. */
    @Test
    public void savedWriteOffBillKeepsItsBizdateThroughSubmit() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-rate.json");
        JSONObject data = scenario.getJSONObject("data");
        // With the stored bill removed, the form opens on the new bill given below. The rate table
        // added here is the one the org's init record points to.
        data.remove("ar_finarbill");
        data.put("bd_exratetable", array("[{'id':5,'number':'ERT-01'}]"));
        data.put("bos_billtype", array("[{'id':11,'number':'arfin_standard_BT_S','name':'标准应收单'}]"));
        data.getJSONArray("ar_init").getJSONObject(0).put("exratetable", HostScenario.parse("{'_entity':'bd_exratetable','id':5}"));
        scenario.put("form", HostScenario.parse("{'formId':'ar_finarbill','plugins':['kd.fi.ar.formplugin.ArBaseFinBillEdit'],"
            + "'bill':{'billstatus':'A','org':{'_entity':'bos_org','id':10},'iswrittenoff':true,'entry':[{'e_quantity':-1.00,'e_unitprice':100.00}]}}"));
        // The click on bar_save4writeoff runs a save and the form turns to edit; the later submit
        // must still store the bizdate set by the first step.
        scenario.put("steps", array("[{'set':'bizdate','value':'2024-03-15'},{'click':'bar_save4writeoff'},{'operation':'submit'}]"));
        JSONObject result = HostScenario.run(scenario);
        // The click itself shows up as the first operation, a save.
        assertEquals("save", result.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getString("operation"));
        JSONObject stored = result.getJSONObject("saved").getJSONArray("ar_finarbill").getJSONObject(0);
        // Status B shows the submit went through on the saved bill.
        assertEquals("B", stored.getString("billstatus"));
        assertEquals("2024-03-15", stored.getString("bizdate"));
    }

    @Test
    public void finBillTransferOpensTheTransferFormWithThisBill() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-rate.json");
        // Replaces the fixture's steps with a transfer operation on the stored bill.
        scenario.put("steps", array("[{'operation':'transfer'}]"));
        JSONObject form = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_transferofcredit", form.getString("formId"));
        // The transfer form receives the stored bill's id, 100, as a one-element list.
        assertEquals("[100]", form.getJSONObject("params").getString("billIds"));
    }

    @Test
    public void finBillCurrencyChangeTakesTheTableRateAndAMissingRateIsAnError() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-rate.json");
        JSONObject data = scenario.getJSONObject("data");
        // Adds JPY with zero decimals and a rate table that has no rates in it, so only a currency
        // that needs no conversion gets a rate.
        data.getJSONArray("bd_currency").add(HostScenario.parse("{'id':3,'number':'JPY','name':'日元','amtprecision':0,'priceprecision':0}"));
        data.put("bd_exratetable", array("[{'id':5,'number':'ERT-01'}]"));
        data.getJSONArray("ar_finarbill").getJSONObject(0).put("exratetable", HostScenario.parse("{'_entity':'bd_exratetable','id':5}"));
        scenario.put("steps", array("[{'set':'currency','value':1}]"));
        // Currency 1 takes rate 1; the local amount then equals the receivable, 1225.39, and the
        // row local amount column is hidden.
        JSONObject cny = HostScenario.run(scenario);
        assertAmount("1", cny.getJSONObject("bill"), "exchangerate");
        assertAmount("1225.39", cny.getJSONObject("bill"), "reclocalamt");
        assertFalse(cny.getJSONObject("view").getJSONObject("visible").getBoolean("e_localamt"));
        scenario.put("steps", array("[{'set':'currency','value':3}]"));
        JSONObject jpy = HostScenario.run(scenario);
        // JPY has no rate, so the user is asked for one. The rate stays 0 and so does the local
        // amount, while the row price is shown at JPY's zero decimals.
        assertEquals("请补充该结算币的“汇率”。", message(jpy, 0));
        assertAmount("0", jpy.getJSONObject("bill"), "exchangerate");
        assertAmount("33", rows(jpy).getJSONObject(1), "e_unitprice");
        assertAmount("0", jpy.getJSONObject("bill"), "reclocalamt");
    }

    /** The unverified amount is the original amount, also when it is entered (isfx) at rate 7; a copy's uninvoiced amount is the receivable. */
    @Test
    public void enteredAmountLeavesItUnverifiedAndACopyLeavesTheReceivableUninvoiced() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-rate.json");
        // isfx marks the stored amounts as entered. Row 0 then has amount 1000.00 and receivable
        // 1130.00, values both runs below rely on.
        JSONObject stored = scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).fluentPut("isfx", true);
        stored.getJSONArray("entry").getJSONObject(0).fluentPut("e_amount", new BigDecimal("1000.00")).put("e_recamount", new BigDecimal("1130.00"));
        scenario.put("steps", array("[{'set':'e_amount','value':800.00,'row':0}]"));
        // The unverified amount follows the new amount of 800.00 even though the amount was
        // entered.
        assertAmount("800.00", rows(HostScenario.run(scenario)).getJSONObject(0), "e_unverifyamt");
        // The second run keeps the isfx edits and replaces only the steps. The copy opens a child
        // form, which runs with the same plugin and no steps of its own.
        scenario.put("steps", array("[{'operation':'copy'},{'child':{'plugins':['kd.fi.ar.formplugin.ArBaseFinBillEdit'],'steps':[]}}]"));
        JSONObject copy = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0);
        // The copy's uninvoiced amount is the stored receivable of 1130.00, not the amount.
        assertAmount("1130.00", rows(copy).getJSONObject(0), "e_uninvoicedamt");
    }

    /** A rate is in force by the day: the exratedate ArBaseFinBillEdit sets to now on clearing finds the rate expiring today. */
    @Test
    public void clearedFinBillRateDateTakesTheRateExpiringToday() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-rate.json");
        JSONObject data = scenario.getJSONObject("data");
        data.put("bd_exratetable", array("[{'id':5,'number':'ERT-01'}]"));
        // The single rate of 7.1 expires on the run day, computed when the test runs, so only a
        // rate lookup that includes the expiry day finds it.
        data.put("bd_exrate_tree", array("[{'exctable':{'_entity':'bd_exratetable','id':5},'orgcur':{'_entity':'bd_currency','id':2},"
            + "'cur':{'_entity':'bd_currency','id':1},'excval':7.1,'effectdate':'2024-01-01','expirydate':'" + java.time.LocalDate.now() + "'}]"));
        data.getJSONArray("ar_finarbill").getJSONObject(0).put("exratetable", HostScenario.parse("{'_entity':'bd_exratetable','id':5}"));
        data.getJSONArray("ar_finarbill").getJSONObject(0).put("exratedate", "2024-03-15");
        // Clearing the rate date makes the plugin use the current time, which must still hit the
        // rate that ends today.
        scenario.put("steps", array("[{'set':'exratedate','value':null}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        // The same local total as the fixture's own run shows the 7.1 rate was found.
        assertAmount("8700.27", bill, "reclocalamt");
    }

    @Test
    public void newOpeningFinBillOfAFinishedOrgOrOfAnOrgWithoutInitIsRefused() throws Exception {
        // Shared inline data: the init record marks org 10 as finished. The form opens a new
        // opening bill through the isPeriod parameter.
        String data = "'data':{'bd_currency':[{'id':1,'amtprecision':2}],'bd_exratetable':[{'id':5}],"
            + "'bos_org':[{'id':10,'name':'华东公司','fisbankroll':true}],'bos_billtype':[{'id':700,'number':'arfin_standard_BT_S'}],"
            + "'ar_init':[{'id':30,'org':{'_entity':'bos_org','id':10},'startdate':'2024-01-01','isfinishinit':true,"
            + "'standardcurrency':{'_entity':'bd_currency','id':1},'exratetable':{'_entity':'bd_exratetable','id':5}}]}";
        String form = "'form':{'formId':'ar_finarbill','params':{'isPeriod':true},'plugins':['kd.fi.ar.formplugin.ArBaseFinBillEdit'],"
            + "'bill':{'billstatus':'A','org':{'_entity':'bos_org','id':10},'billtype':{'_entity':'bos_billtype','id':700},'entry':[]}}";
        JSONObject finished = HostScenario.run(HostScenario.parse("{" + data + "," + form + "}"));
        // A finished org refuses a new opening bill, yet the bill is still marked as opening with
        // a customer account type, and save is hidden.
        assertEquals("组织“华东公司”已经初始化完成，不能新增期初单据。", message(finished, 0));
        assertTrue(finished.getJSONObject("bill").getBoolean("isperiod"));
        assertEquals("bd_customer", finished.getJSONObject("bill").getString("asstacttype"));
        assertFalse(finished.getJSONObject("view").getJSONObject("visible").getBoolean("bar_save"));
        // The first replace drops org 10 from the init record only, since the form bill's org is
        // followed by billtype rather than startdate. The second removes the isPeriod parameter,
        // so this run opens a normal bill for an org without any init.
        JSONObject noInit = HostScenario.run(HostScenario.parse("{" + data.replace("'org':{'_entity':'bos_org','id':10},'start", "'start")
            + "," + form.replace("'params':{'isPeriod':true},", "") + "}"));
        assertEquals("请维护华东公司组织的初始化设置。", message(noInit, 0));
        // Without init the user is asked to maintain it, and submit is hidden as well.
        assertFalse(noInit.getJSONObject("view").getJSONObject("visible").getBoolean("bar_submit"));
    }

    @Test
    public void newFinBillPutsTheDefaultSettlementTypeOnItsPlanRow() throws Exception {
        // The settlement type marked isdefault goes both to the head and to the first plan row of
        // a new bill.
        JSONObject result = HostScenario.run(HostScenario.parse("{'data':{'bd_currency':[{'id':1,'amtprecision':2}],"
            + "'bd_exratetable':[{'id':5}],'bos_org':[{'id':10,'name':'华东公司'}],'bd_settlementtype':[{'id':40,'isdefault':true}],"
            + "'bos_billtype':[{'id':700,'number':'arfin_standard_BT_S'}],"
            + "'ar_init':[{'id':30,'org':{'_entity':'bos_org','id':10},'startdate':'2024-01-01','isfinishinit':false,"
            + "'standardcurrency':{'_entity':'bd_currency','id':1},'exratetable':{'_entity':'bd_exratetable','id':5}}]},"
            + "'form':{'formId':'ar_finarbill','plugins':['kd.fi.ar.formplugin.ArBaseFinBillEdit'],"
            + "'bill':{'billstatus':'A','org':{'_entity':'bos_org','id':10},'entry':[]}}}"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals(40L, bill.getJSONObject("settlementtype").getLongValue("id"));
        assertEquals(40L, bill.getJSONArray("planentity").getJSONObject(0).getJSONObject("plansettletype").getLongValue("id"));
    }

    @Test
    public void newFinBillWithoutOrgTakesTheUsersOrgAndComputesAnEditedRow() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-amounts.json");
        // The context supplies the user's org, since the form bill is an empty object.
        scenario.put("context", HostScenario.parse("{'orgId':10}"));
        scenario.getJSONObject("data").put("bos_billtype", array("[{'id':700,'number':'arfin_standard_BT_S'}]"));
        scenario.put("form", HostScenario.parse("{'formId':'ar_finarbill','plugins':['kd.fi.ar.formplugin.ArBaseFinBillEdit'],'bill':{}}"));
        // One new row with quantity 3 and price 20: 3 × 20 = 60.00 becomes the local total.
        scenario.put("steps", array("[{'operation':'newentry'},{'set':'e_quantity','value':3,'row':0},{'set':'e_unitprice','value':20,'row':0}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        // The org comes from the context because the bill had none.
        assertEquals(10L, bill.getJSONObject("org").getLongValue("id"));
        assertAmount("60.00", bill, "reclocalamt");
    }

    @Test
    public void writeoffIsRefusedWhileDownstreamAmountsAreLockedOrTheBillWasLiquidated() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-rate.json");
        JSONObject bill = scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0);
        bill.put("billstatus", "C");
        bill.put("verifystatus", "unverify");
        // Step one: an audited, unverified bill with 100.00 locked downstream is refused as in
        // transit.
        bill.getJSONArray("entry").getJSONObject(0).put("e_lockedamt", new BigDecimal("100.00"));
        scenario.put("steps", array("[{'operation':'writeoff'}]"));
        assertEquals("下游单据处于在途状态，无法冲销。", message(HostScenario.run(scenario), 0));
        // The settled 100.00 and the tracker link to a liquidation bill stay in the data for the
        // next run, which must be refused as liquidated with the operation cancelled.
        bill.getJSONArray("entry").getJSONObject(0).put("e_settledamt", new BigDecimal("100.00"));
        scenario.getJSONObject("data").put("botp_billtracker",
            array("[{'sbillentity':'ar_finarbill','sbillid':100,'tbillentity':'ar_liquidation','tbillid':900}]"));
        JSONObject liquidated = HostScenario.run(scenario);
        assertEquals("单据已进行过清理，无法冲销。", message(liquidated, 0));
        assertTrue(liquidated.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        // With the tracker link removed but the locked and settled amounts kept, the write-off
        // succeeds.
        scenario.getJSONObject("data").remove("botp_billtracker");
        JSONObject allowed = HostScenario.run(scenario);
        assertTrue(allowed.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBooleanValue("success"));
    }

    /** A bill made on the form holds verifystatus unverify (the field's default), so once audited it may be written off. */
    @Test
    public void newFinBillOnceAuditedIsWrittenOff() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-amounts.json");
        scenario.getJSONObject("data").put("bos_billtype", array("[{'id':700,'number':'arfin_standard_BT_S'}]"));
        scenario.put("form", HostScenario.parse("{'formId':'ar_finarbill','plugins':['kd.fi.ar.formplugin.ArBaseFinBillEdit'],'bill':{'org':{'_entity':'bos_org','id':10}}}"));
        // Four operations run in order on one bill, so index 3 below is the write-off.
        scenario.put("steps", array("[{'operation':'save'},{'operation':'submit'},{'operation':'audit'},{'operation':'writeoff'}]"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        // No notification at all may be raised along the way.
        assertNull(view.get("notifications"));
        assertTrue(view.getJSONArray("operations").getJSONObject(3).getBooleanValue("success"));
    }

    // B2 ArBusBillEdit

    @Test
    public void busBillMaterialFillsUnitAndRateAndChangesRecomputeRowsTotalsAndPlanRow() throws Exception {
        // Runs the business bill fixture and its steps. The material fills unit 60 and tax rate 70
        // on row 0, and its base quantity of 10 comes from the unit conversion.
        JSONObject result = HostScenario.run(HostScenario.file("busbill-amounts.json"));
        JSONObject row0 = rows(result).getJSONObject(0);
        assertEquals(60L, row0.getJSONObject("e_measureunit").getLongValue("id"));
        assertEquals(70L, row0.getJSONObject("taxrateid").getLongValue("id"));
        assertAmount("565.00", row0, "e_recamount");
        assertAmount("10", row0, "e_baseunitqty");
        JSONObject row1 = rows(result).getJSONObject(1);
        assertAmount("90.00", row1, "e_amount");
        assertAmount("11.30", row1, "e_discountamount");
        JSONObject bill = result.getJSONObject("bill");
        assertAmount("666.70", bill, "recamount");
        assertAmount("76.70", bill, "tax");
        // The single plan row carries the whole receivable, in original and local amount alike.
        assertAmount("666.70", bill.getJSONArray("planentity").getJSONObject(0), "planpricetax");
        assertAmount("666.70", bill.getJSONArray("planentity").getJSONObject(0), "planpricetaxloc");
        JSONObject view = result.getJSONObject("view");
        // A discount rate above 100 is refused with this message; bar_woff is visible and the
        // second operation opens in edit mode.
        assertEquals("请录入不超过100的数字。", view.getJSONArray("messages").getString(0));
        assertTrue(view.getJSONObject("visible").getBoolean("bar_woff"));
        assertEquals("edit", view.getJSONArray("operations").getJSONObject(1).getJSONObject("option").getString("type"));
    }

    @Test
    public void busBillMaterialCarriesItsTaxRateIntoTheRowAndTheTaxFollows() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-amounts.json");
        // The fixture's first tax rate becomes 9.00. Picking material 501 on row 1 must copy that
        // rate into the row and recompute the row tax from it.
        scenario.getJSONObject("data").getJSONArray("bd_taxrate").getJSONObject(0).put("taxrate", new BigDecimal("9.00"));
        scenario.put("steps", array("[{'set':'e_material','value':501,'row':1}]"));
        JSONObject row1 = rows(HostScenario.run(scenario)).getJSONObject(1);
        assertAmount("9.00", row1, "e_taxrate");
        assertAmount("9.00", row1, "e_tax");
    }

    @Test
    public void newBusBillFromItsListTakesTheUsersOrgAndRateOneAndComputesLocalAmounts() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-amounts.json");
        scenario.put("context", HostScenario.parse("{'orgId':10}"));
        // The form is a list with no plugins. Its new operation opens a child bill form, which
        // runs ArBusBillEdit and the nested steps.
        scenario.put("form", HostScenario.parse("{'formId':'ar_busbill','plugins':[],'list':true}"));
        scenario.put("steps", array("[{'operation':'new'},{'child':{'plugins':['kd.fi.ar.formplugin.ArBusBillEdit'],'steps':["
            + "{'operation':'newentry'},{'set':'e_quantity','value':3,'row':0},{'set':'e_unitprice','value':20,'row':0}]}}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0).getJSONObject("bill");
        // The new bill takes the CNY currency; 3 × 20 gives 60.00 on the row and the head local
        // amount alike.
        assertEquals("CNY", bill.getJSONObject("currency").getString("number"));
        assertAmount("60.00", bill.getJSONArray("entry").getJSONObject(0), "e_reclocalamt");
        assertAmount("60.00", bill, "reclocalamt");
    }

    @Test
    public void busBillUnitChangeConvertsToBaseQuantityAndImportRefusesAUnitOutsideTheMaterial() throws Exception {
        JSONObject scenario = HostScenario.file("busbill-amounts.json");
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("bd_measureunits").add(HostScenario.parse("{'id':61,'number':'box','name':'箱'}"));
        data.getJSONArray("bd_measureunits").add(HostScenario.parse("{'id':62,'number':'kg','name':'千克'}"));
        // Box converts to the material's base unit at 12 / 1 for material 501; kg gets no
        // conversion.
        data.put("bd_measureunitconv", array("[{'material':{'_entity':'bd_material','id':501},"
            + "'srcunit':{'_entity':'bd_measureunits','id':61},'desunit':{'_entity':'bd_measureunits','id':60},"
            + "'numerator':12.0,'denominator':1.0}]"));
        scenario.put("steps", array("[{'set':'e_material','value':501,'row':0},{'set':'e_quantity','value':5,'row':0},"
            + "{'set':'e_measureunit','value':61,'row':0}]"));
        JSONObject row0 = rows(HostScenario.run(scenario)).getJSONObject(0);
        // Quantity 5 in boxes gives a coefficient of 12 and a base quantity of 5 × 12 / 1 = 60.
        assertAmount("12", row0, "e_unitcoefficient");
        assertAmount("60", row0, "e_baseunitqty");
        // Removing form and steps turns the next run into a pure import of two bills with the same
        // plugin.
        scenario.remove("form");
        scenario.remove("steps");
        scenario.put("import", HostScenario.parse("{'formId':'ar_busbill','plugins':['kd.fi.ar.formplugin.ArBusBillEdit'],'bills':["
            + "{'billno':'BUS-9','entry':[{'e_material':{'number':'M-501'},'e_measureunit':{'number':'box'}}]},"
            + "{'billno':'BUS-10','entry':[{'e_material':{'number':'M-501'},'e_measureunit':{'number':'kg'}}]}]}"));
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        assertTrue(imported.getJSONObject(0).getBooleanValue("success"));
        // The box bill imports. The kg bill fails because kg is no unit of that material, and the
        // log names the row, the unit and the material.
        assertFalse(imported.getJSONObject(1).getBooleanValue("success"));
        assertEquals("第1行：计量单位“千克”不是物料“螺栓”的计量单位。", imported.getJSONObject(1).getJSONArray("log").getString(0));
    }

    // B3 ReceivedBillEdit

    @Test
    public void newOpeningReceiptTakesInitDefaultsAndRateChangesRecomputeAndAnEmptyRateIsAnError() throws Exception {
        // Runs the opening receipt fixture. The bizdate, base currency, rate table, settlement
        // type and receiving org come from init defaults. Row 1 is recomputed after the rate
        // changes.
        JSONObject result = HostScenario.run(HostScenario.file("receivedbill-opening.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("2023-12-31", bill.getString("bizdate"));
        assertEquals(1L, bill.getJSONObject("basecurrency").getLongValue("id"));
        assertEquals(5L, bill.getJSONObject("exratetable").getLongValue("id"));
        assertEquals(41L, bill.getJSONObject("settletype").getLongValue("id"));
        assertEquals(10L, bill.getJSONObject("recorg").getLongValue("id"));
        assertAmount("2161.80", rows(result).getJSONObject(1), "e_localamount");
        assertAmount("249.75", rows(result).getJSONObject(1), "e_unsettledamt");
        assertAmount("1300.25", bill, "recamount");
        assertAmount("9361.80", bill, "localamount");
        // The fixture's steps leave a rate empty at some point, which raises this notification
        // first.
        assertEquals("该结算币汇率为空。", message(result, 0));
        // The latest date the bizdate picker allows is the bizdate itself, the same day an opening
        // receipt gets by default.
        assertEquals("2023-12-31", result.getJSONObject("view").getJSONObject("controls").getJSONObject("bizdate").getString("maxDate"));
    }

    @Test
    public void receiptCurrencyChangeTakesTheTableRate() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-opening.json");
        // One rate of 7.1 from currency 2 to currency 1 in table 5; choosing currency 2 must take
        // that rate and recompute the local total.
        scenario.getJSONObject("data").put("bd_exrate_tree", array("[{'id':51,'exctable':5,'orgcur':2,'cur':1,'excval':7.1,'effectdate':'2023-01-01'}]"));
        scenario.put("steps", array("[{'set':'currency','value':2}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertAmount("7.1", bill, "exchangerate");
        assertAmount("8878.55", bill, "localamount");
    }

    @Test
    public void receiptOfAFinishedOrgIsRefusedAndIndirectQuotationDividesAlsoAfterARowIsDeletedAndTheRateClearedAndGivenAgain() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-opening.json");
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).put("isfinishinit", true);
        // Without steps, only the opening of the receipt for a finished org is checked. Save is
        // hidden, the entry is disabled and no base currency is filled.
        scenario.remove("steps");
        JSONObject finished = HostScenario.run(scenario);
        assertEquals("组织“华东公司”已经初始化完成，不能新增期初单据。", message(finished, 0));
        assertFalse(finished.getJSONObject("view").getJSONObject("visible").getBoolean("bar_save"));
        assertFalse(finished.getJSONObject("view").getJSONObject("enabled").getBoolean("entry"));
        assertNull(finished.getJSONObject("bill").get("basecurrency"));
        // A fresh fixture copy, so the finished flag set above does not carry over.
        scenario = HostScenario.file("receivedbill-opening.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("quotation", 1); // a drop-down given as a whole number holds its value as text
        // Rate 0.5 under the indirect quotation, then row 1 is deleted and the rate cleared. Row 0
        // is set to 1500.00 and the rate given again, so 1500 / 0.5 = 3000.00 per row and in
        // total, with the receivable at 1500.00 from the one row left.
        scenario.put("steps", array("[{'set':'exchangerate','value':0.5},{'selectRows':'entry','rows':[1]},"
            + "{'operation':'deleteentry'},{'set':'exchangerate','value':null},{'set':'e_amount','value':1500.00,'row':0},"
            + "{'set':'exchangerate','value':0.5}]"));
        JSONObject indirect = HostScenario.run(scenario);
        assertAmount("3000.00", rows(indirect).getJSONObject(0), "e_localamount");
        assertAmount("1500.00", indirect.getJSONObject("bill"), "recamount");
        assertAmount("3000.00", indirect.getJSONObject("bill"), "localamount");
    }

    /** The material version picker of a receipt's second row lists the versions of that row's material. */
    @Test
    public void receiptMaterialVersionPickerFollowsTheRowsMaterial() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-opening.json");
        scenario.getJSONObject("data").put("bd_material", array("[{'id':701,'name':'钢材'},{'id':702,'name':'铝材'}]"));
        JSONArray entry = scenario.getJSONObject("form").getJSONObject("bill").getJSONArray("entry");
        entry.getJSONObject(0).put("e_material", HostScenario.parse("{'_entity':'bd_material','id':701}"));
        entry.getJSONObject(1).put("e_material", HostScenario.parse("{'_entity':'bd_material','id':702}"));
        // Opens the version picker on row 1, whose filter must name that row's material, 702, not
        // row 0's 701.
        scenario.put("steps", array("[{'f7':'e_materialversion','row':1}]"));
        JSONObject picker = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("[(material = 702)]", picker.getString("filters"));
    }

    @Test
    public void receiptSaveNeedsConfirmationWhenConfiguredAndFillsThePayerName() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-opening.json");
        // The setting under SZJK-PRE-0057 lists save as needing confirmation. The first save is
        // cancelled by the prompt, and the Yes answer runs a second, successful save.
        scenario.put("settings", HostScenario.parse("{'SZJK-PRE-0057':'save'}"));
        scenario.getJSONObject("data").put("bd_customer", array("[{'id':90,'name':'远东贸易'}]"));
        scenario.getJSONObject("form").getJSONObject("bill").put("asstact", HostScenario.parse("{'_entity':'bd_customer','id':90}"));
        scenario.put("steps", array("[{'operation':'save'},{'answer':'Yes'}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONArray operations = result.getJSONObject("view").getJSONArray("operations");
        assertTrue(operations.getJSONObject(0).getBooleanValue("cancelled"));
        assertTrue(operations.getJSONObject(1).getBooleanValue("success"));
        // The payer name is filled from the account customer's name, and the save leaves an
        // operation log entry with the receipt's number.
        assertEquals("远东贸易", result.getJSONObject("bill").getString("payername"));
        JSONObject log = result.getJSONObject("saved").getJSONArray("bos_operationlog").getJSONObject(0);
        assertEquals("SK-001", log.getString("billno"));
        assertEquals("save", log.getString("opname"));
    }

    @Test
    public void receiptSubmitAndNewStoresTheSubmittedReceiptAndOpensANewOne() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-opening.json");
        scenario.getJSONObject("data").put("bd_customer", array("[{'id':90,'name':'远东贸易'}]"));
        scenario.getJSONObject("form").getJSONObject("bill").put("asstact", HostScenario.parse("{'_entity':'bd_customer','id':90}"));
        // The submitted receipt is stored with status B and the payer name, and the form moves on
        // to a new receipt.
        scenario.put("steps", array("[{'operation':'submitandnew'}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject stored = result.getJSONObject("saved").getJSONArray("ar_receivedbill").getJSONObject(0);
        assertEquals("B", stored.getString("billstatus"));
        assertEquals("远东贸易", stored.getString("payername"));
        // The new receipt has no number yet and takes the opening default bizdate again.
        assertNull(result.getJSONObject("bill").get("billno"));
        assertEquals("2023-12-31", result.getJSONObject("bill").getString("bizdate"));
    }

    @Test
    public void newReceiptOpenedFromItsListTakesTheUsersOrgAndDefaultSettlementType() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-opening.json");
        scenario.put("form", HostScenario.parse("{'formId':'ar_receivedbill','plugins':[],'list':true}"));
        // A child opened from the list runs only ReceivedBillEdit. It must take the default
        // settlement type, the user's org and CNY.
        scenario.put("steps", array("[{'operation':'new'},{'child':{'plugins':['kd.fi.ar.formplugin.ReceivedBillEdit']}}]"));
        JSONObject child = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0);
        assertEquals(41L, child.getJSONObject("bill").getJSONObject("settletype").getLongValue("id"));
        assertEquals(10L, child.getJSONObject("bill").getJSONObject("org").getLongValue("id"));
        assertEquals("CNY", child.getJSONObject("bill").getJSONObject("currency").getString("number"));
    }

    // B4 ReceivedBillEdit import

    @Test
    public void importedReceiptsAreCompletedAndARowWithoutAmountIsRefused() throws Exception {
        // Runs the import fixture of three receipts. The first, in CNY, is completed: header
        // total, unsettled amount equal to the row amount with no settled amount, product line and
        // row sequence. The second, in USD, takes rate 7.1. The third fails on a row without
        // amount.
        JSONArray imported = HostScenario.run(HostScenario.file("receivedbill-import.json")).getJSONArray("imported");
        JSONObject cny = imported.getJSONObject(0).getJSONObject("bill");
        assertAmount("620.00", cny, "recamount");
        assertAmount("120.00", cny.getJSONArray("entry").getJSONObject(1), "e_unsettledamt");
        assertNull(cny.getJSONArray("entry").getJSONObject(1).get("e_settledamt"));
        assertEquals(80L, cny.getJSONArray("entry").getJSONObject(0).getJSONObject("e_productline").getLongValue("id"));
        assertEquals(2, cny.getJSONArray("entry").getJSONObject(1).getIntValue("seq"));
        JSONObject usd = imported.getJSONObject(1).getJSONObject("bill");
        assertAmount("7.1", usd, "exchangerate");
        assertAmount("946.64", usd, "localamount");
        assertFalse(imported.getJSONObject(2).getBooleanValue("success"));
        assertEquals("“单据体”第2行，收款金额不能为空。", imported.getJSONObject(2).getJSONArray("log").getString(0));
    }

    @Test
    public void importedReceiptAtAnIndirectRateDivides() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-import.json");
        // Marking the fixture's rate as an indirect quote makes the import set quotation "1" and
        // divide row amounts by the rate.
        scenario.getJSONObject("data").getJSONArray("bd_exrate_tree").getJSONObject(0).put("quotetype", true);
        JSONObject usd = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1).getJSONObject("bill");
        assertEquals("1", usd.getString("quotation"));
        assertAmount("14.08", usd.getJSONArray("entry").getJSONObject(0), "e_localamount");
    }

    @Test
    public void importedReceiptRowTakesItsExpenseItemAndTheReceiptItsType() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-import.json");
        scenario.getJSONObject("data").put("er_expenseitemedit", array("[{'id':12,'number':'FY12','name':'培训费'}]"));
        // Bill 1, row 1 names an expense item by number, and bill 1 names a receiving type. The
        // import must resolve both to their records, keeping the type's biztype.
        JSONObject row = scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(1).getJSONArray("entry").getJSONObject(1);
        row.put("e_expenseitem", HostScenario.parse("{'number':'FY12'}"));
        scenario.getJSONObject("data").put("bd_receivingtype", array("[{'id':3,'number':'YS','ispartreceivable':true,'biztype':'101'}]"));
        scenario.getJSONObject("import").getJSONArray("bills").getJSONObject(1).put("rectype", HostScenario.parse("{'number':'YS'}"));
        JSONObject usd = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1);
        assertTrue(usd.getBooleanValue("success"));
        assertEquals(12L, usd.getJSONObject("bill").getJSONArray("entry").getJSONObject(1).getJSONObject("e_expenseitem").getLongValue("id"));
        assertEquals("101", usd.getJSONObject("bill").getJSONObject("rectype").getString("biztype")); // the receipt type FinArBillPreEntryPlugin filters on
    }

    @Test
    public void importRefusesAFinishedOrgAMissingCurrencyAMissingRateAndAMissingStartDate() throws Exception {
        JSONObject scenario = HostScenario.file("receivedbill-import.json");
        JSONArray bills = scenario.getJSONObject("import").getJSONArray("bills");
        // Bill 0 loses its currency, the failing third bill is dropped and all rates are removed.
        // Bill 0 then reports the missing currency and bill 1 the missing USD to CNY rate.
        bills.getJSONObject(0).remove("currency");
        bills.remove(2);
        scenario.getJSONObject("data").remove("bd_exrate_tree");
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        assertEquals("结算币不能为空。", imported.getJSONObject(0).getJSONArray("log").getString(0));
        assertEquals("没有美元到人民币的汇率，请在汇率表中维护。", imported.getJSONObject(1).getJSONArray("log").getString(0));
        // The same scenario with init finished: bill 1's first log line is now the finished-org
        // refusal.
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).put("isfinishinit", true);
        imported = HostScenario.run(scenario).getJSONArray("imported");
        assertEquals("组织:华东公司已结束初始化，无法导入期初单据。", imported.getJSONObject(1).getJSONArray("log").getString(0));
        // With the start date also removed, the start-date message is bill 1's first log line, so
        // it is logged before the finished-org and rate messages that still apply.
        scenario.getJSONObject("data").getJSONArray("ar_init").getJSONObject(0).remove("startdate");
        imported = HostScenario.run(scenario).getJSONArray("imported");
        assertEquals("组织华东公司未设置应收启用日期。", imported.getJSONObject(1).getJSONArray("log").getString(0));
    }
}
