/*
 * Exercises the push conversions from receivable bills into payment bills, original
 * invoice-request bills and invoices, by loading a scenario file, adjusting its "data" tables or
 * its "convert" rule in place, and running it. HostScenario.run returns one result object:
 * converted bills sit under "saved" keyed by entity, and a refused push gives "error" text. The
 * private helpers read those parts of a result, build arrays and bill-tracker links, and pick item
 * or entry rows by index. Several tests mutate one scenario and run it again, so each later run
 * sees every earlier change.
 */
package kd.fi.ar.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConversionTest {

    /**
     * Throws if the run was refused, since then the test expects bills under "saved".
     */
    private static JSONArray saved(JSONObject result, String entity) {
        return result.getJSONObject("saved").getJSONArray(entity);
    }

    @Test
    public void payBillTakesThePayeeNameUnlessTheRuleGaveOne() throws Exception {
        // Three saved bills are checked: the payee name is taken as-is, then from the customer,
        // then from what the rule gave.
        JSONObject result = HostScenario.run(HostScenario.file("convert-finar-paybill.json"));
        JSONArray bills = saved(result, "cas_paybill");
        assertEquals("星河贸易", bills.getJSONObject(0).getString("payeename"));
        assertEquals("北辰电子", bills.getJSONObject(1).getString("payeename"));
        // get is compared with 6L, so the id must be stored as a Long and not as an Integer.
        assertEquals(6L, bills.getJSONObject(1).get("payee")); // the payee id field takes the customer's id
        assertEquals("北辰电子（代收）", bills.getJSONObject(2).getString("payeename"));
        // One tracker link for each of the three payment bills shows that the push records its
        // source links.
        assertEquals(3, saved(result, "botp_billtracker").size());
    }

    private static JSONArray array(String json) {
        // Lets JSON be written with single quotes inside Java strings; any apostrophe in a value
        // would be turned into a quote too.
        return JSON.parseArray(json.replace('\'', '"'));
    }

    private static JSONObject item(JSONObject bill, int index) {
        return bill.getJSONArray("sim_original_bill_item").getJSONObject(index);
    }

    @Test
    public void originalBillSplitsDiscountAndGiftRowsAndTakesBuyerAndSeller() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill.json");
        // a rule field through masterid reads the master, also of a material that is its own master
        scenario.getJSONObject("data").getJSONArray("bd_material").getJSONObject(0).put("modelnum", "Q235");
        // The rule maps the row's specification through the material's masterid, so the model
        // number set just above has to be read from the master record.
        scenario.getJSONObject("convert").getJSONObject("entries").getJSONObject("sim_original_bill_item").getJSONObject("fields")
                .put("specification", "e_material.masterid.modelnum");
        JSONArray bills = saved(HostScenario.run(scenario), "sim_original_bill");
        JSONObject first = bills.getJSONObject(0);
        // Three items from the first bill: a discount row adds a negative item after its goods
        // row, and item 2 is that negative row.
        assertEquals(3, first.getJSONArray("sim_original_bill_item").size());
        assertEquals("Q235", item(first, 0).getString("specification"));
        assertEquals(new BigDecimal("-10.00"), item(first, 2).getBigDecimal("amount"));
        // -0.60 is -10.00 times 0.06, the rate asserted on the goods row that the discount row
        // follows.
        assertEquals(new BigDecimal("-0.60"), item(first, 2).getBigDecimal("tax"));
        assertEquals("1", item(first, 2).getString("rowtype"));
        assertEquals("0.06", item(first, 1).getString("taxrate"));
        assertEquals(new BigDecimal("290.00"), first.getBigDecimal("invoiceamount"));
        assertEquals(new BigDecimal("321.40"), first.getBigDecimal("totalamount"));
        assertEquals("91440300MA5F000005", first.getString("buyertaxno"));
        assertEquals("招商银行深圳分行6228001", first.getString("buyerbank"));
        assertEquals("91310000MA1K000001", first.getString("salertaxno"));
        assertEquals("张三", first.getString("drawer"));
        JSONObject second = bills.getJSONObject(1);
        assertEquals("M-07", item(second, 0).getString("spbm"));
        assertNull(item(second, 0).get("expenseitem"));
        assertEquals(new BigDecimal("-56.50"), item(second, 2).getBigDecimal("taxamount"));
        assertEquals(new BigDecimal("100.00"), second.getBigDecimal("invoiceamount"));
        // The remark is measured in GBK bytes, where each Chinese character takes two bytes, so
        // its length is a byte count and not a character count.
        assertEquals(229, second.getString("invoiceremark").getBytes(java.nio.charset.Charset.forName("GBK")).length);
    }

    /** A row after a discount row keeps its remaining quantity 2.50 (the discount row's 0 does not make the field whole). */
    @Test
    public void originalBillRowAfterADiscountRowKeepsItsRemainingQuantity() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill.json");
        JSONArray rows = scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).getJSONArray("entry");
        // remove(0) and add move the first row to the end, so the row with a discount comes first
        // and the plain row becomes index 1.
        rows.add(rows.remove(0)); // the row with a discount first
        rows.getJSONObject(1).put("e_quantity", new BigDecimal("2.50"));
        JSONObject first = saved(HostScenario.run(scenario), "sim_original_bill").getJSONObject(0);
        // The discount row becomes items 0 and 1, so the plain row lands at item 2 and must keep
        // its own 2.50.
        assertEquals(new BigDecimal("2.50"), item(first, 2).getBigDecimal("remainvalidnum"));
    }

    /** A customer's type (a drop-down) given as the number 4 is held as "4": the buyer is an individual. */
    @Test
    public void originalBillBuyerOfAnIndividualCustomerTypeGivenAsNumber() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill.json");
        // An Integer is put where the data usually holds text, to check the type is compared as
        // "4" and gives buyer property "1".
        scenario.getJSONObject("data").getJSONArray("bd_customer").getJSONObject(0).put("type", 4);
        assertEquals("1", saved(HostScenario.run(scenario), "sim_original_bill").getJSONObject(0).getString("buyerproperty"));
    }

    /**
     * Null when the run succeeded, which the final-workflow test asserts once its blocking config
     * is gone.
     */
    private static String refusal(JSONObject scenario) {
        return HostScenario.run(scenario).getString("error");
    }

    /**
     * Creates the botp_billtracker table on first use and appends, so links keep the order they
     * were added in; one test removes by index and depends on it.
     */
    private static void link(JSONObject scenario, String source, long sourceId, String target, long targetId) {
        JSONObject link = new JSONObject().fluentPut("sbillentity", source).fluentPut("sbillid", sourceId)
            .fluentPut("tbillentity", target).fluentPut("tbillid", targetId);
        JSONObject data = scenario.getJSONObject("data");
        if (!data.containsKey("botp_billtracker")) {
            data.put("botp_billtracker", new JSONArray());
        }
        data.getJSONArray("botp_billtracker").add(link);
    }

    @Test
    public void originalBillPushIsRefusedOverTheLimitOrWhenAlreadyInvoiced() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill.json");
        // A limit of 1 refuses the push, because the message requires the bill count to be below
        // the configured value and the scenario pushes two bills.
        scenario.getJSONObject("data").put("invsm_param_configuration", array("[{'config_key':'ArBillPushLimit','config_value':'1'}]"));
        assertEquals("应收每次下推单据数量需小于“1”。", refusal(scenario));
        // Removing the limit lets the next run get past that check, so the refusal comes from the
        // invoice link added after it.
        scenario.getJSONObject("data").remove("invsm_param_configuration");
        link(scenario, "ar_finarbill", 202, "ar_invoice", 900);
        assertEquals("单据：AR-202，已通过开票单进行开票，请检查。", refusal(scenario));
        // A fresh scenario drops the AR-202 invoice link, so only the upstream-request link on
        // AR-201 can cause the refusal.
        scenario = HostScenario.file("convert-finar-originalbill.json");
        link(scenario, "sim_original_bill", 901, "ar_finarbill", 201);
        assertEquals("财务应收单据：AR-201，上游已存在开票申请，不允许重复下推。", refusal(scenario));
    }

    @Test
    public void finalWorkflowRefusesBillsWhoseBusBillIsInvoiced() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill.json");
        JSONObject data = scenario.getJSONObject("data");
        // PreOriginalWf set to '0' turns on the checks against estimated receivable bills; with an
        // empty config table at the end, the same data is accepted.
        data.put("invsm_param_configuration", array("[{'config_key':'PreOriginalWf','config_value':'0'}]"));
        // Bus bill 300 is upstream of AR-201 and already pushed to an original bill, so AR-201 is
        // refused.
        link(scenario, "ar_busbill", 300, "ar_finarbill", 201);
        link(scenario, "ar_busbill", 300, "sim_original_bill", 902);
        assertEquals("财务应收单据：AR-201，上游暂估应收单已开票，财务应收单不允许再下推开票。", refusal(scenario));
        // Removes the bus-bill-to-AR-201 link at index 0; the link to the original bill now sits
        // at index 0.
        scenario.getJSONObject("data").getJSONArray("botp_billtracker").remove(0);
        // AR-202 gets the same source type and number as bus bill 300, so the refusal now comes
        // from a same-source invoiced bus bill rather than a direct link.
        data.getJSONArray("ar_finarbill").getJSONObject(1).fluentPut("sourcebilltype", "im_saloutbill").fluentPut("sourcebillno", "XSCK-9");
        data.put("ar_busbill", array(("[{'id':300,'org':1,'sourcebilltype':'im_saloutbill','sourcebillno':'XSCK-9',"
            + "'entry':[{'id':3001}]}]")));
        // The remaining link now names bus bill row 3001, the only row of the replaced bus bill.
        data.getJSONArray("botp_billtracker").getJSONObject(0).put("sentryid", 3001);
        assertEquals("财务应收单据：AR-202，存在同源且已开票的暂估应收单，财务应收单不允许再下推开票。", refusal(scenario));
        data.put("invsm_param_configuration", new JSONArray());
        assertNull(refusal(scenario));
    }

    @Test
    public void originalBillNeedsTheOrgInTheInvoiceCloud() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill.json");
        // With no invoice-cloud org rows, the push is refused and names the bill's org.
        scenario.getJSONObject("data").getJSONArray("bdm_org").clear();
        assertEquals("“华东公司”没有被导入发票云，所选单据不能下推。", refusal(scenario));
        // Without the orgid mapping the new bill has no org, which gives the empty-org refusal
        // instead.
        scenario.getJSONObject("convert").getJSONObject("fields").remove("orgid");
        assertEquals("开票申请单组织为空，请检查字段映射", refusal(scenario));
    }

    @Test
    public void mergedOriginalBillRecomputesDiscountedRowsFromTheSourceRows() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill-merge.json");
        JSONArray bills = saved(HostScenario.run(scenario), "sim_original_bill");
        JSONObject first = bills.getJSONObject(0);
        assertEquals("1", first.getString("hsbz"));
        assertEquals("人民币", first.getString("currency"));
        // 106.00 with tax 6.00 is 100.00 at 6%, rebuilt from the source rows.
        assertEquals(new BigDecimal("106.00"), item(first, 1).getBigDecimal("taxamount"));
        assertEquals(new BigDecimal("6.00"), item(first, 1).getBigDecimal("tax"));
        // -10.60 is 10% of that row's 106.00.
        assertEquals(new BigDecimal("-10.60"), item(first, 2).getBigDecimal("taxamount"));
        JSONObject second = bills.getJSONObject(1);
        assertEquals(4, second.getJSONArray("sim_original_bill_item").size());
        assertEquals(new BigDecimal("-56.50"), item(second, 3).getBigDecimal("taxamount"));
        assertEquals(4, item(second, 3).getIntValue("seq")); // the gift's negative row numbered after the gift, as C1 does
        assertEquals(new BigDecimal("90.00"), second.getBigDecimal("invoiceamount"));
        // The merge file also refuses bills already linked to an invoice.
        link(scenario, "ar_finarbill", 211, "ar_invoice", 900);
        assertEquals("单据：AR-211，已通过开票单进行开票，请检查。", refusal(scenario));
    }

    @Test
    public void billsTheRuleMergesMakeOneOriginalBillWithTheRowsOfAll() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill-merge.json");
        JSONObject convert = scenario.getJSONObject("convert");
        // Grouping bills by org and currency merges both source bills into one original bill, with
        // the 3 and 4 items of the separate run giving 7.
        convert.put("groupBy", HostScenario.parse("{'bill': ['orgid', 'fromcurr']}"));
        // Maps the source bill number onto each item so item 3, the first item from the second
        // bill, can be traced to AR-212.
        convert.getJSONObject("entries").getJSONObject("sim_original_bill_item").getJSONObject("fields").put("e_sourcebillno", "billno");
        JSONArray bills = saved(HostScenario.run(scenario), "sim_original_bill");
        assertEquals(1, bills.size());
        JSONObject merged = bills.getJSONObject(0);
        assertEquals(7, merged.getJSONArray("sim_original_bill_item").size());
        assertEquals("AR-212", item(merged, 3).getString("e_sourcebillno"));
        assertEquals(new BigDecimal("-56.50"), item(merged, 6).getBigDecimal("taxamount"));
        assertEquals(new BigDecimal("380.00"), merged.getBigDecimal("invoiceamount"));
        // One-to-one entry grouping is refused because the push needs row-level links.
        convert.put("groupBy", HostScenario.parse("{'entry': 'OneToOne'}"));
        assertTrue(HostScenario.run(scenario).getString("error").startsWith("应收下推需要记录明细关系"));
    }

    /** Bills whose grouped rate is the same value (1.0 and 1.00) are merged, as the platform compares stored values. */
    @Test
    public void billsOfTheSameRateWrittenAtAnotherScaleAreMerged() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill-merge.json");
        // Stores the second bill's rate at scale 2 so grouping by exrate has to compare values,
        // not text.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).put("exchangerate", new BigDecimal("1.00"));
        JSONObject convert = scenario.getJSONObject("convert");
        convert.getJSONObject("fields").put("exrate", "exchangerate");
        convert.put("groupBy", HostScenario.parse("{'bill': ['orgid', 'exrate']}"));
        assertEquals(1, saved(HostScenario.run(scenario), "sim_original_bill").size());
    }

    @Test
    public void mergedForeignRowHalfInvoicedTakesItsShareOfTheLocalDiscount() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-originalbill-merge.json");
        JSONObject data = scenario.getJSONObject("data");
        // Adds a USD currency with 2-place amounts for the foreign-currency bill below.
        data.getJSONArray("bd_currency").add(HostScenario.parse("{'id': 2, 'number': 'USD', 'name': '美元', 'amtprecision': 2}"));
        JSONObject bill = data.getJSONArray("ar_finarbill").getJSONObject(0);
        bill.put("currency", HostScenario.parse("{'_entity': 'bd_currency', 'id': 2}"));
        bill.put("exchangerate", new BigDecimal("7.1"));
        // Quotation "0" is the direct quote, as opposed to "1", which the indirect table rate
        // gives in a later test.
        bill.put("quotation", "0");
        // 2 x 100.00 USD at 13% less 22.60 (160.46 local), half invoiced: 101.70 (722.07 local) left
        bill.put("entry", HostScenario.parse("{'a': [{'id': 2111, 'e_material': {'_entity': 'bd_material', 'id': 7}, 'e_unitprice': 100.00,"
            + " 'e_localprice': 710.00, 'e_taxrate': 13.00, 'e_uninvlocalamount': 639.00, 'e_recamount': 203.40, 'e_uninvoicedamt': 101.70,"
            + " 'e_uninvoicedlocalamt': 722.07, 'e_discountmode': 'TOTAL', 'e_discountamount': 22.60, 'e_discountlocalamt': 160.46,"
            + " 'e_uninvoicedqty': 1.00}]}").getJSONArray("a"));
        JSONObject convert = scenario.getJSONObject("convert");
        // Pushes only bill 211 so the first saved bill is the foreign one.
        convert.put("sourceIds", array("[211]"));
        convert.getJSONObject("fields").putAll(HostScenario.parse("{'exrate': 'exchangerate', 'quotation': 'quotation'}"));
        convert.getJSONObject("entries").getJSONObject("sim_original_bill_item").getJSONObject("fields")
            .putAll(HostScenario.parse("{'unitprice': 'e_localprice', 'amount': 'e_uninvlocalamount'}"));
        JSONObject first = saved(HostScenario.run(scenario), "sim_original_bill").getJSONObject(0);
        // 722.07 left plus the half-share of the local discount; the full 160.46 would give
        // 882.53.
        assertEquals(new BigDecimal("802.30"), item(first, 0).getBigDecimal("taxamount")); // 722.07 + 80.23, was 882.53
        assertEquals(new BigDecimal("-80.23"), item(first, 1).getBigDecimal("taxamount"));
    }

    private static JSONObject row(JSONObject bill, int index) {
        return bill.getJSONArray("entry").getJSONObject(index);
    }

    @Test
    public void invoiceFromFinArBillRecomputesPartRowsAndTakesTaxClassStaffAndParties() throws Exception {
        // Three parts are checked: part-invoiced rows recomputed, tax class and staff taken over,
        // and party names filled.
        JSONArray bills = saved(HostScenario.run(HostScenario.file("convert-finar-invoice.json")), "ar_invoice");
        JSONObject first = bills.getJSONObject(0);
        assertEquals(new BigDecimal("13.00"), row(first, 0).getBigDecimal("e_tax"));
        assertEquals(new BigDecimal("710.00"), row(first, 0).getBigDecimal("e_localamt"));
        assertEquals(61L, row(first, 0).getJSONObject("e_taxclass").getLongValue("id"));
        assertEquals("热轧钢板", row(first, 0).getString("e_itemname"));
        assertEquals(2, row(first, 1).getIntValue("seq"));
        // new BigDecimal("1000") has scale 0, so the base-unit quantity must come back unscaled to
        // pass.
        assertEquals(new BigDecimal("1000"), row(first, 0).getBigDecimal("e_baseunitqty"));
        assertEquals(new BigDecimal("166.00"), first.getBigDecimal("recamount"));
        assertEquals(41L, first.getLongValue("invoicetypef7"));
        assertEquals("华东实业有限公司", first.getString("sellername"));
        assertEquals("6228001", first.getString("buyeracct"));
        assertEquals("李四", first.getString("payer"));
        assertEquals("开票员小王", first.getString("drawer"));
        JSONObject second = bills.getJSONObject(1);
        assertEquals(new BigDecimal("10.60"), row(second, 0).getBigDecimal("e_discountamount"));
        // 95.40 is the row's 106.00 less the 10.60 discount.
        assertEquals(new BigDecimal("95.40"), second.getBigDecimal("recamount"));
        assertEquals("星河贸易（华南）", second.getString("buyername"));
    }

    @Test
    public void ruleMappingTheSourceRowIdAsEntryIdLinksTheRowSoAPartRowIsRecomputed() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-invoice.json");
        // Maps the source row id onto the entry's source-entry field; the part row must still be
        // matched and recomputed to 13.00 tax.
        scenario.getJSONObject("convert").getJSONObject("entries").getJSONObject("entry").getJSONObject("fields").put("e_sourcebillentryid", "entry.id");
        JSONObject first = saved(HostScenario.run(scenario), "ar_invoice").getJSONObject(0);
        assertEquals(new BigDecimal("13.00"), row(first, 0).getBigDecimal("e_tax"));
    }

    /** A partly invoiced row is recomputed for what is left, its discount amount with it (as InvoiceEdit.resetEntryProp). */
    @Test
    public void aPartRowTakesTheDiscountOfWhatIsLeft() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-invoice.json");
        // A 10% discount: 22.60 off 226.00 gives 203.40, and 101.70 of it is still uninvoiced.
        scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).getJSONArray("entry").getJSONObject(0)
            .fluentPut("e_discountmode", "PERCENT").fluentPut("e_discountrate", 10)
            .fluentPut("e_discountamount", new BigDecimal("22.60")).fluentPut("e_recamount", new BigDecimal("203.40")).put("e_uninvoicedamt", new BigDecimal("101.70"));
        scenario.getJSONObject("convert").getJSONObject("entries").getJSONObject("entry").getJSONObject("fields").put("e_discountamount", "e_discountamount");
        // 101.70 left is 90% of 113.00, so the discount for what is left is 11.30, half of 22.60.
        assertEquals(new BigDecimal("11.30"), row(saved(HostScenario.run(scenario), "ar_invoice").getJSONObject(0), 0).getBigDecimal("e_discountamount"));
    }

    @Test
    public void invoicePushIsRefusedForBillsAlreadyRequestedAndNegativeBillsAreRed() throws Exception {
        JSONObject scenario = HostScenario.file("convert-finar-invoice.json");
        // The bill total, row amount and uninvoiced amount are all made -106.00 so the second
        // invoice is negative.
        JSONObject bill = scenario.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).fluentPut("recamount", new BigDecimal("-106.00"));
        BigDecimal amount = new BigDecimal("-106.00");
        bill.getJSONArray("entry").getJSONObject(0).fluentPut("e_quantity", -4).fluentPut("e_uninvoicedqty", new BigDecimal("-4.00"))
            .fluentPut("e_recamount", amount).fluentPut("e_uninvoicedamt", amount);
        // A negative source bill gives a red invoice that keeps the negative amount.
        JSONObject red = saved(HostScenario.run(scenario), "ar_invoice").getJSONObject(1);
        assertEquals(Boolean.TRUE, red.getBoolean("redinvoice"));
        assertEquals(amount, red.getBigDecimal("recamount"));
        // A link to an original bill means an invoice request exists, and the push is refused.
        link(scenario, "ar_finarbill", 301, "sim_original_bill", 950);
        assertEquals("单据：AR-301，已通过开票申请进行开票，请检查。", refusal(scenario));
    }

    @Test
    public void invoiceFromBusBillTakesRateFromInitAndComputesLocalAmountsAndDiscounts() throws Exception {
        JSONArray bills = saved(HostScenario.run(HostScenario.file("convert-busbill-invoice.json")), "ar_invoice");
        JSONObject first = bills.getJSONObject(0);
        assertEquals(new BigDecimal("7.1"), first.getBigDecimal("exchangerate"));
        assertEquals(1L, first.getJSONObject("basecurrency").getLongValue("id"));
        assertEquals(1L, first.getJSONObject("salesorg").getLongValue("id"));
        // 1604.60 is 226.00 × 7.1, the rate taken from the initial data.
        assertEquals(new BigDecimal("1604.60"), row(first, 0).getBigDecimal("e_reclocalamt"));
        assertEquals(new BigDecimal("6.00"), row(first, 1).getBigDecimal("e_discountamount"));
        // The bill's local total sums its rows' local amounts.
        assertEquals(new BigDecimal("3968.90"), first.getBigDecimal("reclocalamt"));
        JSONObject second = bills.getJSONObject(1);
        assertEquals("GE", second.getString("invoicetype"));
        // 357.14 is 50.00 / 0.14 rounded to two places, so this bill converts at an indirect
        // quote.
        assertEquals(new BigDecimal("357.14"), row(second, 0).getBigDecimal("e_localamt"));
        assertEquals(new BigDecimal("5.30"), row(second, 0).getBigDecimal("e_discountamount"));
        assertEquals("运费", row(second, 0).getString("e_itemname"));
        // a rule that maps no rate: the foreign-currency invoice takes the table's, not the new bill's default 1
        JSONObject scenario = HostScenario.file("convert-busbill-invoice.json");
        // Without an exchange-rate mapping the rate comes from the table, so the foreign bill is
        // converted at 7.1 direct and not at the default 1.
        scenario.getJSONObject("convert").getJSONObject("fields").remove("exchangerate");
        second = saved(HostScenario.run(scenario), "ar_invoice").getJSONObject(1);
        assertEquals("0", second.getString("quotation"));
        // 355.00 is 50.00 × 7.1 at the table's direct rate.
        assertEquals(new BigDecimal("355.00"), row(second, 0).getBigDecimal("e_localamt"));
    }

    @Test
    public void invoiceFromBusBillAtAnIndirectlyQuotedTableRateDivides() throws Exception {
        JSONObject scenario = HostScenario.file("convert-busbill-invoice.json");
        // An indirect table rate makes the conversion divide: 226.00 / 0.1408 rounds to 1605.11,
        // not the 1604.60 of multiplying by 7.1.
        scenario.getJSONObject("data").getJSONArray("bd_exrate_tree").getJSONObject(0).fluentPut("quotetype", true).put("excval", new BigDecimal("0.1408"));
        JSONObject first = saved(HostScenario.run(scenario), "ar_invoice").getJSONObject(0);
        assertEquals("1", first.getString("quotation"));
        assertEquals(new BigDecimal("1605.11"), row(first, 0).getBigDecimal("e_reclocalamt"));
    }

    /** A TOTAL discount computed by the conversion gives its local amount too: 6.00 at 7.1, 5.30 / 0.14 (indirect). */
    @Test
    public void invoiceFromBusBillTakesTheLocalAmountOfItsTotalDiscount() throws Exception {
        JSONArray bills = saved(HostScenario.run(HostScenario.file("convert-busbill-invoice.json")), "ar_invoice");
        // 6.00 × 7.1 = 42.60.
        assertEquals(new BigDecimal("42.60"), row(bills.getJSONObject(0), 1).getBigDecimal("e_discountlocalamt"));
        // 5.30 / 0.14 = 37.857…, rounded to 37.86.
        assertEquals(new BigDecimal("37.86"), row(bills.getJSONObject(1), 0).getBigDecimal("e_discountlocalamt"));
    }

    @Test
    public void busBillInvoiceIsRefusedForBillsAlreadyRequested() throws Exception {
        JSONObject scenario = HostScenario.file("convert-busbill-invoice.json");
        // The bus-bill push is refused in the same way once the bill is linked to an original
        // bill.
        link(scenario, "ar_busbill", 402, "sim_original_bill", 951);
        assertEquals("单据：ZG-402，已通过开票申请进行开票，请检查。", refusal(scenario));
    }

    @Test
    public void busBillInvoiceWithoutOrgIsLeftAsConverted() throws Exception {
        JSONObject scenario = HostScenario.file("convert-busbill-invoice.json");
        // Every bus bill loses its org, so the invoices are saved without org or sales org instead
        // of being refused.
        for (Object bill : scenario.getJSONObject("data").getJSONArray("ar_busbill")) {
            ((JSONObject) bill).remove("org");
        }
        JSONObject first = saved(HostScenario.run(scenario), "ar_invoice").getJSONObject(0);
        assertNull(first.get("org"));
        assertNull(first.get("salesorg"));
    }
}
