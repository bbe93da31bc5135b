package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Scenario tests for the invoice edit, list, import, buyer and reissue forms. A child step runs in
 * a form the parent opens, and its result is read under view.children.
 */
public class InvoiceTest {

    /** I1: defaults from ar_init, org and staff config; rows and header recomputed; a 150% discount is refused. */
    @Test
    public void newInvoiceTakesDefaultsAndRecomputesRows() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("invoice-new.json"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("CNY", bill.getJSONObject("currency").getString("number"));
        assertEquals("ERT-01", bill.getJSONObject("exratetable").getString("number"));
        assertEquals(1L, bill.getJSONObject("salesorg").getLongValue("id"));
        assertEquals(1L, bill.getJSONObject("recorg").getLongValue("id"));
        assertEquals("华东销售有限公司", bill.getString("sellername"));
        assertEquals("王开票", bill.getJSONObject("drawer").getString("name"));
        JSONArray rows = bill.getJSONArray("entry");
        // Row 0's discount is 10% of its 1130.00 total, and the row's receivable is 1130.00 -
        // 113.00 = 1017.00.
        assertEquals(new BigDecimal("113.00"), rows.getJSONObject(0).getBigDecimal("e_discountamount"));
        assertEquals(new BigDecimal("1017.00"), rows.getJSONObject(0).getBigDecimal("e_recamount"));
        assertEquals(new BigDecimal("-2120.00"), rows.getJSONObject(1).getBigDecimal("e_recamount"));
        // Header = 1017.00 - 2120.00 = -1103.00. A negative total marks the invoice red.
        assertEquals(new BigDecimal("-1103.00"), bill.getBigDecimal("recamount"));
        assertTrue(bill.getBooleanValue("redinvoice"));
        JSONObject tip = result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0);
        // The 150% typed in the file's steps is refused, and the rate keeps its earlier 10.00.
        assertEquals("“明细”第1行“单位折扣(率)”字段录入的数字不能超过100。", tip.getString("message"));
        assertEquals(new BigDecimal("10.00"), rows.getJSONObject(0).getBigDecimal("e_discountrate"));
    }

    /** I1: InvoiceEdit makes e_taxclass must-input; saving rows without one is refused naming the field's caption. */
    @Test
    public void saveWithoutTaxClassNamesTheField() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        scenario.put("steps", array("[{'operation': 'save'}]"));
        // The refusal names the field by its caption, not by its key e_taxclass.
        assertEquals("请填写“税收分类”。", HostScenario.run(scenario).getString("error"));
    }

    /** I1: clearing the business type is taken as it is: no type (new or old) to read, the invoice stays open. */
    @Test
    public void clearedBusinessTypeIsTaken() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // A null value clears the type without any lookup, and the bill keeps no biztype.
        scenario.put("steps", array("[{'set': 'biztype', 'value': null}]"));
        assertNull(HostScenario.run(scenario).getJSONObject("bill").get("biztype"));
    }

    /** I1 rule: with tax included the typed price-tax total splits into amount and tax; the unit price is worked back. */
    @Test
    public void taxIncludedTotalSplitsIntoAmountAndTax() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("isincludetax", true);
        // The flag is removed so the row's unit reads the invoice as a new one would.
        scenario.getJSONObject("form").getJSONObject("bill").remove("redinvoice"); // left as a new invoice has it: a row's unit then reads it
        // Material 8 has base unit 7, which is the row's unit too. The base quantity therefore
        // equals the quantity.
        scenario.getJSONObject("data").put("bd_material", array("[{'id': 8, 'baseunit': {'_entity': 'bd_measureunits', 'id': 7}}]"));
        scenario.getJSONObject("data").put("bd_measureunits", array("[{'id': 7}]"));
        scenario.getJSONObject("form").getJSONObject("bill").getJSONArray("entry").getJSONObject(0).fluentPut("e_material", JSON.parseObject(
            "{'_entity': 'bd_material', 'id': 8}")).fluentPut("e_measureunit", JSON.parseObject("{'_entity': 'bd_measureunits', 'id': 7}"));
        // Tax is included: 452.00 = 400.00 + 52.00 at 13%, and the unit price is worked back as
        // 400.00 / 4 = 100.
        scenario.put("steps", array("[{'set': 'e_quantity', 'row': 0, 'value': 4.00}, {'set': 'e_recamount', 'row': 0, 'value': 452.00}]"));
        JSONObject row = HostScenario.run(scenario).getJSONObject("bill").getJSONArray("entry").getJSONObject(0);
        assertEquals(new BigDecimal("4.00"), row.getBigDecimal("e_baseunitqty"));
        assertEquals(new BigDecimal("400.00"), row.getBigDecimal("e_amount"));
        assertEquals(new BigDecimal("52.00"), row.getBigDecimal("e_tax"));
        // compareTo ignores scale, since the worked-back price's scale is not fixed.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("e_unitprice")));
    }

    /** I1: quotation is a drop-down (a scenario's 1 is its text "1"): an indirect rate of 8 divides the row's 226.00. */
    @Test
    public void indirectQuotationDividesByTheRate() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // Quotation 1 is indirect, so amounts are divided by the rate.
        scenario.getJSONObject("form").getJSONObject("bill").put("quotation", 1);
        scenario.put("steps", array("[{'set': 'e_quantity', 'value': 2.00, 'row': 0}, {'set': 'e_unitprice', 'value': 100.00, 'row': 0},"
            + " {'set': 'exchangerate', 'value': 8.00}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        // 2 × 100.00 = 200.00, and 200.00 / 8 = 25.00.
        assertEquals(new BigDecimal("25.00"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_localamt"));
        // The header's local total is 226.00 (200.00 with 13% tax) divided by 8: 28.25.
        assertEquals(new BigDecimal("28.25"), bill.getBigDecimal("reclocalamt"));
    }

    /** I1: a row added by newentry (not a gift) is priced on its own and into the header; its discount mode is 无 (NULL), so a typed discount rate is cleared. */
    @Test
    public void rowAddedByNewEntryIsPricedIntoTheHeader() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // The steps give no row, so they act on the row newentry just added, row 2.
        scenario.put("steps", array("[{'operation': 'newentry'}, {'set': 'e_quantity', 'value': 2.00}, {'set': 'e_unitprice', 'value': 50.00},"
            + " {'set': 'e_discountrate', 'value': 10.00}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        // 2 × 50.00 = 100.00 for the new row, and the header carries the same 100.00.
        assertEquals(new BigDecimal("100.00"), bill.getJSONArray("entry").getJSONObject(2).getBigDecimal("e_amount"));
        // The discount mode is none, so the typed 10.00 does not stay. signum checks zero at any
        // scale.
        assertEquals(0, bill.getJSONArray("entry").getJSONObject(2).getBigDecimal("e_discountrate").signum());
        assertEquals(new BigDecimal("100.00"), bill.getBigDecimal("recamount"));
    }

    /** I1: deleting the red row recomputes the header from the row left (1017.00, local 900.00) and the invoice is no longer red. */
    @Test
    public void deletedRowLeavesTheHeaderOfTheRowsLeft() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // addAll appends, so the file's own steps still run first and row 1 is deleted afterwards.
        scenario.getJSONArray("steps").addAll(array("[{'selectRows': 'entry', 'rows': [1]}, {'operation': 'deleteentry'}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(new BigDecimal("1017.00"), bill.getBigDecimal("recamount"));
        // Row 0's 1017.00 is its 900.00 plus 13% tax, at rate 1.
        assertEquals(new BigDecimal("900.00"), bill.getBigDecimal("localamt"));
        assertEquals(false, bill.getBooleanValue("redinvoice"));
    }

    /** I1: a new invoice opened without a rate holds the exchange-rate field's default 1, so its local amounts follow its CNY rows. */
    @Test
    public void newInvoiceWithoutRateHasLocalAmounts() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // Without a rate the field's default 1 applies, so local amounts equal the row's amounts.
        scenario.getJSONObject("form").getJSONObject("bill").remove("exchangerate");
        scenario.put("steps", array("[{'set': 'e_unitprice', 'row': 0, 'value': 100.00}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals(new BigDecimal("100.00"), bill.getJSONArray("entry").getJSONObject(0).getBigDecimal("e_localamt"));
        // 100.00 plus 13% tax gives 113.00.
        assertEquals(new BigDecimal("113.00"), bill.getBigDecimal("reclocalamt"));
    }

    /** I1: the tax-rate picker offers the rates in force on the business day (InvoiceEdit's bizdate is now), so one expiring today too. */
    @Test
    public void taxRatePickerOffersRatesInForceOnTheBusinessDay() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        scenario.put("steps", array("[{'f7': 'taxrateid', 'row': 0}]"));
        JSONObject result = HostScenario.run(scenario);
        // The filter holds today's midnight in Date's own text form. It is truncated the same way
        // here so the two strings match in one JVM.
        java.util.Date today = org.apache.commons.lang.time.DateUtils.truncate(new java.util.Date(), java.util.Calendar.DATE);
        assertTrue(result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters").contains("expdate >= " + today));
    }

    /** I1 rule: a staff config created by another org and assigned to the invoice's org gives payer, checker and drawer. */
    @Test
    public void staffConfigAssignedToTheOrgFillsTheStaff() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        JSONObject data = scenario.getJSONObject("data");
        // Org 2 creates the config and assigns it to org 1 through useorgs, so the invoice's org
        // only gets it by assignment.
        data.getJSONArray("bos_org").add(HostScenario.parse("{'id': 2, 'number': 'ORG02', 'name': '集团'}"));
        JSONObject config = data.getJSONArray("ar_invoicestaffcfg").getJSONObject(0);
        config.put("createorg", 2);
        config.put("useorgs", array("[{'fbasedataid': {'_entity': 'bos_org', 'id': 1}}]"));
        // No steps: only the defaults filled on opening are checked.
        scenario.put("steps", array("[]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("张收款", bill.getJSONObject("payer").getString("name"));
        assertEquals("王开票", bill.getJSONObject("drawer").getString("name"));
    }

    /** I1 rules: an other-receivable invoice fixes biztype and type, and its total goes to the one row, tax included. */
    @Test
    public void otherInvoiceTotalGoesToItsRow() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        JSONObject form = scenario.getJSONObject("form");
        // The OTHER invoice type fixes type and biztype whatever the bill held, and forces tax
        // included.
        form.put("params", HostScenario.parse("{'invoiceType': 'OTHER'}"));
        form.getJSONObject("bill").put("biztype", "EXP");
        // Only one row is left, so the whole typed total goes to it.
        form.getJSONObject("bill").getJSONArray("entry").remove(0);
        // Tax included: 545.00 = 500.00 + 45.00 at 9%.
        scenario.put("steps", array("[{'set': 'recamount', 'value': 545.00}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("OTHER", bill.getString("invoicetype"));
        assertTrue(bill.getBooleanValue("isincludetax"));
        JSONObject row = bill.getJSONArray("entry").getJSONObject(0);
        assertEquals(new BigDecimal("500.00"), row.getBigDecimal("e_amount"));
        assertEquals(new BigDecimal("45.00"), bill.getBigDecimal("tax"));
        // The expense field becomes must-input and the business date is hidden for this type.
        assertTrue(result.getJSONObject("view").getJSONObject("controls").getJSONObject("expense").getBooleanValue("mustInput"));
        assertEquals(false, result.getJSONObject("view").getJSONObject("visible").getBoolean("bizdate"));
    }

    /** I1: the other-invoice list's new opens the invoice form on a new invoice of the user's org, with ar_init's currency and the seller. */
    @Test
    public void newFromTheListHoldsTheUsersOrg() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // The user's org 1 is where the new invoice is opened, and it must show in the child form.
        scenario.put("context", HostScenario.parse("{'userId': 13, 'orgId': 1}"));
        scenario.put("form", HostScenario.parse("{'formId': 'ar_invoice', 'list': true, 'plugins': ['kd.fi.ar.formplugin.InvoiceList'], 'params': {'invoiceType': 'OTHER'}}"));
        // The child step gives the opened form its edit plug-in, so the new invoice can be read
        // under children.
        scenario.put("steps", array("[{'operation': 'new'}, {'child': {'plugins': ['kd.fi.ar.formplugin.InvoiceEdit']}}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0).getJSONObject("bill");
        assertEquals("ORG01", bill.getJSONObject("org").getString("number"));
        assertEquals("CNY", bill.getJSONObject("currency").getString("number"));
        assertEquals("OTHER", bill.getString("invoicetype"));
        assertEquals("91310000MA1FL0001X", bill.getString("sellertin"));
    }

    /** I1: a pushed invoice's copy (the form's custom parameter iscopy) is no longer pushed: sourcebillid empty. */
    @Test
    public void copyOfAPushedInvoiceDropsItsSource() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // Stored invoice 31 is audited and pushed from business bill 77. Its copy must not keep
        // that source.
        scenario.getJSONObject("data").put("ar_invoice", array("[{'id': 31, 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 1}, 'applydate': '2024-03-05',"
            + " 'sourcebilltype': 'ar_busbill', 'sourcebillid': '77', 'entry': [{'e_quantity': 10.00, 'e_recamount': 1130.00}]}]"));
        scenario.put("form", HostScenario.parse("{'formId': 'ar_invoice', 'billId': 31, 'plugins': ['kd.fi.ar.formplugin.InvoiceEdit']}"));
        scenario.put("steps", array("[{'operation': 'copy'}, {'child': {'plugins': ['kd.fi.ar.formplugin.InvoiceEdit']}}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0).getJSONObject("bill");
        assertEquals(null, bill.get("sourcebillid"));
    }

    /** I1 rule: the seller panel takes what the change-seller form returns; an org without bank texts opens with empty ones. */
    @Test
    public void changedSellerFillsSellerPanel() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        JSONObject org = scenario.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0);
        // The org has no bank texts, so any the panel shows can only come from the returned data.
        org.remove("depositbank");
        org.remove("bankaccount");
        // The change-seller form closes with this return data, and its values fill the bill and
        // the panel.
        scenario.put("steps", array("[{'button': 'changeseller'}, {'close': true, 'returnData': {'seller': 1,"
            + " 'sellername': '华东二公司', 'sellertin': 'T2', 'selleraddr': 'A2', 'sellertel': 'P2', 'sellerbank': 'B2'}}]"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("ar_changeseller", result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals("T2", result.getJSONObject("bill").getString("sellertin"));
        assertEquals("华东二公司", result.getJSONObject("view").getJSONObject("controls").getJSONObject("sname").getString("text"));
        // The return gives no account, and the org has none, so the account text is empty, not
        // null.
        assertEquals("", result.getJSONObject("view").getJSONObject("controls").getJSONObject("sacct").getString("text"));
    }

    /** I2: imported invoices are completed from ar_init, the seller and the material; an online issued row is refused. */
    @Test
    public void importCompletesInvoicesAndRefusesOnlineIssuedRow() throws Exception {
        // Imported entries keep the order of the file's bills, and each carries the completed bill
        // and a log.
        JSONArray imported = HostScenario.run(HostScenario.file("invoice-import.json")).getJSONArray("imported");
        JSONObject bill = imported.getJSONObject(0).getJSONObject("bill");
        assertEquals("CNY", bill.getJSONObject("basecurrency").getString("number"));
        assertEquals("华东销售公司", bill.getString("sellername"));
        assertEquals("北方重工", bill.getString("buyername"));
        assertEquals("SP", bill.getString("invoicetype"));
        assertEquals(new BigDecimal("2373.00"), bill.getBigDecimal("recamount"));
        JSONObject row = bill.getJSONArray("entry").getJSONObject(0);
        assertEquals("1080101", row.getJSONObject("e_taxclass").getString("number"));
        assertEquals(new BigDecimal("113.00"), row.getBigDecimal("e_discountamount"));
        // Bill 1 is completed too, with its amount set to 400.00.
        assertEquals(new BigDecimal("400.00"), imported.getJSONObject(1).getJSONObject("bill").getBigDecimal("amount"));
        // Bill 2 is refused because it is marked issued but was not issued offline.
        assertEquals("[\"非线下开票数据，开票状态不能为已开票。\"]", imported.getJSONObject(2).getJSONArray("log").toJSONString());
    }

    /** I2 rules: a discount rate over 100, a missing unit price and an org without AR initialisation are refused row by row. */
    @Test
    public void importRefusesDiscountOverHundredMissingPriceAndUninitialisedOrg() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-import.json");
        JSONArray bills = scenario.getJSONObject("import").getJSONArray("bills");
        // 120 is over 100 under discount-rate mode.
        bills.getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("e_discountrate", 120.00);
        // Without tax included, the unit price must be given, and bill 1 has none.
        bills.getJSONObject(1).put("isincludetax", false);
        scenario.getJSONObject("data").getJSONArray("bos_org").add(HostScenario.parse("{'id': 2, 'number': 'ORG02', 'name': '华南公司'}"));
        // Status 0 lifts bill 2's issued refusal, so its org's missing initialisation is the first
        // message.
        bills.getJSONObject(2).putAll(HostScenario.parse("{'org': {'number': 'ORG02'}, 'invoicestatus': '0'}"));
        JSONArray imported = HostScenario.run(scenario).getJSONArray("imported");
        assertEquals("分录第1行，折扣率下单位折扣率值不能大于100", imported.getJSONObject(0).getJSONArray("log").getString(0));
        assertEquals("未选择录入价税合计,单价不能为空", imported.getJSONObject(1).getJSONArray("log").getString(0));
        assertEquals("请维护华南公司组织的初始化设置。", imported.getJSONObject(2).getJSONArray("log").getString(0));
    }

    /** I2 rule: an invoice imported without dates is dated today and takes the rate in force today, not a later one. */
    @Test
    public void importWithoutDatesTakesTodaysRate() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-import.json");
        scenario.getJSONObject("data").getJSONArray("bd_currency").add(HostScenario.parse("{'id': 2, 'number': 'USD', 'name': '美元', 'amtprecision': 2}"));
        // Two USD-to-CNY rates: 7.1 in force until the end of 2098, and 7.3 only from 2099. Today
        // must take 7.1.
        scenario.getJSONObject("data").put("bd_exrate_tree", HostScenario.parse("{'r': ["
            + "{'id': 81, 'exctable': {'_entity': 'bd_exratetable', 'id': 1}, 'orgcur': {'_entity': 'bd_currency', 'id': 2}, 'cur': {'_entity': 'bd_currency', 'id': 1}, 'excval': 7.1, 'quotetype': false, 'effectdate': '2024-01-01', 'expirydate': '2098-12-31'},"
            + "{'id': 82, 'exctable': {'_entity': 'bd_exratetable', 'id': 1}, 'orgcur': {'_entity': 'bd_currency', 'id': 2}, 'cur': {'_entity': 'bd_currency', 'id': 1}, 'excval': 7.3, 'quotetype': false, 'effectdate': '2099-01-01'}]}").getJSONArray("r"));
        JSONArray bills = scenario.getJSONObject("import").getJSONArray("bills");
        bills.getJSONObject(1).put("currency", HostScenario.parse("{'number': 'USD'}"));
        JSONObject bill = HostScenario.run(scenario).getJSONArray("imported").getJSONObject(1).getJSONObject("bill");
        assertEquals(new BigDecimal("7.1"), bill.getBigDecimal("exchangerate"));
        // 3209.20 = 452.00 × 7.1.
        assertEquals(new BigDecimal("3209.20"), bill.getBigDecimal("reclocalamt"));
    }

    /** I3: other invoices are left out; the cloud's pdfUrl is stored and downloaded; an offline invoice is refused, electronic too. */
    @Test
    public void listDownloadsOnlinePdfAndRefusesOffline() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-list.json");
        // Bill 1 becomes electronic but stays offline, and is still refused.
        scenario.getJSONObject("data").getJSONArray("ar_invoice").getJSONObject(1).put("invoicetype", "ELE");
        JSONObject result = HostScenario.run(scenario);
        JSONObject view = result.getJSONObject("view");
        // QT-103 is an other invoice and is left out of this entry.
        assertEquals("[\"FP-101\",\"FP-102\"]", view.getJSONArray("rows").toJSONString());
        String pdf = view.getJSONArray("downloads").getString(0);
        // The cloud runs on a local port, so only its start and the file name are fixed.
        assertTrue(pdf.startsWith("http://127.0.0.1:") && pdf.endsWith("/file/031001900111_00001101.pdf"));
        assertEquals(pdf, result.getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(0).getString("pdfurl"));
        // The portal link holds the invoice's serial number and an auth code.
        assertTrue(view.getJSONArray("urls").getString(0).contains("/invoices/show?invoices_uid=SN-101&auth_code="));
        assertEquals("线下开票及纸票不支持下载。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    /** I3 rules: the cloud's answer for an invoice not issued yet is shown; the other-invoice entry lists only those. */
    @Test
    public void notIssuedInvoiceDownloadFailsAndOtherEntryListsOtherInvoices() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-list.json");
        // An empty invoice number makes the cloud answer that the invoice is not issued. That
        // answer, with its code, is shown.
        scenario.getJSONObject("data").getJSONArray("ar_invoice").getJSONObject(0).put("invoiceno", "");
        scenario.getJSONObject("form").put("params", HostScenario.parse("{'invoiceType': 'OTHER'}"));
        scenario.put("steps", array("[{'click': 'tbldownload'}]"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("增值税发票 “FP-101” 下载发票失败。（1001 : invoice not issued yet）",
            view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        // With the OTHER parameter the list holds only the other invoice.
        assertEquals("[\"QT-103\"]", view.getJSONArray("rows").toJSONString());
    }

    /** I4: the buyer form gets the parent's fields; choosing a buyer fills tin, address and default bank; btnok returns them. */
    @Test
    public void buyerFormFillsAndReturnsBuyer() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("invoice-buyer.json"));
        JSONObject child = result.getJSONObject("view").getJSONArray("children").getJSONObject(0);
        assertEquals("bd_customer", child.getJSONObject("bill").getString("asstacttype"));
        // The child form warns when no buyer has been chosen yet.
        assertEquals("请先选择购买方。", child.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("91110000MA0000021K", bill.getString("buyertin"));
        assertEquals("北京市朝阳区8号", bill.getString("buyeraddr"));
        assertEquals("建设银行北京分行", bill.getString("buyerbank"));
        assertEquals("0200000000000212", bill.getString("buyeracct"));
        assertEquals("C001", bill.getJSONObject("asstact").getString("number"));
        assertEquals("北方重工", result.getJSONObject("view").getJSONObject("controls").getJSONObject("bname").getString("text"));
    }

    /** I4: the buyer form starts on the invoice's buyer; confirmed untouched, the invoice keeps it. */
    @Test
    public void buyerFormConfirmedUntouchedKeepsTheInvoicesBuyer() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-buyer.json");
        scenario.getJSONObject("form").getJSONObject("bill").put("buyer", HostScenario.parse("{'_entity': 'bd_customer', 'id': 21}"));
        // Step 1 is the child step that runs in the buyer form. Only its steps are replaced.
        scenario.getJSONArray("steps").getJSONObject(1).getJSONObject("child").put("steps", array("[{'button': 'btnok'}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("C001", bill.getJSONObject("asstact").getString("number"));
    }

    /** I4: the buyer form closed as it opened asks nothing (its defaults are no change) and closes. */
    @Test
    public void buyerFormClosedUntouchedCloses() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-buyer.json");
        scenario.getJSONArray("steps").getJSONObject(1).getJSONObject("child").put("steps", array("[{'exit': true}]"));
        JSONObject child = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0).getJSONObject("view");
        assertEquals(false, child.getBoolean("askSave"));
        assertEquals(true, child.getBoolean("closed"));
    }

    /** I4 rule: with asstacttype bd_supplier the buyer is a supplier (its name opens the supplier picker of those the org may use): choosing one fills its tin and bank, and asstact. */
    @Test
    public void supplierBuyerFillsFromTheSupplier() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-buyer.json");
        scenario.getJSONObject("data").put("bd_supplier", array("[{'id': 90, 'number': 'S090', 'name': '南方钢铁', 'tx_register_no': '91440000MA0000090Q',"
            + " 'bizpartner_address': '广州市天河区9号', 'bizpartner_phone': '020-30000090', 'entry_bank': [{'id': 901, 'bankaccount': '6200000000000901', 'bank': {'_entity': 'bd_bebank', 'id': 82}}]},"
            + " {'id': 91, 'createorg': 9, 'useorgs': [{'fbasedataid': {'_entity': 'bos_org', 'id': 1}}]}, {'id': 92, 'createorg': 9}]"));
        scenario.getJSONObject("form").getJSONObject("bill").put("asstacttype", "bd_supplier");
        scenario.getJSONArray("steps").getJSONObject(1).getJSONObject("child").put("steps",
            array("[{'button': 'buyername'}, {'set': 'buyer', 'value': 90}, {'button': 'btnok'}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject picker = result.getJSONObject("view").getJSONArray("children").getJSONObject(0).getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("bd_supplier", picker.getString("billFormId"));
        assertEquals("the org's own, shared and assigned suppliers", "[(id in [90, 91])]", picker.getString("filters"));
        JSONObject bill = result.getJSONObject("bill");
        assertEquals("S090", bill.getJSONObject("asstact").getString("number"));
        assertEquals("91440000MA0000090Q", bill.getString("buyertin"));
        assertEquals("6200000000000901", bill.getString("buyeracct"));
    }

    /** I4: a customer without bank accounts returns empty bank texts, which the invoice's buyer panel shows. */
    @Test
    public void buyerWithoutBankAccountsReturnsEmptyBankTexts() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-buyer.json");
        // Without bank rows the returned bank texts are empty, while the address still comes
        // through.
        scenario.getJSONObject("data").getJSONArray("bd_customer").getJSONObject(0).remove("entry_bank");
        scenario.getJSONArray("steps").getJSONObject(1).getJSONObject("child").put("steps", array("[{'set': 'buyer', 'value': 21}, {'button': 'btnok'}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject controls = result.getJSONObject("view").getJSONObject("controls");
        assertEquals("", controls.getJSONObject("bacct").getString("text"));
        assertEquals("北京市朝阳区8号", controls.getJSONObject("baddr").getString("text"));
    }

    /** I4: a new invoice holds the metadata defaults billstatus A and biztype SAL, so addbuyer1 opens the buyer form. */
    @Test
    public void newInvoiceWithDefaultsOpensBuyerForm() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-buyer.json");
        // fluentRemove returns the bill, so both fields go. The metadata defaults A and SAL then
        // apply.
        scenario.getJSONObject("form").getJSONObject("bill").fluentRemove("billstatus").remove("biztype");
        scenario.put("steps", array("[{'button': 'addbuyer1'}]"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("ar_addbuyer", result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("formId"));
    }

    /** I4 rule: a buyer name typed by hand clears the chosen buyer (a new invoice without asstacttype buys as a customer). */
    @Test
    public void typedBuyerNameClearsChosenBuyer() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-buyer.json");
        // Without asstacttype the buyer is taken as a customer.
        scenario.getJSONObject("form").getJSONObject("bill").remove("asstacttype");
        JSONObject child = scenario.getJSONArray("steps").getJSONObject(1).getJSONObject("child");
        // The name typed after choosing buyer 21 clears the buyer but keeps the tin already
        // filled.
        child.put("steps", array("[{'set': 'buyer', 'value': 21}, {'set': 'buyername', 'value': '散户'}, {'button': 'btnok'}]"));
        JSONObject bill = HostScenario.run(scenario).getJSONObject("bill");
        assertEquals("散户", bill.getString("buyername"));
        assertEquals(null, bill.get("buyer"));
        assertEquals("91110000MA0000021K", bill.getString("buyertin"));
    }

    /** I5: reissue pushes a new invoice with the old one's rows and marks it reopened; a fully reversed blue is refused. */
    @Test
    public void reissueCreatesNewInvoiceAndRefusesRedOfReversedBlue() throws Exception {
        JSONObject result = HostScenario.run(HostScenario.file("invoice-reissue.json"));
        // The error comes from the fully reversed blue invoice. The reissue of the others is still
        // stored.
        assertEquals("对应蓝票已完全红冲，不允许再次重开红票。", result.getString("error"));
        JSONArray invoices = result.getJSONObject("saved").getJSONArray("ar_invoice");
        // The old invoice is marked reopened.
        assertEquals(1, invoices.getJSONObject(1).getIntValue("reopen"));
        // The reissued invoice is saved after the three stored ones, at index 3.
        JSONObject created = invoices.getJSONObject(3);
        assertEquals("A", created.getString("billstatus"));
        assertEquals("FP-202", created.getString("srcbillno"));
        assertTrue(created.getBooleanValue("isabandonreissue"));
        assertEquals("91110000MA0000021K", created.getString("buyertin"));
        JSONArray rows = created.getJSONArray("entry");
        assertEquals(1, rows.size());
        assertEquals("钢材(更正)", rows.getJSONObject(0).getString("e_itemname"));
        // Only the corrected row is carried, so its 169.50 is the whole total.
        assertEquals(new BigDecimal("169.50"), created.getBigDecimal("recamount"));
        JSONObject form = result.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        // The form opened is the one on the reissued bill.
        assertEquals(created.get("id"), form.get("pkId"));
        // The tracker's new link has invoice 202 as its source.
        assertEquals(202, result.getJSONObject("saved").getJSONArray("botp_billtracker").getJSONObject(1).getIntValue("sbillid"));
    }

    /** I5 then W2: the reissued invoice starts with nothing written off, whatever the red invoices wrote off its source. */
    @Test
    public void reissuedInvoiceCarriesNoWrittenOffAmount() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        // The source row had 226.00 written off. The reissued row must start with none.
        scenario.getJSONObject("data").getJSONArray("ar_invoice").getJSONObject(0).getJSONArray("entry").getJSONObject(0)
            .put("e_verifiedwriteoffamt", new BigDecimal("226.00"));
        JSONObject created = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(3);
        assertEquals(null, created.getJSONArray("entry").getJSONObject(0).get("e_verifiedwriteoffamt"));
    }

    /** I5: the list opens the reissued invoice in its form, which edits and saves that stored bill. */
    @Test
    public void reissuedInvoiceOpensInItsFormForEditing() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        // The child edits and saves the stored reissued bill itself, not another copy.
        scenario.put("steps", array("[{'operation': 'reissue'}, {'child': {'plugins': ['kd.fi.ar.formplugin.InvoiceEdit'],"
            + " 'steps': [{'set': 'e_quantity', 'row': 0, 'value': 3.00}, {'operation': 'save'}]}}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject child = result.getJSONObject("view").getJSONArray("children").getJSONObject(0).getJSONObject("bill");
        assertEquals("FP-202", child.getString("srcbillno"));
        JSONObject saved = result.getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(3);
        assertEquals(child.get("id"), saved.get("id"));
        // At 113 a unit with tax, 3 units give 339. compareTo ignores scale.
        assertEquals(0, new BigDecimal("339").compareTo(saved.getBigDecimal("recamount")));
    }

    /** I5: a refusal in the reissued invoice's form ends only its own request; the user's later edit and save run. */
    @Test
    public void refusalInTheReissuedInvoiceLeavesLaterStepsRunning() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        scenario.put("steps", array("[{'operation': 'reissue'}, {'child': {'plugins': ['kd.fi.ar.formplugin.InvoiceEdit'],"
            + " 'steps': [{'operation': 'antiappointsrc'}, {'set': 'remark', 'value': '重开'}, {'operation': 'save'}]}}]"));
        JSONObject child = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0);
        assertEquals("开票单没有指定源单。", child.getString("error"));
        assertEquals("重开", child.getJSONObject("bill").getString("remark"));
    }

    /** I5 rule: reissuing a red invoice whose blue one is not fully reversed pushes a red invoice (full red-reversal rule). */
    @Test
    public void reissueOfRedInvoiceGivesARedInvoice() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        // Status 2 on the blue invoice: it is not fully reversed, so red invoice 203 may be
        // reissued.
        scenario.getJSONObject("data").getJSONArray("ar_invoice").getJSONObject(0).put("invoicestatus", "2");
        scenario.getJSONObject("form").put("selected", array("[203]"));
        scenario.put("steps", array("[{'operation': 'reissue'}]"));
        JSONObject created = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(3);
        assertTrue(created.getBooleanValue("redinvoice"));
        // The red reissue's total is negative: 3 × -113 = -339.
        assertEquals(0, new BigDecimal("-339").compareTo(created.getBigDecimal("recamount")));
    }

    /** I5: reissuing an invoice made from two AR bills pushes them by the default rule into one invoice holding both rows. */
    @Test
    public void reissueOfInvoiceFromTwoArBillsKeepsBothRows() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        JSONObject data = scenario.getJSONObject("data");
        data.put("bos_org", array("[{'id': 1, 'number': 'ORG01', 'name': '华东公司'}]"));
        // Two bills of the same org and customer, each with one row, are both linked to invoice
        // 202 through the tracker.
        data.put("ar_finarbill", array("[{'id': 301, 'billno': 'AR-301', 'org': {'_entity': 'bos_org', 'id': 1}, 'asstact': {'_entity': 'bd_customer', 'id': 21}, 'entry': [{'id': 3011}]},"
            + " {'id': 302, 'billno': 'AR-302', 'org': {'_entity': 'bos_org', 'id': 1}, 'asstact': {'_entity': 'bd_customer', 'id': 21}, 'entry': [{'id': 3021}]}]"));
        data.put("botp_billtracker", array("[{'sbillentity': 'ar_finarbill', 'sbillid': 301, 'tbillentity': 'ar_invoice', 'tbillid': 202},"
            + " {'sbillentity': 'ar_finarbill', 'sbillid': 302, 'tbillentity': 'ar_invoice', 'tbillid': 202}]"));
        JSONObject old = data.getJSONArray("ar_invoice").getJSONObject(1);
        // The invoice names only 301 as its source. The second bill reaches it through the tracker
        // and row 2022.
        old.putAll(HostScenario.parse("{'sourcebilltype': 'ar_finarbill', 'sourcebillid': 301}"));
        old.getJSONArray("entry").getJSONObject(0).put("e_sourcebillentryid", 3011);
        old.getJSONArray("entry").add(HostScenario.parse("{'id': 2022, 'e_sourcebillentryid': 3021, 'e_itemname': '运费', 'e_recamount': 56.50}"));
        scenario.put("steps", array("[{'operation': 'reissue'}]"));
        JSONArray rows = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(3).getJSONArray("entry");
        assertEquals(2, rows.size());
        assertEquals("运费", rows.getJSONObject(1).getString("e_itemname"));
        // The second row keeps its own place, seq 2.
        assertEquals(2, rows.getJSONObject(1).getIntValue("seq"));
        // the same from two business AR bills, by their own default rule
        data.put("ar_busbill", data.remove("ar_finarbill"));
        data.getJSONArray("botp_billtracker").forEach(l -> ((JSONObject) l).put("sbillentity", "ar_busbill"));
        old.put("sourcebilltype", "ar_busbill");
        JSONObject reissued = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(3);
        assertEquals(2, reissued.getJSONArray("entry").size());
        // its save recorded its links to both bills, so reissuing it again keeps both rows
        scenario.put("steps", array("[{'operation': 'reissue'}, {'select': [" + reissued.getLongValue("id") + "]}, {'operation': 'reissue'}]"));
        assertEquals(2, HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(4).getJSONArray("entry").size());
    }

    /**
     * invoicecloud on a new invoice of an org with no stored invoice: the cloud at the program's address (here localhost) knows the
     * org's tax number; an org without one gets no auth code.
     */
    @Test
    public void newInvoiceOpensTheCloudPortalOfItsOrg() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        scenario.put("settings", HostScenario.parse("{'kingdee.invoicecloud.domain': 'http://localhost:0'}"));
        scenario.put("steps", array("[{'operation': 'invoicecloud'}]"));
        JSONObject result = HostScenario.run(scenario);
        // A null error shows the portal opened without a refusal.
        assertEquals(null, result.get("error"));
        assertTrue(result.getJSONObject("view").getJSONArray("urls").getString(0).matches("http://127\\.0\\.0\\.1:\\d+/portal-web-h5/.*auth_code=\\w+"));
        // An empty tax number gives no auth code, and the run ends with an error instead.
        scenario.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("ftaxregnum", "");
        assertEquals("unknown seller tax number", HostScenario.run(scenario).getString("error"));
    }


    /** A new invoice is not yet issued (invoicestatus "0"): once audited, confirmissuevalidate opens the confirm list for it. */
    @Test
    public void auditedNewInvoiceOpensTheIssueConfirmList() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-new.json");
        // Save and audit come first. The confirm list opens only for an audited invoice not yet
        // issued.
        scenario.put("steps", array("[{'operation': 'save'}, {'operation': 'audit'}, {'operation': 'confirmissuevalidate'}]"));
        JSONArray forms = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms");
        assertEquals("ar_invoice_showlist", forms.getJSONObject(0).getString("formId"));
    }
    /**
     * I5 from the invoice form: invoicecloud opens the seller's portal, reissue opens the new invoice; the old one is stored as
     * reissue saved it (reopen), a later unsaved edit of the form is not.
     */
    @Test
    public void invoiceFormOpensCloudPortalAndReissues() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        JSONObject data = scenario.getJSONObject("data");
        // putAll lets invoice-new's tables replace any of the same name.
        data.putAll(HostScenario.file("invoice-new.json").getJSONObject("data"));
        scenario.put("settings", HostScenario.parse("{'kingdee.invoicecloud.domain': 'http://127.0.0.1:0'}"));
        // Invoice 202 is moved to org 1 and given empty buyer texts.
        data.getJSONArray("ar_invoice").getJSONObject(1).putAll(HostScenario.parse("{'org': {'_entity': 'bos_org', 'id': 1}, 'biztype': 'SAL',"
            + " 'isincludetax': false, 'buyeraddr': '', 'buyertel': '', 'buyerbank': '', 'buyeracct': ''}"));
        scenario.put("form", HostScenario.parse("{'formId': 'ar_invoice', 'billId': 202, 'plugins': ['kd.fi.ar.formplugin.InvoiceEdit']}"));
        // The remark set after the reissue is never saved.
        scenario.put("steps", array("[{'operation': 'invoicecloud'}, {'operation': 'reissue'}, {'set': 'remark', 'value': '未保存'}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONObject view = result.getJSONObject("view");
        assertTrue(view.getJSONArray("urls").getString(0).contains("/portal-web-h5/web/saler-manage/bill?auth_code="));
        JSONArray invoices = result.getJSONObject("saved").getJSONArray("ar_invoice");
        // The stored remark is still the reissue's 更正购方名称, next to reopen 1.
        assertEquals("1 更正购方名称", invoices.getJSONObject(1).getIntValue("reopen") + " " + invoices.getJSONObject(1).getString("remark"));
        assertEquals(invoices.getJSONObject(3).get("id"), view.getJSONArray("forms").getJSONObject(0).get("pkId"));
    }

    /** I5 rule: a manual invoice (no source) is pushed from itself and is not marked reopened. */
    @Test
    public void reissueOfManualInvoiceCopiesItself() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        // 201 has no source, so it is pushed from itself.
        scenario.getJSONObject("form").put("selected", array("[201]"));
        scenario.put("steps", array("[{'operation': 'reissue'}]"));
        JSONObject result = HostScenario.run(scenario);
        JSONArray invoices = result.getJSONObject("saved").getJSONArray("ar_invoice");
        assertEquals(4, invoices.size());
        assertEquals(null, invoices.getJSONObject(0).get("reopen"));
        JSONObject created = invoices.getJSONObject(3);
        // The reissue's source is the manual invoice itself.
        assertEquals(201, created.getIntValue("sourcebillid"));
        assertEquals(2, created.getJSONArray("entry").size());
        // The reissued invoice starts without an invoice number.
        assertEquals(null, created.get("invoiceno"));
    }

    /** I5 rule: an invoice made from an AR bill is pushed again from that bill: its rows, none of the bill's plan rows. */
    @Test
    public void reissueOfInvoiceFromArBillTakesOnlyInvoiceRows() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        scenario.getJSONObject("data").put("bos_org", array("[{'id': 1, 'number': 'ORG01', 'name': '华东公司'}]"));
        // The AR bill has a plan row. The reissue must take the invoice's rows and none of the
        // plan.
        scenario.getJSONObject("data").put("ar_finarbill", array("[{'id': 601, 'billno': 'AR-601', 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 1},"
            + " 'entry': [{'id': 6011, 'e_quantity': 2.00}], 'planentity': [{'id': 6091, 'planpricetax': 226.00}]}]"));
        scenario.getJSONObject("data").getJSONArray("ar_invoice").getJSONObject(1).putAll(HostScenario.parse("{'sourcebilltype': 'ar_finarbill', 'sourcebillid': 601}"));
        scenario.getJSONObject("data").getJSONArray("ar_invoice").getJSONObject(1).getJSONArray("entry").getJSONObject(0).put("e_sourcebillentryid", 6011);
        scenario.put("steps", array("[{'operation': 'reissue'}]"));
        JSONObject created = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(3);
        assertEquals("钢材(更正)", created.getJSONArray("entry").getJSONObject(0).getString("e_itemname"));
        // The reissue keeps no plan rows.
        assertEquals(null, created.get("planentity"));
    }

    /** I5: the default rule's conversion plug-in runs on the push, so an invoice reissued from a negative AR bill is red. */
    @Test
    public void reissueOfRedInvoiceFromArBillIsRed() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-reissue.json");
        scenario.getJSONObject("data").put("bos_org", array("[{'id': 1, 'number': 'ORG01', 'name': '华东公司'}]"));
        // A negative AR bill: -1 unit, -113.00.
        scenario.getJSONObject("data").put("ar_finarbill", array("[{'id': 601, 'billno': 'AR-601', 'org': {'_entity': 'bos_org', 'id': 1},"
            + " 'recamount': -113.00, 'entry': [{'id': 6011, 'e_quantity': -1.00, 'e_recamount': -113.00}]}]"));
        JSONObject red = scenario.getJSONObject("data").getJSONArray("ar_invoice").getJSONObject(2);
        red.putAll(HostScenario.parse("{'sourcebilltype': 'ar_finarbill', 'sourcebillid': 601}"));
        red.getJSONArray("entry").getJSONObject(0).put("e_sourcebillentryid", 6011);
        // Red invoice 203, now sourced from bill 601, is reissued.
        scenario.getJSONObject("form").put("selected", array("[203]"));
        scenario.put("steps", array("[{'operation': 'reissue'}]"));
        JSONObject created = HostScenario.run(scenario).getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(3);
        assertTrue(created.getBooleanValue("redinvoice"));
        assertEquals(0, new BigDecimal("-339").compareTo(created.getBigDecimal("recamount")));
    }

    /** I3 rules: appointsrc links an audited manual invoice to AR bills in order of their uninvoiced amounts; antiappointsrc undoes it. */
    @Test
    public void appointSourceSpendsUninvoicedAmountsAndAntiAppointRestoresThem() throws Exception {
        // Invoice 401 for 100.00 is audited and has an empty source type, which makes it manual.
        // Bill 301 has 60.00 uninvoiced, and bill 302 has 80.00 in rows of 30.00 and 50.00.
        JSONObject scenario = HostScenario.parse("{'data': {'bd_customer': [{'id': 21, 'number': 'C001'}], 'bd_currency': [{'id': 1, 'number': 'CNY'}],"
            + " 'bos_org': [{'id': 1, 'number': 'ORG01'}],"
            + " 'ar_invoice': [{'id': 401, 'billno': 'FP-401', 'billstatus': 'C', 'org': 1, 'asstacttype': 'bd_customer', 'asstact': 21,"
            + " 'currency': 1, 'recamount': 100.00, 'sourcebilltype': ''}],"
            + " 'ar_finarbill': [{'id': 301, 'billstatus': 'C', 'org': 1, 'asstact': 21, 'currency': 1, 'uninvoicedamt': 60.00, 'invoicedamt': 0.00,"
            + " 'entry': [{'e_uninvoicedamt': 60.00, 'e_invoicedamt': 0.00}]}, {'id': 302, 'billstatus': 'C', 'org': 1, 'asstact': 21, 'currency': 1,"
            + " 'uninvoicedamt': 80.00, 'invoicedamt': 0.00, 'entry': [{'e_uninvoicedamt': 30.00, 'e_invoicedamt': 0.00}, {'e_uninvoicedamt': 50.00, 'e_invoicedamt': 0.00}]}]},"
            + " 'form': {'formId': 'ar_invoice', 'list': true, 'selected': [401], 'plugins': ['kd.fi.ar.formplugin.InvoiceList']}}");
        scenario.put("steps", array("[{'operation': 'appointsrc'}, {'closed': 'appointsourcebill', 'selected': [{'id': 301}, {'id': 302}]}]"));
        JSONObject result = HostScenario.run(scenario);
        // The picker filter keeps to the invoice's customer.
        assertTrue(result.getJSONObject("view").getJSONArray("forms").getJSONObject(0).getString("filters").contains("asstact = 21"));
        JSONArray bills = result.getJSONObject("saved").getJSONArray("ar_finarbill");
        // 60.00 of the invoice's 100.00 uses up bill 301, and 40.00 is left for 302.
        assertEquals(new BigDecimal("0.00"), bills.getJSONObject(0).getBigDecimal("uninvoicedamt"));
        assertEquals(new BigDecimal("40.00"), bills.getJSONObject(1).getBigDecimal("uninvoicedamt"));
        JSONArray rows = bills.getJSONObject(1).getJSONArray("entry");
        // The 40.00 covers row 0's 30.00 in full, then 10.00 of row 1: 50.00 - 10.00 = 40.00.
        assertEquals(new BigDecimal("30.00"), rows.getJSONObject(0).getBigDecimal("e_invoicedamt"));
        assertEquals(new BigDecimal("40.00"), rows.getJSONObject(1).getBigDecimal("e_uninvoicedamt"));
        // The invoice now records the AR bill as its source type.
        assertEquals("ar_finarbill", result.getJSONObject("saved").getJSONArray("ar_invoice").getJSONObject(0).getString("sourcebilltype"));
        // Undoing restores every amount and removes the tracker links.
        scenario.getJSONArray("steps").add(HostScenario.parse("{'operation': 'antiappointsrc'}"));
        result = HostScenario.run(scenario);
        bills = result.getJSONObject("saved").getJSONArray("ar_finarbill");
        assertEquals(new BigDecimal("60.00"), bills.getJSONObject(0).getBigDecimal("uninvoicedamt"));
        assertEquals(new BigDecimal("80.00"), bills.getJSONObject(1).getBigDecimal("uninvoicedamt"));
        assertEquals(new BigDecimal("50.00"), bills.getJSONObject(1).getJSONArray("entry").getJSONObject(1).getBigDecimal("e_uninvoicedamt"));
        assertEquals(0, result.getJSONObject("saved").getJSONArray("botp_billtracker").size());
        // A second undo finds no source and is refused.
        scenario.getJSONArray("steps").add(HostScenario.parse("{'operation': 'antiappointsrc'}"));
        assertEquals("开票单没有指定源单。", HostScenario.run(scenario).getString("error"));
    }

    /** I3 from the form: the picker lists the org's audited bills not fully invoiced, all three filters held together. */
    @Test
    public void formAppointSourcePickerFiltersByStatusOrgAndUninvoicedAmount() throws Exception {
        JSONObject scenario = HostScenario.parse("{'data': {'bos_org': [{'id': 1, 'number': 'ORG01'}], 'ar_invoice': [{'id': 401,"
            + " 'billno': 'FP-401', 'billstatus': 'C', 'org': 1, 'biztype': 'SAL', 'sourcebilltype': ''}]},"
            + " 'form': {'formId': 'ar_invoice', 'billId': 401, 'plugins': ['kd.fi.ar.formplugin.InvoiceEdit']}, 'steps': [{'operation': 'appointsrc'}]}");
        JSONObject picker = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        // Status, org and uninvoiced amount are held in one clause together.
        assertEquals("[(billstatus = C and (org = 1) and (uninvoicedamt > 0))]", picker.getString("filters"));
    }

    /** The form's toolbar items 开票 (bar_applyissue) and 确认已开票 (bar_confirminvoiced) run issue (then refresh) and confirmissuevalidate (the confirm list opens). */
    @Test
    public void issueAndConfirmInvoicedItemsRunTheirOperations() throws Exception {
        JSONObject scenario = HostScenario.parse("{'data': {'bos_org': [{'id': 1, 'number': 'ORG01'}], 'ar_invoice': [{'id': 401,"
            + " 'billno': 'FP-401', 'billstatus': 'C', 'org': 1, 'invoicestatus': '0'}]},"
            + " 'form': {'formId': 'ar_invoice', 'billId': 401, 'plugins': ['kd.fi.ar.formplugin.InvoiceEdit']},"
            + " 'steps': [{'click': 'bar_applyissue'}, {'click': 'bar_confirminvoiced'}]}");
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        // Issue is followed by a refresh. The confirm item opens the confirm list.
        JSONArray ops = view.getJSONArray("operations");
        assertEquals("issue", ops.getJSONObject(0).getString("operation"));
        assertEquals("refresh", ops.getJSONObject(1).getString("operation"));
        assertEquals("ar_invoice_showlist", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
    }

    /** I3 rules: issueandprint takes bills of one paper VAT type only; after issuing, Yes prints. */
    @Test
    public void issueAndPrintNeedsOnePaperTypeThenAsksToPrint() throws Exception {
        JSONObject scenario = HostScenario.file("invoice-list.json");
        scenario.getJSONObject("form").put("selected", array("[101, 102]"));
        // The two types differ. 101 alone is not a paper VAT type. 102 alone issues and then asks
        // to print.
        scenario.put("steps", array("[{'operation': 'issueandprint'}, {'select': [101]}, {'operation': 'issueandprint'},"
            + " {'select': [102]}, {'operation': 'issueandprint'}, {'answer': 'Yes'}]"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        JSONArray notifications = view.getJSONArray("notifications");
        assertEquals("请选择相同发票类型的单据。", notifications.getJSONObject(0).getString("message"));
        assertEquals("单据的发票打印只支持增值税普通发票，增值税专用发票。", notifications.getJSONObject(1).getString("message"));
        // Yes to this question runs applyprint and then a refresh.
        assertEquals("开票成功，是否继续打印？", view.getJSONArray("confirms").getJSONObject(0).getString("message"));
        JSONArray operations = view.getJSONArray("operations");
        assertEquals("applyprint", operations.getJSONObject(3).getString("operation"));
        assertEquals("refresh", operations.getJSONObject(4).getString("operation"));
    }

    /**
     * Same quote swap as in InitTest: values written this way must not contain an apostrophe.
     */
    private static JSONArray array(String json) {
        return JSON.parseArray(json.replace('\'', '"'));
    }
}
