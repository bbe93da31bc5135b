/*
 * Adjusts receivable invoices produced by a push conversion from a source bill. Before rows are
 * converted, beforeBuildRowCondition rejects the whole selection when ArApHelper.isHasSameTarBill
 * flags any selected source key as true, and the error lists the bill numbers of those keys. After
 * conversion, afterConvert works on each ar_invoice target in order. It first fills tax classes,
 * then for each invoice sets default invoice type, date, party names, staff and entry quantities,
 * and finally recalculates partly invoiced entries before summing entry amounts into the header.
 * The header totals depend on that order, because setHeadAmt reads entry amounts that setEntryAmt
 * may rewrite.
 */
package kd.fi.ar.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.invoice.TaxClassMatcher;
import kd.fi.ar.formplugin.formservice.InvoiceBizService;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.invoice.FillIssueInfoHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 下推开票单的转换类
 * 
 */
public class ArFinPushInvoiceConverter extends AbstractConvertPlugIn {

    /**
     * Builds a map from primary key to bill number out of the selected rows, so that keys flagged
     * true can be reported by bill number; any flagged key aborts the push with a KDBizException.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);

        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        HashMap<Long, String> idAndBillNoMap = new HashMap<>(selectedRows.size());
        List<Long> pks = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // The cast requires every selected primary key to be a Long; a duplicated key keeps
            // only its last bill number in the map.
            Long pk = (Long)row.getPrimaryKeyValue();
            pks.add(pk);
            idAndBillNoMap.put(pk, row.getBillNo());
        }

        String srcBillextendName = this.getSrcMainType().getExtendName();
        // One call covers all selected keys, checked against the source bill's extension name and
        // the sim_original_bill entity.
        Map<Long, Boolean> existTargetBillMap = ArApHelper.isHasSameTarBill(srcBillextendName,
            pks.toArray(new Long[0]), "sim_original_bill");
        StringBuilder errMsg = new StringBuilder();
        for (Map.Entry<Long, Boolean> nextEntry : existTargetBillMap.entrySet()) {
            if (Boolean.TRUE.equals(nextEntry.getValue())) {
                // The separator is added only before the second and later numbers, so flagged
                // bills AR-1 and AR-2 give AR-1、AR-2, in the map's iteration order.
                if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                    errMsg.append('、');// 增加分隔符
                }
                errMsg.append(idAndBillNoMap.get(nextEntry.getKey()));
            }
        }
        // Throwing here stops the conversion before any target is built; with no flagged key the
        // builder stays empty and the method returns normally.
        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString(
                "单据：%s，已通过开票申请进行开票，请检查。",
                "InvoiceConvertPlugin_2", "fi-ar-formplugin", new Object[] {errMsg.toString()}));
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        super.afterConvert(e);
        // Only target entities of ar_invoice are processed; the staff configuration cache below is
        // shared by all of them.
        ExtendedDataEntity[] targetDataEntity = e.getTargetExtDataEntitySet().FindByEntityKey("ar_invoice");
        InvoiceBizService service = new InvoiceBizService();
        Map<Long, DynamicObject> orgIdAndConfigMap = new HashMap<>(8);
        // Tax classes are filled before the per-invoice loop, so item names from a tax class
        // mapping take precedence over the material or expense item names that setItemName writes
        // later; both fill e_itemname only when it is empty.
        setTaxClass(targetDataEntity);
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        for (ExtendedDataEntity invoiceEntity : targetDataEntity) {
            DynamicObject invoice = invoiceEntity.getDataEntity();
            // 增加对发票类型基础资料的处理
            DynamicObject invoicetypef7 = invoice.getDynamicObject("invoicetypef7");
            String invoicetype = invoice.getString("invoicetype");

            if (invoicetypef7 == null) {
                // An invoice without the invoice type reference gets a primary key looked up by
                // the enum's type number; a number missing from the map falls back to 0, and
                // computeIfAbsent stores that 0 in the map.
                Long pk = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(invoicetype), v -> 0L);
                invoice.set("invoicetypef7", pk);
            } else {
                // 根据发票类型基础资料的值，填入发票类型的枚举值
                String number = invoicetypef7.getString("number");
                // When the reference is set, the enum value is derived from its number, and a
                // number that InvoiceType does not map is written as the value itself.
                String value = InvoiceType.getValue(number);
                if (value == null) {
                    value = number;
                }
                invoice.set("invoicetype", value);
            }
            // 业务日期为空时取当前日期
            Date date = invoice.getDate("bizdate");
            if (ObjectUtils.isEmpty(date)) {
                invoice.set("bizdate", new Date());
            }
            // 销方名称优先取组织的法人注册名称，否则取组织名称
            DynamicObject org = invoice.getDynamicObject("org");
            // The seller name is the organization's ffirmname when it is not empty, and otherwise
            // the organization's localized name.
            String firmName = org.getString("ffirmname");
            if (StringUtils.isEmpty(firmName)) {
                invoice.set("sellername", org.getLocaleString("name"));
            } else {
                invoice.set("sellername", firmName);
            }
            DynamicObject asstact = invoice.getDynamicObject("asstact");
            String buyerName = invoice.getString("buyername");
            // The buyer name is filled from the customer's name only when it is empty, so a name
            // set by the conversion rule is kept.
            if (EmptyUtils.isEmpty(buyerName) && asstact != null) {
                invoice.set("buyername", asstact.getString("name"));
            }

            FillIssueInfoHelper.fillInfo(invoice);

            // Staff configuration is fetched once per organization id and cached for the rest of
            // this conversion; an organization whose lookup returns empty is looked up again for
            // each of its invoices, because the empty cached value fails the check below.
            if (EmptyUtils.isNotEmpty(org)) {
                Long orgId = org.getLong("id");
                DynamicObject config = orgIdAndConfigMap.get(orgId);
                if (EmptyUtils.isEmpty(config)) {
                    config = service.getStaffCfg(org);
                    orgIdAndConfigMap.put(orgId, config);
                }
                // Payer, checker and drawer are each filled only when empty, so values already set
                // by the conversion are never replaced.
                if (EmptyUtils.isNotEmpty(config)) {
                    if (ObjectUtils.isEmpty(invoice.get("payer")))
                        invoice.set("payer", config.get("payer"));
                    if (ObjectUtils.isEmpty(invoice.get("checker"))) {
                        invoice.set("checker", config.get("checker"));
                    }
                    if (ObjectUtils.isEmpty(invoice.get("drawer"))) {
                        invoice.set("drawer", config.get("drawer"));
                    }
                }
            }

            // If neither the conversion nor the organization configuration supplied a drawer, the
            // current user's name is used.
            String drawer = invoice.getString("drawer");
            if (ObjectUtils.isEmpty(drawer)) {
                invoice.set("drawer", RequestContext.get().getUserName());
            }
            // 填充分录的项目名称
            setItemName(invoice);
            // 设置未核销金额和未核销数量，默认同价税合计和数量
            DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
            // The unverified write-off amount and quantity start equal to the entry's price-tax
            // total and quantity; for rows that setEntryAmt recalculates later, resetEntryProp
            // sets the amount again.
            for (DynamicObject entry : entrys) {
                entry.set("e_unverifiedwriteoffamt",
                    entry.getBigDecimal("e_recamount"));
                entry.set("e_unverifiedwriteoffqty",
                    entry.getBigDecimal("e_quantity"));

                BigDecimal quantity = entry.getBigDecimal("e_quantity");
                if (quantity == null) {
                    quantity = BigDecimal.ZERO;
                }
                // The conversion rate is the entry's unit coefficient unless that is null or zero.
                // With a material, the measure unit defaults to the material's base unit, and a
                // missing rate is looked up from material, measure unit and base unit, falling
                // back to 1 when none is found. Without a material the rate is simply 1, so a
                // coefficient of 0 on such an entry gives 1.
                BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                DynamicObject material = entry.getDynamicObject("e_material");
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = null;
                if (!ObjectUtils.isEmpty(material)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                        covertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"),
                            measureUnit.getLong("id"), baseUnit.getLong("id"));
                        covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
                    }
                } else {
                    if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                        covertRate = BigDecimal.ONE;
                    }
                }
                // Coefficient and base unit quantity are written only when EmptyUtils reports them
                // empty; baseUnit stays null for entries without a material, and a null quantity
                // is passed as zero.
                if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unitcoefficient"))) {
                    entry.set("e_unitcoefficient", covertRate);
                }
                if (EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))) {
                    entry.set("e_baseunitqty",
                        UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
                }
            }
            // The red-invoice flag is true when the header price-tax total is negative, so -100
            // gives true and 0 gives false; it reads the header value as converted, before
            // setHeadAmt recomputes it from the entries.
            invoice.set("redinvoice",
                BigDecimal.ZERO.compareTo(invoice.getBigDecimal("recamount")) > 0);
        }
        // Entry recalculation must run before the header totals so the header sums use the
        // rewritten entry amounts.
        setEntryAmt(targetDataEntity);
        setHeadAmt(targetDataEntity);
    }

    /*
     * 开票数量或开票金额小于源单分录时，重算分录单价及金额
     */
    private void setEntryAmt(ExtendedDataEntity[] targetDataEntity) {
        // 源单分录id
        Set<Long> sourceBillEntryIds = new HashSet<>(16);
        // 源单分录 - 源单分录数量、源单分录总金额
        Map<Long, Tuple<BigDecimal, BigDecimal>> sourceBillEntryQtyOrAmt = new HashMap<>(16);

        // 收集源单分录id
        for (ExtendedDataEntity invoiceEntity : targetDataEntity) {
            DynamicObject invoice = invoiceEntity.getDataEntity();

            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long sourceBillEntryId = row.getLong("e_sourcebillentryid");
                // Source entry ids are collected from all invoices so that their quantities and
                // totals come from one query; rows with a null or zero source entry id are left
                // out.
                if (sourceBillEntryId != null && sourceBillEntryId != 0) {
                    sourceBillEntryIds.add(sourceBillEntryId);
                }
            }
        }

