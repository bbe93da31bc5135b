/*
 * Converts selected receivable bills into original-bill entities with item rows, rejecting any
 * selected bill that already has an ar_invoice target before row conditions are built. After
 * conversion, each target header gets its header data from the handler and from the source bill of
 * its first converted row. Each item row is renamed and given a tax rate, and a row that carries a
 * discount becomes a goods row plus a separate discount row. Header amount and tax totals are then
 * rolled up, and the item collection is replaced. A single cursor runs across all headers into one
 * flat array of item entities, so item entities must appear in header-then-item order.
 * getArBill2OriginalBillUtil and setOriginalBillValueByInvoke are public hooks that a subclass can
 * override.
 */
package kd.fi.ar.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ar.util.UUID;
import kd.fi.arapcommon.helper.ArApHelper;

public class ArBillMerge2OriginalBillPlugin extends AbstractConvertPlugIn {

    private static final Log LOGGER = LogFactory.getLog(ArBillMerge2OriginalBillPlugin.class);
    /**
     * Compared case-insensitively against the number of the header's fromcurr, so any other
     * currency number marks the bill as foreign-currency.
     */
    private static final String RMB = "cny";

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 判断是否已经开票，如果已有对应发票不允许转销项，校验在生成数据规则之前
        super.beforeBuildRowCondition(e);
        // The handler's grouping-rule check runs before the invoice lookup below.
        getArBill2OriginalBillUtil().checkGroupByRule(this);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Maps each primary key to its bill number so the error message can name bills rather than
        // ids.
        HashMap<Long, String> idAndBillNoMap = new HashMap<>(selectedRows.size());
        List<Long> pks = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // The cast requires the source primary keys to be Long values.
            Long pk = (Long) row.getPrimaryKeyValue();
            pks.add(pk);
            idAndBillNoMap.put(pk, row.getBillNo());
        }

        // 构造参数，查询源单是否已经开票
        String srcBillextendName = getSrcMainType().getExtendName();
        // Holds one flag per source id, telling whether an ar_invoice target already exists for
        // that source bill.
        Map<Long, Boolean> existTargetBillMap = ArApHelper.isHasSameTarBill(srcBillextendName, pks.toArray(new Long[] {}),
            "ar_invoice");

        StringBuilder errMsg = new StringBuilder();
        for (Map.Entry<Long, Boolean> nextEntry : existTargetBillMap.entrySet()) {
            if (Boolean.TRUE.equals(nextEntry.getValue())) {
                // The separator goes only before the second and later numbers, so hits on BN1 and
                // BN2 give "BN1、BN2".
                if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                    errMsg.append('、');
                }
                errMsg.append(idAndBillNoMap.get(nextEntry.getKey()));
            }
        }

        // A single exception lists every offending bill, so one already-invoiced bill stops the
        // whole conversion.
        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("单据：%s，已通过开票单进行开票，请检查。",
                "BusArBill2OriginalBillPlugin_0", "fi-ar-formplugin", new Object[] {errMsg.toString()}));
        }
    }

    /**
     * Delegates to a static helper on the common util class that adds filters and query fields to
     * the source query.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        ArBill2OriginalBillCommonUtil.addFilterAndQueryFields(e);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ArBill2OriginalBillCommonUtil handler = getArBill2OriginalBillUtil();
        // Taken once, so the time logged after each header counts from the start of afterConvert
        // and grows with every header.
        long startTime = System.currentTimeMillis();

        String tgtName = getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        // 记录同一个批次
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        // Each header gets the shared batch prefix plus its own serial, so the first header gets
        // "100_<batch>_0", the next "..._1", and so on.
        int serialNo = 0;
        ArrayList<DynamicObject> entitys = new ArrayList<>();

        HashMap<Object, DynamicObject> sourceMap = new HashMap<>();
        HashMap<Object, Map<Object, DynamicObject>> sourceItemMap = new HashMap<>();
        String srcBillName = getSrcMainType().getName();
        // Fills sourceMap (source bill id to source bill) and sourceItemMap (source bill id to
        // entry id to entry), which the loops below read from.
        handler.fillSourceMap(extendedDataEntities, srcfldPro, sourceMap, sourceItemMap, srcBillName);

        // Not reset per header: it walks the flat item-entity array, so the i-th item of a header
        // must sit at the matching position.
        int itemEntitySeq = 0;
        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // 原单
            List<DynamicObject> sourceBillRows = (List<DynamicObject>)entity.getValue("ConvertSource");
            // 设置备注信息
            handler.setRemark(dataEntity);
            handler.setBillNoByDB(dataEntity);
            // 取分录信息
            DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_original_bill_item");
            DynamicObjectCollection itemsNews = new DynamicObjectCollection();

            // Header-level values such as currency, tax-inclusive flag, receivable balance and
            // bill type come from the source bill of the first converted row.
            DynamicObject sourceRow = sourceBillRows.get(0);
            Object sourceId = srcfldPro.get("id").getValue(sourceRow);
            // 源单
            DynamicObject source = sourceMap.get(sourceId);

            // 是否外币
            boolean isFrom = !RMB.equalsIgnoreCase(dataEntity.getDynamicObject("fromcurr").getString("number"));
            // 含税标志
            handler.setHSBZ(entity, source);
            // 设置购销方
            handler.setBuyerAndSallerInfo(entity, source);
            // Called with null as its second argument.
            handler.setConstantData(dataEntity, null);
            // 设置特殊信息
            dataEntity.set("originbillseq", batchNumber + serialNo);
            // 应收余额
            BigDecimal recAmount = source.getBigDecimal("recamount");
            // Incremented after the value is assigned, so serials start at 0.
            serialNo++;

            ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
            // Holds every item entity across all headers, which is why itemEntitySeq indexes into
            // it instead of i.
            ExtendedDataEntity[] sim_original_bill_items =
                targetExtDataEntitySet.FindByEntityKey("sim_original_bill_item");

            int length = items.size();
            // 生成后的seq
            int seqIncrement = 0;
            // 单身累计金额
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal totalFromAmount = BigDecimal.ZERO;
            BigDecimal totalFromTax = BigDecimal.ZERO;
            for (int i = 0; i < length; i++) {
                seqIncrement++;

                // Pairs item i of this header with the next unconsumed item entity to find the
                // source entry row that produced it.
                ExtendedDataEntity itemConstruct = sim_original_bill_items[itemEntitySeq];
                itemEntitySeq++;

                DynamicObject source2 = (DynamicObject)((List<DynamicObject>)itemConstruct.getValue("ConvertSource"))
                    .get(0);
                // 这个存储的销售类型
                DynamicObject billTypeDO = source.getDynamicObject("billtype");
                // Uses the bill type of the header's source, so every item under one header gets
                // the same entry item type.
                String entryItemType = handler.getEntryItemType(billTypeDO);

                Object sourceBillId = srcfldPro.get("id").getValue(source2);
                Object sourceEntryId = srcfldPro.get("entry.id").getValue(source2);
                Map<Object, DynamicObject> currentSourceItemMap = sourceItemMap.get(sourceBillId);
                // The full source entry, which supplies fields such as discount, receivable and
                // uninvoiced amounts that the item mapping does not carry.
                DynamicObject sourceItem = currentSourceItemMap.get(sourceEntryId);

                // 取分录信息
                DynamicObject sim = items.get(i);

                String expenseItemName = String.valueOf(srcfldPro.get("e_expenseitem.name").getValue(source2));
                String materialName = String.valueOf(srcfldPro.get("e_material.name").getValue(source2));
                // String.valueOf turns a missing expense item name into "null", which the
                // case-insensitive check catches, so the material name is used instead.
                String name = "NULL".equalsIgnoreCase(expenseItemName) ? materialName : expenseItemName;
                sim.set("origoodsname", name);
                // A goodsname already filled by the mapping is kept; origoodsname always gets the
                // source name.
                if (StringUtils.isBlank(sim.getString("goodsname"))) {
                    sim.set("goodsname", name);
                }
                BigDecimal itemAmount = sim.getBigDecimal("amount");
                BigDecimal itemTax = sim.getBigDecimal("tax");
                // Totals add every row's mapped amounts first; the present-item branch later backs
                // them out again.
                totalAmount = totalAmount.add(itemAmount);
                totalTax = totalTax.add(itemTax);
                // 税率设置
                BigDecimal bigTaxRate = (BigDecimal)srcfldPro.get("e_taxrate").getValue(source2);
                // The percentage is scaled to a fraction with 5 decimals before the handler
                // normalizes it, for example 13 becomes "0.13000".
                BigDecimal rateValue = handler.execTaxRate(
                    bigTaxRate.divide(new BigDecimal("100"), 5, RoundingMode.HALF_UP).toPlainString());
                sim.set("taxrate", rateValue.toPlainString());
                // 设置特殊字段
                handler.setItemTaxClass(entryItemType, sourceItem, sim);
                String e_discountmode = String.valueOf(srcfldPro.get("e_discountmode").getValue(source2));
                DynamicObject fromCurrency = (DynamicObject)dataEntity.get("fromcurr");
                String quotation = (String)entity.getValue("quotation");

                BigDecimal discountAmtWithTax;
                // A foreign-currency bill has its entry discount converted through the handler
                // using quotation and exrate; a local bill uses it as stored.
                if (isFrom) {
                    BigDecimal exrate = (BigDecimal)entity.getValue("exrate");
                    discountAmtWithTax = handler.calToAmount(quotation, exrate,
                        sourceItem.getBigDecimal("e_discountamount"), fromCurrency);
                } else {
                    discountAmtWithTax = sourceItem.getBigDecimal("e_discountamount");
                }
                // 含税标志
                boolean hsbzFlag = source.getBoolean("isincludetax");

                BigDecimal fromAmount = sim.getBigDecimal("fromamount");
                BigDecimal fromTax = sim.getBigDecimal("fromtax");
                totalFromAmount = totalFromAmount.add(fromAmount);
                totalFromTax = totalFromTax.add(fromTax);

                sim.set("seq", seqIncrement);

                // A row is split only when the header's receivable balance is zero or more, the
                // discount mode is not the string "NULL", and the discount amount is non-zero;
                // otherwise the row is kept as is.
                if (recAmount.compareTo(BigDecimal.ZERO) >= 0 && !"NULL".equals(e_discountmode)
                    && BigDecimal.ZERO.compareTo(discountAmtWithTax) != 0) {
                    // 计算原价（金额、税额)
                    BigDecimal unitPrice = sim.getBigDecimal("unitprice");
                    BigDecimal num = sim.getBigDecimal("num");
                    // 是否赠品
                    Object isPresent = sourceItem.get("e_ispresent");
                    // The entry tax rate as a fraction, for example 13 becomes 0.13.
                    BigDecimal itemTaxRate = sourceItem.getBigDecimal("e_taxrate")
                        .divide(new BigDecimal("100"));
                    // A present item goes to the handler with its own seq, and all four totals
                    // subtract this row's values, so it adds nothing to the header sums.
                    if (isPresentItem(isPresent)) {
                        seqIncrement++;
                        handler.dealPresentItem(handler, isFrom, entity, itemsNews, seqIncrement, sim, fromCurrency,
                            quotation, hsbzFlag, unitPrice, num, itemTaxRate);
                        totalTax = totalTax.subtract(itemTax);
                        totalFromAmount = totalFromAmount.subtract(fromAmount);
                        totalFromTax = totalFromTax.subtract(fromTax);
                        totalAmount = totalAmount.subtract(itemAmount);

                    } else {
                        BigDecimal arAmountWithTax = sourceItem.getBigDecimal("e_recamount");
                        BigDecimal amountWithTax = sourceItem.getBigDecimal("e_uninvoicedamt");

                        // For a partly invoiced entry the discount is prorated: discount 10 with
                        // uninvoiced 60 of receivable 100 gives 10 × 0.60000000 = 6.00.
                        if (amountWithTax.compareTo(arAmountWithTax) < 0) {
                            discountAmtWithTax = discountAmtWithTax.multiply(amountWithTax.divide(arAmountWithTax, 8, RoundingMode.HALF_UP))
                                .setScale(2, RoundingMode.HALF_UP);
                        }

                        BigDecimal oriAmount = sim.getBigDecimal("amount");
                        // 折扣行金额和折扣税额
                        amountWithTax = amountWithTax.add(discountAmtWithTax);
                        BigDecimal amount = unitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal tgtItemTax = amountWithTax.subtract(amount);
                        // A foreign-currency bill takes the local uninvoiced amount instead, and
                        // the tax is recomputed from it.
                        if (isFrom) {
                            amountWithTax =
                                sourceItem.getBigDecimal("e_uninvoicedlocalamt").add(discountAmtWithTax);
                            tgtItemTax = amountWithTax.subtract(amount);
                        }
                        sim.set("tax", handler.getRealValue(tgtItemTax, 2));
                        sim.set("amount", handler.getRealValue(amount, 2));
                        sim.set("taxamount", handler.getRealValue(amountWithTax, 2));
                        // The discount fields are cleared on the goods row because the discount
                        // moves into its own row.
                        sim.set("discountamount", "");
                        sim.set("discountrate", "");

                        itemsNews.add(sim);
                        // 新增折扣信息
                        seqIncrement++;

                        // 新增折扣信息
                        BigDecimal discountAmount = amount.subtract(oriAmount);
                        BigDecimal discountTax = discountAmtWithTax.subtract(discountAmount);
                        DynamicObject newRow = handler.createNewRow(seqIncrement, sim, discountAmtWithTax,
                            discountAmount, discountTax, itemsNews, hsbzFlag);
                        if (isFrom) {
                            // 外币信息
                            handler.dealItemFromInfo(sourceItem, newRow, itemTaxRate, sim, fromCurrency);
                        }
                        // Only the foreign totals take in the discount row's values.
                        totalFromAmount = totalFromAmount.add(newRow.getBigDecimal("fromamount"));
                        totalFromTax = totalFromTax.add(newRow.getBigDecimal("fromtax"));
                    }
                } else {
                    // 无折扣，不拆行
                    itemsNews.add(sim);
                }
                // The remaining valid amount is tax-inclusive or tax-exclusive according to the
                // source's isincludetax flag.
                if (hsbzFlag) {
                    sim.set("remainvalidamount", sim.get("taxamount"));
                } else {
                    sim.set("remainvalidamount", sim.get("amount"));
                }
                sim.set("remainvalidnum", sim.get("num"));
                sim.set("remainvalidtax", sim.get("tax"));
            }
            // 设置币别等信息
            handler.setCurrencyAndAmount(entity, source, totalAmount, totalTax);
            // 外币金额、外币税额、外币价税合计
            entity.setValue("foreigninvoiceamount", totalFromAmount);
            entity.setValue("foreigntax", totalFromTax);
            // The foreign total is the foreign amount plus the foreign tax.
            entity.setValue("foreigntotalamount", totalFromAmount.add(totalFromTax));
            // 单身赋值
            dataEntity.set("sim_original_bill_item", itemsNews);
            long endTime = System.currentTimeMillis();
            LOGGER.info("ArBill2OriginalBillBotpTimeMerge:" + (endTime - startTime));
            entitys.add(dataEntity);
        }
        // 调用原始单据部分
        setOriginalBillValueByInvoke(entitys, handler);
    }

    /**
     * 调用原始单据部分 子类可单独实现
     */
    public void setOriginalBillValueByInvoke(List<DynamicObject> entitys, ArBill2OriginalBillCommonUtil handler) {
        // The default hands all built headers to the handler; a subclass may override this.
        handler.setOriginalBillValueByInvoke(entitys);
    }

    /**
     * handler 
     *
     * @return ArBill2OriginalBillCommonUtil
     */
    public ArBill2OriginalBillCommonUtil getArBill2OriginalBillUtil() {
        // Returns a new instance on every call, so beforeBuildRowCondition and afterConvert each
        // use their own handler.
        return new ArBill2OriginalBillCommonUtil();
    }

    /**
     * 是否赠品项
     *
     * @param isPresent 是否赠品
     * @return boolean
     */
    private boolean isPresentItem(Object isPresent) {
        // A null value counts as not a present item; a non-null value must be a Boolean for the
        // cast.
        return null != isPresent && (Boolean)isPresent;
    }

}
