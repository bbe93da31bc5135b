/*
 * Drives the receivables bill list plugin through JSON scenarios. A fixture file supplies data,
 * form settings and parameters, and its "steps" array scripts user actions such as search, select,
 * click, operation, hyperlink, answer, close and child forms. HostScenario.run replays the steps
 * and returns the view (rows, columns, notifications, operations, opened forms, confirms, urls,
 * child views) together with the saved data. Tests check the messages shown when a selection is
 * refused, the forms and parameters opened, and the operations started or cancelled. Every test
 * reloads the fixture, so in-place edits do not carry over between tests.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FinArBillListTest {

    /**
     * With the fixture's own steps, the view gives rows, columns, two refusal notes, a cancelled
     * first operation and a hand-settle form opened on bills 11 and 12.
     */
    @Test
    public void periodListFiltersByOrgAndChecksLossLiquidationAndOpensHandSettle() throws Exception {
        JSONObject view = HostScenario.run(HostScenario.file("finarbill-list.json")).getJSONObject("view");
        // Only AR-012 and AR-011 appear, newest first. The fixture's form parameters make this the
        // opening list, which leaves out AR-014 (shown by the ordinary list) and AR-013 (org 200).
        assertEquals("[\"AR-012\",\"AR-011\"]", view.getJSONArray("rows").toJSONString());
        assertEquals("[\"billno\",\"bizdate\"]", view.getJSONArray("columns").toJSONString());
        JSONArray notes = view.getJSONArray("notifications");
        assertEquals("请选择要执行的数据。", notes.getJSONObject(0).getString("message"));
        // The second note refuses a clean-up over bills of different settlement orgs.
        assertEquals("请选择相同结算组织的财务应收单进行清理操作。", notes.getJSONObject(1).getString("message"));
        assertEquals(true, view.getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
        JSONObject form = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_handsettle", form.getString("formId"));
        assertEquals("手工结算", form.getString("caption")); // the caption FinArBillList gives it
        assertEquals("[\"11\",\"12\"]", form.getJSONObject("params").getJSONArray("finarbills").toJSONString());
    }

    /** A bill opened from the list's link binds its rows as any form does: a converted bill locks the MTO fields. */
    @Test
    public void billOpenedFromTheListLocksMtoOfConvertedRows() throws Exception {
        // Marking AR-011 as converted from ar_busbill and then clicking its billno link opens it
        // in a child form run with FinArBillEdit. The link uses row 1 because AR-012 is listed
        // first. In that child form, the first row's configuredcode field comes out disabled.
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("sourcebilltype", "ar_busbill");
        scenario.put("steps", HostScenario.parse("{'s': [{'hyperlink': 'billno', 'row': 1},"
            + " {'child': {'plugins': ['kd.fi.ar.formplugin.FinArBillEdit'], 'steps': []}}]}").getJSONArray("s"));
        JSONObject child = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0);
        assertEquals("AR-011", child.getJSONObject("bill").getString("billno"));
        assertEquals(false, child.getJSONObject("view").getJSONObject("enabled").getBoolean("configuredcode#0"));
    }

    @Test
    public void listOpensWithTheParametersItReadsAtTheirDefaults() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // With no parameters block the list uses its defaults: it still shows the same two bills
        // and hides the tblcoordinateapadjust toolbar item.
        scenario.remove("parameters");
        scenario.put("steps", HostScenario.parse("{'s': [{'search': {'org.id': ['100']}}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("[\"AR-012\",\"AR-011\"]", view.getJSONArray("rows").toJSONString());
        assertEquals(false, view.getJSONObject("visible").getBoolean("tblcoordinateapadjust"));
    }

    /**
     * Loads the list fixture and replaces its steps with the "s" array parsed from steps. It then
     * applies edits as triples of bill index, field and value before running. For example, "3",
     * "billstatus", "B" puts status B on the fourth bill, which the tests select as 14. Values are
     * put as strings, and a trailing incomplete triple throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject run(String steps, String... edits) throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.put("steps", HostScenario.parse(steps).getJSONArray("s"));
        JSONArray bills = scenario.getJSONObject("data").getJSONArray("ar_finarbill");
        for (int i = 0; i < edits.length; i += 3) {
            bills.getJSONObject(Integer.parseInt(edits[i])).put(edits[i + 1], edits[i + 2]);
        }
        return HostScenario.run(scenario);
    }

    /**
     * Returns the first notification's message. It fails with an exception when the view has no
     * notifications, so use it only where a message is expected.
     */
    private static String firstNote(JSONObject result) {
        return result.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message");
    }

    /** The list's new opens the bill form (beforeShowBill): from the opening list a new bill is an opening one. */
    @Test
    public void newFromTheOpeningListOpensAnOpeningBill() throws Exception {
        // The new operation opens the bill form in ADDNEW status, with isPeriod true because the
        // fixture's list is the opening one.
        JSONObject form = run("{'s': [{'operation': 'new'}]}").getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ADDNEW", form.getString("status"));
        assertEquals(true, form.getJSONObject("params").getBoolean("isPeriod"));
    }

    /** The list's copy opens the bill form on a copy of the selected bill (afterCopyData, custom parameter iscopy): a settled bill's copy is unsettled. */
    @Test
    public void copyFromTheListOpensAnUnsettledCopy() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.getJSONObject("data").put("ar_init", HostScenario.parse("{'a': [{'id': 1, 'org': {'_entity': 'bos_org', 'id': 100},"
            + " 'startdate': '2024-01-01', 'standardcurrency': {'_entity': 'bd_currency', 'id': 1}}]}").getJSONArray("a"));
        // Bill 11 is made settled with 300.00 received. Its copy should come back with no billno,
        // settlestatus unsettle and unsettleamount equal to the full 300.00.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).fluentPut("settlestatus", "settled").put("recamount", 300.00);
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [11]}, {'operation': 'copy'},"
            + " {'child': {'plugins': ['kd.fi.ar.formplugin.FinArBillEdit'], 'steps': []}}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view"), bill = view.getJSONArray("children").getJSONObject(0).getJSONObject("bill");
        assertEquals(true, view.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getBoolean("iscopy"));
        assertNull(bill.get("billno"));
        assertEquals("unsettle", bill.getString("settlestatus"));
        // compareTo is used so that 300 and 300.00 count as equal despite their different scale.
        assertEquals(0, new java.math.BigDecimal("300").compareTo(bill.getBigDecimal("unsettleamount")));
    }

    /** The main-org filter holds the user's view rights; a list opened by a check key (checkKey) drops it (去掉权限控制). */
    @Test
    public void listShowsOnlyOrgsTheUserMayViewUnlessOpenedByCheckKey() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // User 7 gets a permission row only for org 100 on ar_finarbill, so a search over orgs 100
        // and 200 still returns only org 100's bills.
        scenario.getJSONObject("data").put("perm_userpermission", HostScenario.parse("{'a': [{'id': 1, 'user': 7, 'org': 100,"
            + " 'entity': 'ar_finarbill', 'permitem': '47150e89000000ac'}]}").getJSONArray("a"));
        scenario.put("steps", HostScenario.parse("{'s': [{'search': {'org.id': ['100', '200']}}]}").getJSONArray("s"));
        assertEquals("[\"AR-012\",\"AR-011\"]", HostScenario.run(scenario).getJSONObject("view").getJSONArray("rows").toJSONString());
        // With a checkKey form parameter the permission filter is dropped, so AR-013 of org 200 is
        // found by its billno.
        scenario.getJSONObject("form").put("params", HostScenario.parse("{'checkKey': 'k'}"));
        scenario.put("steps", HostScenario.parse("{'s': [{'search': {'billno': ['AR-013']}}]}").getJSONArray("s"));
        assertEquals("[\"AR-013\"]", HostScenario.run(scenario).getJSONObject("view").getJSONArray("rows").toJSONString());
    }

    /** The org filter offers only the orgs the user may view: a user of org 100 who may view only 200 opens on 200. */
    @Test
    public void listOpensOnAnOrgTheUserMayView() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // With view rights only on org 200, the list opens on that org with no steps and shows
        // AR-013.
        scenario.getJSONObject("data").put("perm_userpermission", HostScenario.parse("{'a': [{'id': 1, 'user': 7, 'org': 200,"
            + " 'entity': 'ar_finarbill', 'permitem': '47150e89000000ac'}]}").getJSONArray("a"));
        scenario.put("steps", new JSONArray());
        assertEquals("[\"AR-013\"]", HostScenario.run(scenario).getJSONObject("view").getJSONArray("rows").toJSONString());
    }

    @Test
    public void ordinaryListShowsEveryBillOfTheOrgLatestFirst() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // Removing the form params gives the ordinary list: AR-014 joins the rows, newest first,
        // and there are five columns instead of the opening list's two.
        scenario.getJSONObject("form").remove("params");
        scenario.put("steps", HostScenario.parse("{'s': [{'search': {'org.id': ['100']}}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        assertEquals("[\"AR-014\",\"AR-012\",\"AR-011\"]", view.getJSONArray("rows").toJSONString());
        assertEquals(5, view.getJSONArray("columns").size());
    }

    @Test
    public void badDebtLossNeedsSameBillsAuditedWithUnlockedAmount() throws Exception {
        // Bills 11 and 13 differ in settlement org and break the consistency rule. A submitted
        // bill 12 breaks the rule that only audited bills with an unlocked amount qualify. Bills
        // 11 and 12 as loaded open ar_baddebtconfirm.
        assertEquals("所选单据的单据类型、往来类型、结算组织、往来户、结算币、汇率表、换算方式必须一致，请重新选择。",
            firstNote(run("{'s': [{'select': [11, 13]}, {'click': 'tblloss'}]}")));
        assertEquals("只有已审核且未锁定金额大于0，才允许坏账损失。",
            firstNote(run("{'s': [{'select': [11, 12]}, {'click': 'tblloss'}]}", "1", "billstatus", "B")));
        JSONObject form = run("{'s': [{'select': [11, 12]}, {'click': 'tblloss'}]}").getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("ar_baddebtconfirm", form.getString("formId"));
    }

    /** liqpush: bills of another customer are refused (same org alone is not enough). */
    @Test
    public void liquidationRefusesBillsOfAnotherCustomer() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // Customer 502 is added and made bill 12's counterparty, so bills 11 and 12 share an org
        // but not a customer. liqpush is then refused and cancelled.
        scenario.getJSONObject("data").getJSONArray("bd_customer").add(HostScenario.parse("{'id': 502, 'masterid': 502}"));
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).put("asstact", HostScenario.parse("{'_entity': 'bd_customer', 'id': 502}"));
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [11, 12]}, {'operation': 'liqpush'}]}").getJSONArray("s"));
        JSONObject result = HostScenario.run(scenario);
        assertEquals("请选择相同往来户的财务应收单进行清理操作。", firstNote(result));
        assertEquals(true, result.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
    }

    @Test
    public void handSettleRefusesOtherStatusesAndOtherCustomers() throws Exception {
        // Three refusals in turn: bill 12 is submitted, bills 11 and 13 are in different orgs, and
        // bill 11 alone is fully settled.
        assertEquals("只有已审核态的单据允许进行手工结算。",
            firstNote(run("{'s': [{'select': [11, 12]}, {'click': 'handsettle'}]}", "1", "billstatus", "B")));
        assertEquals("请选择相同结算组织下的数据进行手工结算。", firstNote(run("{'s': [{'select': [11, 13]}, {'click': 'handsettle'}]}")));
        assertEquals("请选择已审核态，结算组织、往来类型、往来户、结算币相同，未锁定金额不全部为0，且未完全结算的数据。",
            firstNote(run("{'s': [{'select': [11]}, {'click': 'handsettle'}]}", "0", "settlestatus", "settled")));
        // submitted-state settling (ar_016) of the bills' org, an organisation stored without masterid
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.getJSONObject("parameters").put("100", HostScenario.parse("{'ar_016': true}"));
        scenario.getJSONObject("data").getJSONArray("bos_org").forEach(org -> ((JSONObject) org).remove("masterid"));
        // With submitted bills allowed, audited bill 11 and submitted bill 12 are refused only
        // because their statuses differ.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).put("billstatus", "B");
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [11, 12]}, {'click': 'handsettle'}]}").getJSONArray("s"));
        assertEquals("所选单据状态必须相同才允许进行手工结算。", firstNote(HostScenario.run(scenario)));
        // a user with rights only on the bill itself may not view the settling form, named by its entity
        scenario = HostScenario.file("finarbill-list.json");
        scenario.getJSONObject("data").put("perm_userpermission", HostScenario.parse("{'a': [{'id': 1, 'user': 7, 'org': 100,"
            + " 'entity': 'ar_finarbill', 'permitem': '47150e89000000ac'}]}").getJSONArray("a"));
        // The permission row grants rights on ar_finarbill alone, so opening the hand-settle form
        // for bill 14 is refused. Only the message's ending is asserted.
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [14]}, {'click': 'handsettle'}]}").getJSONArray("s"));
        assertTrue(firstNote(HostScenario.run(scenario)).endsWith("的手工结算的查看权限。"));
    }

    @Test
    public void writeoffIsCheckedAndTheLicenceRefusesTheDhcApp() throws Exception {
        // Writeoff of bill 12 is refused when it is submitted and, as loaded, because it is an
        // opening bill. Bill 14 starts a writeoff operation.
        assertEquals("单据AR-012：只有已审核的单据允许冲销。",
            firstNote(run("{'s': [{'select': [12]}, {'click': 'tblwriteoff'}]}", "1", "billstatus", "B")));
        assertEquals("单据AR-012：期初单据不允许冲销。", firstNote(run("{'s': [{'select': [12]}, {'click': 'tblwriteoff'}]}")));
        JSONObject ok = run("{'s': [{'select': [14]}, {'click': 'tblwriteoff'}]}");
        assertEquals("writeoff", ok.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getString("operation"));
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // From app dhc the licence refuses the writeoff, leaving an error notification and no
        // operations at all.
        scenario.getJSONObject("form").put("appId", "dhc");
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [14]}, {'click': 'tblwriteoff'}]}").getJSONArray("s"));
        JSONObject refused = HostScenario.run(scenario);
        assertEquals("error", refused.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("type"));
        assertNull(refused.getJSONObject("view").get("operations"));
        // A later step that closes an operationConfirm form makes the run throw, because the
        // refusal opened no such form.
        scenario.getJSONArray("steps").add(HostScenario.parse("{'closed': 'operationConfirm', 'returnData': {'ok': true}}"));
        assertEquals("no form with a close callback operationConfirm is open",
            assertThrows(IllegalStateException.class, () -> HostScenario.run(scenario)).getMessage());
    }

    /** A bill opened from the list opens in the list's application: from app "dhc" the licence refuses its writeoff too. */
    @Test
    public void billOpenedFromTheDhcListIsRefusedWriteoffByTheLicence() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // In the ordinary list, row 0 is AR-014. The child FinArBillEdit opens in app dhc, and its
        // writeoff click is refused with a licence notification.
        scenario.getJSONObject("form").remove("params");
        scenario.getJSONObject("form").put("appId", "dhc");
        scenario.put("steps", HostScenario.parse("{'s': [{'hyperlink': 'billno', 'row': 0}, {'child': {'plugins':"
            + " ['kd.fi.ar.formplugin.FinArBillEdit'], 'steps': [{'click': 'tblwriteoff'}]}}]}").getJSONArray("s"));
        JSONObject child = HostScenario.run(scenario).getJSONObject("view").getJSONArray("children").getJSONObject(0);
        assertEquals("AR-014", child.getJSONObject("bill").getString("billno"));
        assertTrue(child.getJSONObject("view").getJSONArray("notifications").getJSONObject(0).getString("message").startsWith("No licence"));
        assertNull(child.getJSONObject("view").get("operations"));
    }

    @Test
    public void writeoffOfSettledBillAsksConfirmationThenWritesOff() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // A completed settlement record (status C) ties AR-014 to bill SK-601. The writeoff click
        // first opens arap_operationconfirm listing that bill, and closing it with ok true lets
        // the writeoff run.
        scenario.getJSONObject("data").put("ar_settlerecord", HostScenario.parse("{'a': [{'id': 90, 'billstatus': 'C', 'mainbillid': 14,"
            + " 'mainbillnum': 'AR-014', 'entry': [{'billid': 601, 'billnum': 'SK-601'}]}]}").getJSONArray("a"));
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [14]}, {'click': 'tblwriteoff'}, {'close': true, 'returnData': {'ok': true}}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        JSONObject confirm = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("arap_operationconfirm", confirm.getString("formId"));
        assertEquals("[\"应收单AR-014与以下单据进行过结算：SK-601\"]", confirm.getJSONObject("params").getJSONArray("msgs").toJSONString());
        assertEquals("writeoff", view.getJSONArray("operations").getJSONObject(0).getString("operation"));
    }

    /** viewsettle counts a bill in a record's rows unless the record is a credit transfer, as ArBaseFinBillEdit does: AR-201 has none. */
    @Test
    public void viewsettleLeavesOutCreditTransfersTheBillIsARowOf() throws Exception {
        // The scenario is built inline rather than from the fixture: bill 201 is only a row of
        // record 90, whose relation is artransfer.
        JSONObject view = HostScenario.run(HostScenario.parse("{'data':{'ar_finarbill':[{'id':201,'billno':'AR-201'}],"
            + "'ar_settlerecord':[{'id':90,'mainbillid':150,'settlerelation':'artransfer','entry':[{'billid':201}]}]},"
            + "'form':{'formId':'ar_finarbill','list':true,'selected':[201],'plugins':['kd.fi.ar.formplugin.FinArBillList']},"
            + "'steps':[{'click':'viewsettle'}]}")).getJSONObject("view");
        assertEquals("暂无结算记录。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    /** A later request's chosen row carries the status an operation gave its bill: revenue is confirmed only once audited. */
    @Test
    public void revenueConfirmationFollowsTheStatusAnEarlierOperationGave() throws Exception {
        // Bill 14 starts submitted. The first cfmrec is cancelled, the audit lets the second
        // succeed, and after unaudit the third is cancelled again. Operations are listed in run
        // order, so indexes 0, 2 and 4 are the three cfmrec attempts.
        JSONArray ops = run("{'s': [{'select': [14]}, {'operation': 'cfmrec'}, {'operation': 'audit'}, {'operation': 'cfmrec'},"
            + " {'operation': 'unaudit'}, {'operation': 'cfmrec'}]}", "3", "billstatus", "B").getJSONObject("view").getJSONArray("operations");
        assertTrue(ops.getJSONObject(0).getBooleanValue("cancelled"));
        assertTrue(ops.getJSONObject(2).getBooleanValue("success"));
        assertTrue(ops.getJSONObject(4).getBooleanValue("cancelled"));
    }

    /** The toolbar item 确认收入 (tblcfmrec) runs cfmrec: a submitted bill is refused; 发票调整 runs adjustbyinv, then the list refreshes. */
    @Test
    public void cfmrecAndAdjustByInvItemsRunTheirOperations() throws Exception {
        // The submitted bill's refusal is the first note. Operations hold adjustbyinv at index 1
        // and refresh at 2, because index 0 is taken by the cfmrec click.
        JSONObject result = run("{'s': [{'select': [14]}, {'click': 'tblcfmrec'}, {'click': 'tbladjustbyinv'}]}", "3", "billstatus", "B");
        assertEquals("单据状态为已审核才能确认收入。", firstNote(result));
        JSONArray ops = result.getJSONObject("view").getJSONArray("operations");
        assertEquals("adjustbyinv", ops.getJSONObject(1).getString("operation"));
        assertEquals("refresh", ops.getJSONObject(2).getString("operation"));
    }

    @Test
    public void unauditOfWrittenOffBillAsksFirst() throws Exception {
        // When bill 14 is marked written off, unaudit first asks a question with callBackId
        // unauditCallBack, and answering Yes saves it with status A. Without the flag, the second
        // run reaches status A with no answer step.
        JSONObject result = run("{'s': [{'select': [14]}, {'click': 'tblunaudit'}, {'answer': 'Yes'}]}", "3", "iswrittenoff", "true");
        JSONObject view = result.getJSONObject("view");
        assertEquals("unauditCallBack", view.getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        assertEquals("A", result.getJSONObject("saved").getJSONArray("ar_finarbill").getJSONObject(3).getString("billstatus"));
        assertEquals("A", run("{'s': [{'select': [14]}, {'click': 'tblunaudit'}]}").getJSONObject("saved")
            .getJSONArray("ar_finarbill").getJSONObject(3).getString("billstatus"));
    }

    @Test
    public void electronicInvoiceViewAsksTheInvoiceCloudAndNeedsALinkedInvoice() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // The invoice cloud domain is set to a loopback address, and only the built URL's shape is
        // asserted. Its auth_code is the hex of the seller TIN's String.hashCode, as the assertion
        // computes it.
        scenario.put("settings", HostScenario.parse("{'kingdee.invoicecloud.domain': 'http://127.0.0.1:0'}"));
        JSONObject data = scenario.getJSONObject("data");
        data.put("ar_invoice", HostScenario.parse("{'a': [{'id': 71, 'billno': 'KP-071', 'serialno': 'SN-71', 'sellertin': '91310000X'}]}").getJSONArray("a"));
        // A bill tracker row links invoice 71 to bill 14, so bill 14's view opens a URL carrying
        // serial SN-71. Bill 12 has no link and gets the not-found message.
        data.put("botp_billtracker", HostScenario.parse("{'a': [{'id': 1, 'sbillentity': 'ar_invoice', 'sbillid': 71,"
            + " 'tbillentity': 'ar_finarbill', 'tbillid': 14}]}").getJSONArray("a"));
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [14]}, {'click': 'tblvieweleinv'}, {'select': [12]}, {'click': 'tblvieweleinv'}]}").getJSONArray("s"));
        JSONObject view = HostScenario.run(scenario).getJSONObject("view");
        String url = view.getJSONArray("urls").getString(0);
        assertTrue(url.startsWith("http://127.0.0.1:"));
        assertTrue(url.endsWith("/portal-web-h5/web/saler-manage/invoices/show?invoices_uid=SN-71&auth_code=" + Integer.toHexString("91310000X".hashCode())));
        assertEquals("未查询到关联的开票单。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
    }

    @Test
    public void electronicInvoiceViewOnTheTaxCloudLeavesOutBillsWithoutAnInvoiceNumber() throws Exception {
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        // With the tax-cloud microservice setting on, bill 11's code 044 and number 12345678 match
        // VAT invoice 901. Bill 12 has no invoice number, so the opened form is filtered to id 901
        // alone.
        scenario.put("settings", HostScenario.parse("{'ar.invoice.microservice': 'true'}"));
        JSONObject data = scenario.getJSONObject("data");
        data.getJSONArray("ar_finarbill").getJSONObject(0).fluentPut("invoicecode", "044").put("invoiceno", "12345678");
        data.put("sim_vatinvoice", HostScenario.parse("{'a': [{'id': 901, 'invoicecode': '044', 'invoiceno': '12345678'},"
            + " {'id': 902, 'invoicecode': '', 'invoiceno': ''}]}").getJSONArray("a"));
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [11, 12]}, {'click': 'tblvieweleinv'}]}").getJSONArray("s"));
        JSONObject form = HostScenario.run(scenario).getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals("[(id in [901])]", form.getString("filters"));
    }

    @Test
    public void buckleNeedsTheAdjustRightAndAnAuditedBillThenModifiesTheBill() throws Exception {
        // Clicking buckle on audited bill 14 opens ap_totaladjust. Closing it with a resultMap
        // starts billmodify, whose option carries the map's values, such as the tax amount 1.30.
        JSONObject result = run("{'s': [{'select': [14]}, {'click': 'buckle'}, {'close': true, 'returnData': {'resultMap':"
            + " {'adjusttotalamt': 10.00, 'adjusttotaltaxamt': 1.30, 'adjusttype': 'buckle'}}}]}");
        JSONObject view = result.getJSONObject("view");
        assertEquals("ap_totaladjust", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONObject modify = view.getJSONArray("operations").getJSONObject(0);
        assertEquals("billmodify", modify.getString("operation"));
        assertEquals("1.30", modify.getJSONObject("option").getString("adjusttotaltaxamt"));
        // A submitted bill 14 is refused. After that, a user holding only the bill permission row
        // lacks the adjust right, so the click is refused with the no-permission message.
        assertEquals("只有审核态单据允许进行调整，请确认单据状态。", firstNote(run("{'s': [{'select': [14]}, {'click': 'buckle'}]}", "3", "billstatus", "B")));
        JSONObject scenario = HostScenario.file("finarbill-list.json");
        scenario.getJSONObject("data").put("perm_userpermission", HostScenario.parse("{'a': [{'id': 1, 'user': 7, 'org': 100,"
            + " 'entity': 'ar_finarbill', 'permitem': '47150e89000000ac'}]}").getJSONArray("a"));
        scenario.put("steps", HostScenario.parse("{'s': [{'select': [14]}, {'click': 'buckle'}]}").getJSONArray("s"));
        assertEquals("无“财务应收单”的“借贷项调整”权限，请联系管理员。", firstNote(HostScenario.run(scenario)));
    }
}