        // 查询源单分录的数量和价税合计
        DynamicObjectCollection sourceArBills = QueryServiceHelper.query("ar_finarbill",
            "entry.id,entry.e_quantity,entry.e_recamount",
            new QFilter[] {new QFilter("entry.id", "in", sourceBillEntryIds)});
        // Each source entry id maps to a tuple whose item1 is the source quantity and whose item2
        // is the source price-tax total.
        for (DynamicObject sourceBill : sourceArBills) {
            Long sourceEntryId = sourceBill.getLong("entry.id");
            Tuple<BigDecimal, BigDecimal> tuple =
                Tuple.create(sourceBill.getBigDecimal("entry.e_quantity"), sourceBill.getBigDecimal("entry.e_recamount"));
            sourceBillEntryQtyOrAmt.put(sourceEntryId, tuple);
        }

        // An entry is recalculated only when it invoices less than its source entry, compared by
        // absolute value so that negative entries compare by size; rows whose source entry was not
        // found are skipped.
        for (ExtendedDataEntity invoiceEntity : targetDataEntity) {
            DynamicObject invoice = invoiceEntity.getDataEntity();
            boolean includeTax = invoice.getBoolean("isincludetax");

            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");

            // 开票方式：是否按金额开票
            boolean isAmount = invoice.getBoolean("isamount");
            for (DynamicObject row : entry) {
                BigDecimal invQty = row.getBigDecimal("e_quantity");
                BigDecimal invAmt = row.getBigDecimal("e_recamount");

                Long sourceBillEntryId = row.getLong("e_sourcebillentryid");
                Tuple<BigDecimal, BigDecimal> tuple = sourceBillEntryQtyOrAmt.get(sourceBillEntryId);
                if (tuple == null) {
                    continue;
                }
                // 判断开票方式是否为按照金额
                if (isAmount) {
                    // 比较当前分录金额和源单金额的大小
                    BigDecimal srcAmt = tuple.item2;
                    // In amount mode only totals count: a source total of 1000 and an invoice
                    // amount of -400 give 400 < 1000, so the row is recalculated.
                    if (invAmt.abs().compareTo(srcAmt.abs()) < 0) {
                        // 需要进行单价的反算
                        calculatorEntryAmt(includeTax, invoice, row);
                    }
                } else {
                    // 按照数量，判断开票数量是否小于当前源单的数量
                    BigDecimal srcQty = tuple.item1;
                    // In quantity mode only quantities count: 4 invoiced out of 10 triggers
                    // recalculation, while 10 out of 10 does not.
                    if (invQty.abs().compareTo(srcQty.abs()) < 0) {
                        // 需要进行单价的反算
                        calculatorEntryAmt(includeTax, invoice, row);
                    }
                }
            }
        }
    }

    /*
     * 按含税或不含税方式重算分录单价、税额、金额及本位币金额
     */
    private void calculatorEntryAmt(boolean includeTax, DynamicObject invoice, DynamicObject row) {

        // 币别精度
        DynamicObject currency = invoice.getDynamicObject("currency");
        // Recalculates one entry from its own quantity, prices, tax rate and discount with the
        // arapcommon price calculators, then converts the results to local currency. Both the
        // currency precision and the local precision default to 2 when the currency is missing.
        int precision = ObjectUtils.isEmpty(currency) ? 2 : currency.getInt("amtprecision");
        // 汇率
        BigDecimal rate = invoice.getBigDecimal("exchangerate");
        // 报价类型
        String quotation = invoice.getString("quotation");
        // With no quotation type or a zero exchange rate, the quotation type is set to 0 before it
        // is passed to PriceLocalCalculator.
        if (quotation == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // 本位币精度
        DynamicObject basecurrency = invoice.getDynamicObject("basecurrency");
        int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");

        // 数量
        BigDecimal qty = row.getBigDecimal("e_quantity");
        // 税率
        BigDecimal taxRate = row.getBigDecimal("e_taxrate");
        // 优惠方式
        String discountMode = row.getString("e_discountmode");
        // 优惠率
        BigDecimal discountRate = row.getBigDecimal("e_discountrate");
        // 含税单价
        BigDecimal taxUnitPrice = row.getBigDecimal("e_taxunitprice");
        // 单价
        BigDecimal unitPrice = row.getBigDecimal("e_unitprice");

        IPriceCalculate priceCalculator;
        // Tax-inclusive invoices are driven by the entry's price-tax total through
        // PriceTaxTotalCalculator, and tax-exclusive ones by the unit price through
        // UnitPriceCalculator.
        if (includeTax) {
            // 优惠方式 合计，优惠率 -> 优惠金额
            if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                // For TOTAL discount mode with a nonzero rate, the discount amount is rate times
                // quantity rounded half up to the currency precision, so 1.5 times 3 gives 4.50 at
                // precision 2.
                row.set("e_discountamount",
                    discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
            }
            BigDecimal discountAmt = row.getBigDecimal("e_discountamount");

            // 原币价税合计
            BigDecimal pricetaxtotal = row.getBigDecimal("e_recamount");
            priceCalculator = new PriceTaxTotalCalculator(true, unitPrice, taxUnitPrice, qty, pricetaxtotal, taxRate,
                discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else {
            if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                // In the tax-exclusive case the same product is also scaled by one plus the
                // percentage tax rate: rate 2, quantity 5 and tax rate 13 give 2 × 5 × 1.13 =
                // 11.30.
                row.set("e_discountamount",
                    discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))))
                        .setScale(precision, RoundingMode.HALF_UP));
            }
            BigDecimal discountAmt = row.getBigDecimal("e_discountamount");
            priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision,
                BigDecimal.ZERO, discountAmt);
        }
        // The local calculator wraps whichever price calculator was chosen and adds the exchange
        // rate, local precision and quotation type; calculate must run before resetEntryProp reads
        // its results.
        PriceLocalCalculator localCalculator =
            new PriceLocalCalculator(priceCalculator, rate, localprecision, quotation);
        // 计算单价、金额及本位币金额
        localCalculator.calculate();

        resetEntryProp(row, localCalculator);

    }

    /*
     * 重置单据分录行信息
     */
    private void resetEntryProp(DynamicObject row, PriceLocalCalculator localCalculator) {
        // Copies each calculated price, tax, discount and amount back to the row, in original and
        // in local currency. The unverified write-off amount is set to the new price-tax total, so
        // it stays equal to e_recamount as afterConvert set it.
        row.set("e_unitprice", localCalculator.getUnitprice());
        row.set("e_taxunitprice", localCalculator.getTaxunitprice());
        row.set("e_actunitprice", localCalculator.getActunitprice());
        row.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
        row.set("e_tax", localCalculator.getTax());
        row.set("e_discountamount", localCalculator.getDiscountamount());
        row.set("e_amount", localCalculator.getAmount());
        row.set("e_localamt", localCalculator.getAmountlocal());
        row.set("e_recamount", localCalculator.getPricetaxtotal());
        row.set("e_reclocalamt", localCalculator.getPricetaxtotallocal());
        row.set("e_unverifiedwriteoffamt", localCalculator.getPricetaxtotal());
        row.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
    }

    /**
     * 设置单据的表头金额
     */
    private void setHeadAmt(ExtendedDataEntity[] targetDataEntity) {
        // 设置单据的表头金额
        for (ExtendedDataEntity invoiceEntity : targetDataEntity) {
            // Header amount, local amount, tax, price-tax total and local price-tax total are each
            // the plain sum of the matching entry fields, so entry totals of 113 and 56.50 give a
            // header total of 169.50; an invoice with no entries gets zeros.
            DynamicObject invoice = invoiceEntity.getDataEntity();

            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal recamount = BigDecimal.ZERO;
            BigDecimal reclocalamt = BigDecimal.ZERO;
            BigDecimal localamt = BigDecimal.ZERO;
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // 合计金额
                amount = amount.add(row.getBigDecimal("e_amount"));
                // 本位币合计金额
                localamt = localamt.add(row.getBigDecimal("e_localamt"));
                // 税额
                tax = tax.add(row.getBigDecimal("e_tax"));
                // 价税合计
                recamount = recamount.add(row.getBigDecimal("e_recamount"));
                // 本位币价税合计
                reclocalamt = reclocalamt.add(row.getBigDecimal("e_reclocalamt"));
            }
            invoice.set("amount", amount);
            invoice.set("localamt", localamt);
            invoice.set("tax", tax);
            invoice.set("recamount", recamount);
            invoice.set("reclocalamt", reclocalamt);
        }
    }

    private void setItemName(DynamicObject invoice) {
        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
        // Empty item names come from the material for SAL business type and from the expense item
        // otherwise; rows that already have a name are kept, including rows named from a tax class
        // mapping.
        boolean isSal = "SAL".equals(invoice.getString("biztype"));
        for (DynamicObject row : entry) {
            if (EmptyUtils.isEmpty(row.getString("e_itemname"))) {
                DynamicObject item = isSal ? row.getDynamicObject("e_material")
                    : row.getDynamicObject("e_expenseitem");
                if (item != null) {
                    row.set("e_itemname", item.getString("name"));
                }
            }
        }
    }

    /**
     * 填充单据的税收分类
     */
    private void setTaxClass(ExtendedDataEntity[] targetDataEntity) {

        // Invoices are split by business type, SAL ones by material and all others by expense
        // item, and their entries are grouped by customer id so that the tax class matcher can be
        // asked per customer. Entries from several invoices of the same customer share one list.
        List<DynamicObject> materialInvoices = new ArrayList<>(8);
        List<DynamicObject> expenseInvoices = new ArrayList<>(8);
        // 将同一个客户的物料分录或费用分录放到一个map中
        Map<Long, List<DynamicObject>> asstactAndMaterialEntryMap = new HashMap<>(8);
        Map<Long, List<DynamicObject>> asstactAndExpenseEntryMap = new HashMap<>(8);

        for (ExtendedDataEntity data : targetDataEntity) {
            DynamicObject invoice = data.getDataEntity();
            Long asstactId = invoice.getLong("asstact.id");
            List<DynamicObject> entries;
            if ("SAL".equals(invoice.getString("biztype"))) {
                materialInvoices.add(invoice);
                entries = asstactAndMaterialEntryMap.get(asstactId);
                if (entries != null) {
                    entries.addAll(invoice.getDynamicObjectCollection("entry"));
                } else {
                    List<DynamicObject> tempList = new ArrayList<>(10);
                    tempList.addAll(invoice.getDynamicObjectCollection("entry"));
                    asstactAndMaterialEntryMap.put(asstactId, tempList);
                }
            } else {
                expenseInvoices.add(invoice);
                entries = asstactAndExpenseEntryMap.get(asstactId);
                if (entries != null) {
                    entries.addAll(invoice.getDynamicObjectCollection("entry"));
                } else {
                    List<DynamicObject> tempList = new ArrayList<>(10);
                    tempList.addAll(invoice.getDynamicObjectCollection("entry"));
                    asstactAndExpenseEntryMap.put(asstactId, tempList);
                }
            }
        }

        List<DynamicObject> materialEntryItem = getEntryItemMap(materialInvoices, "e_material");
        List<DynamicObject> expenseEntryItem = getEntryItemMap(expenseInvoices, "e_expenseitem");
        // A matcher is built only when some entry still lacks a tax class, so invoices whose
        // entries all have one cause no lookup.
        if (!materialEntryItem.isEmpty()) {
            setTaxField(asstactAndMaterialEntryMap, materialEntryItem, "e_material");
        }
        if (!expenseEntryItem.isEmpty()) {
            setTaxField(asstactAndExpenseEntryMap, expenseEntryItem, "e_expenseitem");
        }
    }

    /**
     * 设置税收分类字段
     *
     * @param entryMap 客户与其所有分录
     * @param entryItems 物料或费用项目
     * @param entryItemType 分录物料/费用型字段
     */
    private void setTaxField(Map<Long, List<DynamicObject>> entryMap, List<DynamicObject> entryItems,
        String entryItemType) {
        // One matcher is built over all collected items of this kind and is then queried per
        // customer and item. Only entries that have an item and no tax class are touched, the same
        // entries whose items getEntryItemMap collected.
        TaxClassMatcher taxClassMatcher = new TaxClassMatcher(null, entryItems);

        for (Map.Entry<Long, List<DynamicObject>> mapEntry : entryMap.entrySet()) {
            Long asstactId = mapEntry.getKey();
            List<DynamicObject> entries = mapEntry.getValue();
            for (DynamicObject entry : entries) {
                DynamicObject entryItem = entry.getDynamicObject(entryItemType);
                if (entryItem != null && entry.getDynamicObject("e_taxclass") == null) {
                    DynamicObject taxClassMappingInfo = taxClassMatcher.getTaxClassMappingInfo(asstactId, entryItem);
                    // When a mapping is found, the tax class is always set, while specification
                    // type, item name and tax rate are filled only when empty.
                    if (taxClassMappingInfo != null) {
                        DynamicObject taxsupertypenum =
                            taxClassMappingInfo.getDynamicObject("taxsupertypenum");
                        entry.set("e_taxclass", taxsupertypenum);
                        if (EmptyUtils.isEmpty(entry.getString("e_invspectype"))) {
                            entry.set("e_invspectype", taxClassMappingInfo.getString("spectype"));
                        }
                        if (EmptyUtils.isEmpty(entry.getString("e_itemname"))) {
                            entry.set("e_itemname", taxClassMappingInfo.getString("invname"));
                        }
                        if (EmptyUtils.isEmpty(entry.getDynamicObject("taxrateid"))) { // 进行税率的填充
                            entry.set("taxrateid",
                                taxClassMappingInfo.getDynamicObject("taxratef7"));
                            // The mapped rate is multiplied by 100, so 0.13 becomes 13.00;
                            // calculatorEntryAmt divides e_taxrate by 100 again.
                            entry.set("e_taxrate", taxClassMappingInfo
                                .getBigDecimal("taxrate").multiply(new BigDecimal(100)));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取单据的物料或费用项目
     *
     * @param invoices 单据
     * @return 物料或费用项目
     */
    private List<DynamicObject> getEntryItemMap(List<DynamicObject> invoices, String entryItemType) {
        // Collects the material or expense item of each entry that has one but no tax class yet,
        // in invoice and entry order; an item appears once for each entry that uses it.
        List<DynamicObject> asstactAndEntryItems = new ArrayList<>(8);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                DynamicObject entryItem = entry.getDynamicObject(entryItemType);
                if (entryItem != null && entry.getDynamicObject("e_taxclass") == null) {
                    asstactAndEntryItems.add(entryItem);
                }
            }
        }
        return asstactAndEntryItems;
    }
}
