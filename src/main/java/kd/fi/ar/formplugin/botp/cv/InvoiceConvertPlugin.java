/*
 * Prepares receivable invoices ("ar_invoice") generated by a bill conversion and stops a
 * conversion whose source bills were already invoiced. Before rows are built, the selected source
 * bills are checked against target bills in "sim_original_bill", and the whole conversion fails if
 * any match. After conversion, the target invoices are grouped by org and handed to
 * InitConvertHelper. Tax classes and issue info are then filled for all invoices at once. Each
 * invoice next gets defaults for invoice type, sales org, staff, party names and date,
 * local-currency and base-unit entry values, discount amounts, header totals and item names.
 * setTaxClass runs before the per-invoice loop, so a mapped tax rate is in place for the discount
 * formula and a mapped item name takes precedence over the fallback in setItemName.
 */
package kd.fi.ar.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.fi.ar.business.invoice.TaxClassMatcher;
import kd.fi.ar.formplugin.formservice.InvoiceBizService;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.invoice.FillIssueInfoHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Gathers each selected row's primary key and bill number and asks ArApHelper which keys
     * already have a target bill of the source's extend name in "sim_original_bill". The numbers
     * of those bills are joined and reported in a KDBizException, so one already-invoiced source
     * rejects the whole selection. An empty selection yields no keys and no error.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        HashMap<Long, String> idAndBillNoMap = new HashMap<>(selectedRows.size());

        List<Long> pks = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // The cast requires Long primary keys. Any other key type fails here with a
            // ClassCastException.
            Long pk = (Long)row.getPrimaryKeyValue();
            pks.add(pk);
            idAndBillNoMap.put(pk, row.getBillNo());
        }

        String srcBillextendName = getSrcMainType().getExtendName();
        Map<Long, Boolean> existTargetBillMap = ArApHelper.isHasSameTarBill(srcBillextendName, pks.toArray(new Long[0]), "sim_original_bill");
        StringBuilder errMsg = new StringBuilder();
        for (Map.Entry<Long, Boolean> nextEntry : existTargetBillMap.entrySet()) {
            if (Boolean.TRUE.equals(nextEntry.getValue())) {
                // The separator goes only before the second and later numbers, so sources A and B
                // give "A、B".
                if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                    errMsg.append('、');
                }
                errMsg.append(idAndBillNoMap.get(nextEntry.getKey()));
            }
        }
        // A non-empty message means at least one selected source is already invoiced.
        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("单据：%s，已通过开票申请进行开票，请检查。", "InvoiceConvertPlugin_2", "fi-ar-formplugin", new Object[]{errMsg.toString()}));
        }
    }

    /**
     * Runs the post-conversion fill on every generated invoice. The staff settings looked up per
     * org are cached in orgIdAndConfigMap for the length of this call only.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ar_invoice");
        InvoiceBizService service = new InvoiceBizService();
        Map<Long,DynamicObject> orgIdAndConfigMap = new HashMap<>(8);
        Map<Long,List<DynamicObject>> billByOrgId = new HashMap<>(4);
        //按照组织分组的目标单据数据
        for(ExtendedDataEntity entity: entitys){
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong( "org.id" );
            // The return ends afterConvert for the whole batch, so invoices already grouped also
            // skip every later step.
            if(ObjectUtils.isEmpty(orgId)){
                //主组织是必填的，这里主组织为空，直接返回
                return;
            }
            List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId, a-> new ArrayList<>(64));
            bills.add(bill);
        }

        //初始化转换辅助类,读取单据转换规则，单据类型对应关系
        new InitConvertHelper("ar_init", getRule(), billByOrgId);


        // Must run before the loop below, since the discount formula reads e_taxrate and
        // setItemName only fills names still empty after tax mapping.
        setTaxClass(entitys);
        FillIssueInfoHelper.fillInfo(false, entitys);
        // Maps an invoice type number to the primary key of its invoice type record, used to fill
        // an empty invoicetypef7.
        Map<String,Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        QueryUtil queryUtil = new QueryUtil();
        for (final ExtendedDataEntity entity : entitys) {
            DynamicObject invoice = entity.getDataEntity();
            //发票类型(f7)为空,就置为默认的发票类型;不为空,则将发票类型(f7)对应的类型赋值到发票类型(原始发票类型)
            DynamicObject invoicetypef7 = invoice.getDynamicObject("invoicetypef7");
            String invoicetype = invoice.getString("invoicetype");
            if (invoicetypef7 == null) {
                //根据原始发票类型获取对应的发票类型主键
                Long pk = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(invoicetype), v-> 0L);
                invoice.set("invoicetypef7", pk);

            } else {
                String number = invoicetypef7.getString("number");
                String value = InvoiceType.getValue(number);
                // When InvoiceType has no value for the number, the raw number itself is written
                // to invoicetype.
                if(value == null) value = number;
                invoice.set("invoicetype", value);
            }

            //如果组织分配了销售组织，表头默认填充销售组织
            DynamicObject org = invoice.getDynamicObject("org");
            // org is non-null here because the grouping loop returned on any invoice without an
            // org id.
            long orgId = invoice.getLong("org.id");
            if(invoice.get("salesorg") == null) {
                // A sales org that is already set is never replaced. An empty one is filled from
                // the org only when the org is flagged fissale.
                if (org.getBoolean("fissale")) {
                    invoice.set("salesorg", org);
                }
            }

            // An empty result is cached but still counts as a miss, so the service is queried
            // again for the next invoice of the same org.
            DynamicObject config = orgIdAndConfigMap.get(orgId);
            if(EmptyUtils.isEmpty(config)){
                //根据单据主组织取基础资料的主组织 获取默认开票人/收款人/复核人数据
                config = service.getStaffCfg(org);
                orgIdAndConfigMap.put(orgId, config);
            }
            if(EmptyUtils.isNotEmpty(config)){
                // Only blank payer, checker and drawer fields are filled, so values mapped by the
                // conversion rule stay.
                if(ObjectUtils.isEmpty(invoice.get("payer"))){
                    invoice.set("payer",config.get("payer"));
                }
                if(ObjectUtils.isEmpty(invoice.get("checker"))){
                    invoice.set("checker",config.get("checker"));
                }
                if(ObjectUtils.isEmpty(invoice.get("drawer"))){
                    invoice.set("drawer",config.get("drawer"));
                }
            }
            //销方名称
            String firmName = org.getString("ffirmname");
            // Unlike the buyer name, the seller name is overwritten whenever the org has a firm
            // name.
            if (StringUtils.isNotEmpty(firmName)) {
                invoice.set("sellername", firmName);
            }
            //买方名称
            String buyerName = invoice.getString("buyername");
            if (EmptyUtils.isEmpty(buyerName)) {
                DynamicObject asstact = invoice.getDynamicObject("asstact");
                if (asstact != null) {
                    buyerName = asstact.getString("name");
                    invoice.set("buyername", buyerName);
                }
            }
            //业务日期
            Date date = invoice.getDate("bizdate");
            if (ObjectUtils.isEmpty(date)) {
                // A missing business date becomes the current date and time.
                invoice.set("bizdate", new Date());
            }

            //处理分录本币字段以及标准折扣额的税额
            BigDecimal exchangeRate = invoice.getBigDecimal("exchangerate");
            String quotation = invoice.getString("quotation");
            DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
            //本位币精度
            int baseprecision = invoice.getInt("basecurrency.amtprecision");

            for( DynamicObject entry:entrys){
                // Both unverified write-off values start equal to the converted receivable amount
                // and quantity. The later discount recalculation does not change e_recamount.
                entry.set("e_unverifiedwriteoffamt",entry.getBigDecimal("e_recamount"));
                entry.set("e_unverifiedwriteoffqty",entry.getBigDecimal("e_quantity"));
                //业务金额
                this.calculatorRows(exchangeRate, quotation, baseprecision, entry);

                //获取数量
                BigDecimal quantity = entry.getBigDecimal("e_quantity");
                // A missing quantity counts as zero for the base-unit quantity and the discount
                // amount.
                if(quantity == null) {
                    quantity = BigDecimal.ZERO;
                }
                //处理基本单位
                BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                DynamicObject material = entry.getDynamicObject("e_material");
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
                // Without a material, a missing or zero rate falls back to 1. With a material, a
                // missing base unit comes from the material, a missing measure unit becomes the
                // base unit, and a missing or zero rate is queried for material, measure unit and
                // base unit.
                if (ObjectUtils.isEmpty(material)) {
                    if(covertRate == null || covertRate.compareTo(BigDecimal.ZERO)==0) {
                        covertRate = BigDecimal.ONE;
                    }
                }else {
                    if(ObjectUtils.isEmpty(baseUnit)){
                        baseUnit = material.getDynamicObject("baseunit");
                    }
                    if(measureUnit==null) {
                        measureUnit=baseUnit;
                    }
                    if(covertRate == null || covertRate.compareTo(BigDecimal.ZERO)==0){
                        covertRate=queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    }
                }
                //换算率为空时回填
                if(EmptyUtils.isEmpty(entry.getBigDecimal("e_unitcoefficient"))){
                    entry.set("e_unitcoefficient",covertRate);
                }
                //基本单位数量
                if(EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))){
                    // The base-unit quantity is derived from quantity, rate and base unit only
                    // when the entry has none.
                    entry.set("e_baseunitqty",UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
                }

                //处理折扣额的税额
                String discountMode = entry.getString("e_discountmode");
                int precision = invoice.getInt("currency.amtprecision");
                BigDecimal disCountRate = entry.getBigDecimal("e_discountrate");
                // In TOTAL mode e_discountrate acts as a per-unit discount. With rate 2 and
                // quantity 10, a tax-inclusive invoice gets 20.00 at precision 2. A tax-exclusive
                // invoice with tax rate 13 gets 2 × 10 × 1.13 = 22.60.
                if ("TOTAL".equals(discountMode) && disCountRate.compareTo(BigDecimal.ZERO)!=0) {
                    Boolean isIncludetax = invoice.getBoolean("isincludetax");
                    BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
                    if (isIncludetax) {
                        entry.set("e_discountamount",(disCountRate.multiply(quantity)).setScale(precision, RoundingMode.HALF_UP));
                    }else {
                        // e_taxrate holds a percentage such as 13. Dividing by 100 always
                        // terminates, so the plain divide cannot throw.
                        entry.set("e_discountamount",(disCountRate.multiply(quantity).multiply((BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))))) ).setScale(precision,RoundingMode.HALF_UP));
                    }
                    // Recalculated so e_discountlocalamt follows the new discount amount.
                    this.calculatorRows(exchangeRate, quotation, baseprecision, entry);
                }

            }
            //各种金额合计
            this.calculateHeadAmt(invoice);
            //设置项目名称
            this.setItemName(invoice);
        }
    }
    /**
     * 获取目标单据中汇率(汇率表 字段值)
     *
     * @param exratetableId 汇率表 id
     * @param srcCurrencyId 源币种 id
     * @param destCurrencyId 目标币种 id
     * @param exrateDate 汇率日期
     *
     * @return BigDecimal 转换后的汇率
     */
    public static BigDecimal getConvertExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        return InitConvertHelper.getConvertExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
    }

    /**
     * Fills each empty e_itemname from the name of the material for "SAL" invoices and from the
     * expense item otherwise. Because it runs after tax mapping, a mapped invname wins over these
     * names.
     */
    private void setItemName(DynamicObject invoice) {
        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
        boolean isSal = "SAL".equals(invoice.getString("biztype"));
        for(DynamicObject row : entry){
            if(EmptyUtils.isEmpty(row.getString("e_itemname"))) {
                DynamicObject item = isSal ? row.getDynamicObject("e_material"):row.getDynamicObject("e_expenseitem");
                if(item != null && row.getString("e_itemname").isEmpty()){
                    row.set("e_itemname",item.getString("name"));
                }
            }
        }
    }
    /**
     * Recomputes the local amount, local discount and local receivable of one entry from its
     * transaction values. With quotation "1" and rate 0.14, an amount of 113 gives 113 / 0.14 =
     * 807.14 at precision 2. With another quotation and rate 7 it gives 791.00. With quotation "1"
     * a zero rate makes divide throw ArithmeticException.
     */
    private  void calculatorRows(BigDecimal exchangeRate, String quotation, int baseprecision, DynamicObject entry) {
        //金额（价税合计）
        BigDecimal amount = entry.getBigDecimal("e_amount");
        BigDecimal discountamount = entry.getBigDecimal("e_discountamount");
        BigDecimal recamount = entry.getBigDecimal("e_recamount");
        //汇率报价为1，则为直接汇率，localamt=amount/exchangeRate,否则为间接汇率，localamt=amount*exchangeRate
        BigDecimal localamt ;
        BigDecimal discountlocalamt;
        BigDecimal reclocalamt ;
        if ("1".equals(quotation)) {
            localamt = amount.divide(exchangeRate,baseprecision, RoundingMode.HALF_UP) ;
            discountlocalamt = discountamount.divide(exchangeRate,baseprecision, RoundingMode.HALF_UP);
            reclocalamt = recamount.divide(exchangeRate,baseprecision,RoundingMode.HALF_UP);
        } else {
            localamt = amount.multiply(exchangeRate).setScale(baseprecision,RoundingMode.HALF_UP);
            discountlocalamt = discountamount.multiply(exchangeRate).setScale(baseprecision,RoundingMode.HALF_UP);
            reclocalamt = recamount.multiply(exchangeRate).setScale(baseprecision,RoundingMode.HALF_UP);
        }
        entry.set("e_localamt", localamt);
        entry.set("e_discountlocalamt",discountlocalamt);
        entry.set("e_reclocalamt",reclocalamt);
    }
    /**
     * Sums five entry fields into the matching header fields, so an invoice with no entries gets
     * all-zero totals. Every summed entry value must be non-null, since BigDecimal.add throws on
     * null.
     */
    private void calculateHeadAmt(DynamicObject invoice) {
        //价税合计总金额，合计税额，开票金额(不含税金额)，本币金额（开票本币合计额），核销金额（价税合计）
        DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
        int count = entrys.size();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal recamount = BigDecimal.ZERO;
        BigDecimal reclocalamt = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            amount = amount.add((BigDecimal) entrys.get(i).get("e_amount"));
            tax = tax.add((BigDecimal) entrys.get(i).get("e_tax"));
            recamount = recamount.add((BigDecimal) entrys.get(i).get("e_recamount"));
            reclocalamt = reclocalamt.add((BigDecimal) entrys.get(i).get("e_reclocalamt"));
            localamt = localamt.add((BigDecimal) entrys.get(i).get("e_localamt"));
        }
        invoice.set("amount", amount);
        invoice.set("tax", tax);
        invoice.set("recamount", recamount);
        invoice.set("reclocalamt", reclocalamt);
        invoice.set("localamt", localamt);
    }

    //设置 “税分类” 对应字段值
    private  void setTaxClass(ExtendedDataEntity[] targetDataEntity) {
        List<DynamicObject> materialInvoices = new ArrayList<>(8);
        List<DynamicObject> expenseInvoices = new ArrayList<>(8);
        Map<Long, List<DynamicObject>> asstactAndMaterialEntryMap = new HashMap<>(8);
        Map<Long, List<DynamicObject>> asstactAndExpenseEntryMap = new HashMap<>(8);
        for (ExtendedDataEntity data : targetDataEntity) {
            DynamicObject invoice = data.getDataEntity();
            Long asstactId = invoice.getLong("asstact.id");
            if ("SAL".equals(invoice.getString("biztype"))){
                materialInvoices.add(invoice);
                List<DynamicObject> entries = asstactAndMaterialEntryMap.get(asstactId);
                if (entries != null) {
                    entries.addAll(invoice.getDynamicObjectCollection("entry"));
                } else {
                    List<DynamicObject> tempList = new ArrayList<>(10);
                    tempList.addAll(invoice.getDynamicObjectCollection("entry"));
                    asstactAndMaterialEntryMap.put(asstactId,tempList);
                }
            }else {
                expenseInvoices.add(invoice);
                List<DynamicObject> entries = asstactAndExpenseEntryMap.get(asstactId);
                if (entries != null) {
                    entries.addAll(invoice.getDynamicObjectCollection("entry"));
                } else {
                    List<DynamicObject> tempList = new ArrayList<>(10);
                    tempList.addAll(invoice.getDynamicObjectCollection("entry"));
                    asstactAndExpenseEntryMap.put(asstactId,tempList);
                }
            }
        }
        List<DynamicObject> materialEntryItem = this.getEntryItemMap(materialInvoices,"e_material");
        List<DynamicObject> expenseEntryItem = this.getEntryItemMap(expenseInvoices,"e_expenseitem");
        // Skips building a matcher when no entry in the group needs a tax class.
        if(!materialEntryItem.isEmpty()){
            this.setTaxField(asstactAndMaterialEntryMap,materialEntryItem,"e_material");
        }
        if(!expenseEntryItem.isEmpty()){
            this.setTaxField(asstactAndExpenseEntryMap,expenseEntryItem,"e_expenseitem");
        }
    }

    /*
     * 按税分类映射填充分录的税分类、规格型号、项目名称和税率
     */
    private void setTaxField(Map<Long, List<DynamicObject>> entryMap, List<DynamicObject> entryItems, String entryItemType) {
        TaxClassMatcher taxClassMatcher = new TaxClassMatcher(null, entryItems);
        for (Map.Entry<Long,List<DynamicObject>> mapEntry : entryMap.entrySet()) {
            Long asstactId = mapEntry.getKey();
            List<DynamicObject> entries = mapEntry.getValue();
            for(DynamicObject entry:entries){
                DynamicObject entryItem = entry.getDynamicObject(entryItemType);
                // The entry lists hold every entry of the grouped invoices, not just the collected
                // ones, so the tax class is checked again here.
                if (entryItem != null  && entry.getDynamicObject("e_taxclass") == null) {
                    DynamicObject taxClassMappingInfo = taxClassMatcher.getTaxClassMappingInfo(asstactId, entryItem);
                    if(taxClassMappingInfo != null) {
                        DynamicObject taxsupertypenum = taxClassMappingInfo.getDynamicObject("taxsupertypenum");
                        entry.set("e_taxclass", taxsupertypenum);
                        if (EmptyUtils.isEmpty(entry.getString("e_invspectype"))) {
                            entry.set("e_invspectype",taxClassMappingInfo.getString("spectype"));
                        }
                        if(EmptyUtils.isEmpty(entry.getString("e_itemname"))) {
                            entry.set("e_itemname",taxClassMappingInfo.getString("invname"));
                        }
                        if(EmptyUtils.isEmpty(entry.getDynamicObject("taxrateid"))){
                            entry.set("taxrateid",taxClassMappingInfo.getDynamicObject("taxratef7"));
                            //100%应该存成100
                            entry.set("e_taxrate",taxClassMappingInfo.getBigDecimal("taxrate").multiply(new BigDecimal(100)));
                        }
                    }
                }
            }
        }
    }

    /**
     *
     *获取未设置税分类的分录项目
     */
    private List<DynamicObject> getEntryItemMap(List<DynamicObject> invoices,String entryItemType) {
        List<DynamicObject> asstactAndEntryItems = new ArrayList<>(8);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries){
                DynamicObject entryItem = entry.getDynamicObject(entryItemType);
                if(entryItem != null && entry.getDynamicObject("e_taxclass") == null){
                    asstactAndEntryItems.add(entryItem);
                }
            }
        }
        return asstactAndEntryItems;
    }
}
