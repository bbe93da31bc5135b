/*
 * Validates and completes the push of financial receivable bills ("ar_finarbill") into invoice
 * application bills ("sim_original_bill"). Before source rows are queried, beforeBuildRowCondition
 * runs a chain of checks: the grouping rule, a configurable bill count limit, existing
 * "ar_invoice" targets, an existing upstream invoice application, and, depending on a workflow
 * setting, two checks against estimated receivable bills ("ar_busbill") in pushCheck. After
 * conversion, afterConvert fills each target header through a helper, renumbers the entry rows,
 * inserts a discount or gift row after each discounted line, and sums local and foreign totals.
 * The finished bills then go to the helper in batches of 500 through setOriginalBillValueByInvoke.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.util.UUID;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * <p>
 * 财务应收单下推开票申请单转换插件
 * </p>
 */
public class ArBill2OriginalBillPlugin extends AbstractConvertPlugIn {
    /**
     * Used only to log elapsed whole seconds for each stage of the check and conversion passes.
     */
    private static final Log LOGGER = LogFactory.getLog(ArBill2OriginalBillPlugin.class);
    // 定义常量
    private static final String RMB = "cny";

    // 金额精度
    private static final int IMC_AMT_PRECISION = 2;
    // 数量精度
    private static final int IMC_NUM_PRECISION = 8;

    public static final String NULL = "NULL";

    public static final String PERCENT = "PERCENT";

    public static final String TOTAL = "TOTAL";

    /**
     * A target row whose discountmode equals this value is split as a pure gift row rather than a
     * priced discount row.
     */
    public static final String GIFT = "GIFT";

    /**
     * Each check throws KDBizException naming the offending bill numbers joined with '、', so the
     * first failing check stops the push and later checks never run.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // Uses its own helper instance, separate from the one afterConvert creates, and passes
        // this plugin to the grouping rule check.
        getArBill2OriginalBillUtil().checkGroupByRule(this);
        Date start = new Date();
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Maps each selected primary key to its bill number so error messages can name bills; if a
        // key repeats, the later bill number replaces the earlier one.
        HashMap<Long, String> idAndBillNoMap = new HashMap<>(selectedRows.size());
        Set<Long> pks = new HashSet<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long pk = (Long) row.getPrimaryKeyValue();
            pks.add(pk);
            idAndBillNoMap.put(pk, row.getBillNo());
        }
        // 参数控制单据上限
        int limit = queryBatchBillLimit();
        // Compared against the count of distinct keys: with a limit of 1000, 1000 bills pass and
        // 1001 throw.
        if (pks.size() > limit) {//参数控制单据上限
            throw new KDBizException(ResManager.loadKDString("应收每次下推单据数量需小于“%s”。",
                    "BusArBill2OriginalBillPlugin_3", "fi-ar-formplugin", limit));
        }

        // 校验单据是否已被开票单占用
        String srcBillextendName = this.getSrcMainType().getExtendName();
        // Maps each selected id to whether an "ar_invoice" target already exists; only entries
        // equal to TRUE are reported, so null and FALSE values are skipped.
        Map<Long, Boolean> existTargetBillMap = ArApHelper.isHasSameTarBill(srcBillextendName, pks.toArray(new Long[0]), "ar_invoice");
        StringBuilder errMsg = new StringBuilder();
        for (Map.Entry<Long, Boolean> nextEntry : existTargetBillMap.entrySet()) {
            if (!Boolean.TRUE.equals(nextEntry.getValue())) {
                continue;
            }
            // The separator goes only before the second and later numbers, giving "A、B" rather
            // than "、A、B".
            if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                errMsg.append('、');
            }
            errMsg.append(idAndBillNoMap.get(nextEntry.getKey()));
        }
        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("单据：%s，已通过开票单进行开票，请检查。",
                    "BusArBill2OriginalBillPlugin_0", "fi-ar-formplugin", errMsg.toString()));
        }
        // 校验上游下推来源是开票申请单了，则不允许重复下推
        checkSrcIsOriginalBill(idAndBillNoMap);
        // 校验单据是否已通过暂估应收单开票
        // 预开票流程配置：false-最后流程，true-预流程，最后流程需查检上游单据是否存在暂估应收单
        if (!VerifyServiceHelper.enablePreOriginalWfConfig(true)) {
            // The estimated receivable checks run only when enablePreOriginalWfConfig(true)
            // returns false; otherwise the push goes on without them.
            pushCheck(idAndBillNoMap);
        }

        // The start and end times feed timeDifferenceSecond, so runs shorter than one second are
        // logged as 0.
        Date end = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "beforeBuildRowCondition", timeDifferenceSecond(start,end)));
    }

    /**
     * @description 校验上游下推来源是开票申请单了，则不允许重复下推
     * @param idAndBillNoMap
     */
    private void checkSrcIsOriginalBill(Map<Long, String> idAndBillNoMap){
        // Any pushed bill that appears as a key in the returned map is rejected; the list of
        // upstream ids is not inspected.
        Set<Long> pks = idAndBillNoMap.keySet();
        Map<Long, List<Long>> srcIdMap = BOTPHelper.loadNearUpBillIds("ar_finarbill", "sim_original_bill", pks.toArray(new Long[0]));
        // 检查过滤后的结果是否有上游源单存在于源单关系表中，存在即找出单据编号
        StringBuilder errMsg = new StringBuilder();
        if (!srcIdMap.isEmpty()) {
            for (Map.Entry<Long, List<Long>> entry : srcIdMap.entrySet()) {
                Long key = entry.getKey();
                String billNo = idAndBillNoMap.get(key);
                // Keys that have no bill number in the map are left out of the message and so
                // cannot trigger the exception alone.
                if (!StringUtils.isEmpty(billNo)) {
                    if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                        errMsg.append('、');
                    }
                    errMsg.append(billNo);
                }
            }
        }

        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，上游已存在开票申请，不允许重复下推。",
                "ArBill2OriginalBillPlugin_2", "fi-ar-formplugin", errMsg.toString()));
        }
    }

    /**
     * @description 校验单据是否已通过暂估应收单开票
     * @param idAndBillNoMap
     */
    private void pushCheck(HashMap<Long, String> idAndBillNoMap){
        // 财务应收单：先从远数据查询是否存在应收单，再从应收单根据源单关系分别查询是否存在暂估应收单数据，由于反写字段不准确暂不做暂估反写字段判断
        Set<Long> finArBillIds = idAndBillNoMap.keySet();
        // 1.判断当前下推财务应收单是否存在正向上游暂估应收单
        StringBuilder errMsg = new StringBuilder();
        // Stage one: finds the nearest upstream "ar_busbill" ids of each pushed bill; a bill with
        // no such upstream has no key here.
        Map<Long, List<Long>> srcIdMap = BOTPHelper.loadNearUpBillIds("ar_finarbill", "ar_busbill", finArBillIds.toArray(new Long[0]));
        if (!srcIdMap.isEmpty()) {
            //判断上游暂估应收单是否已被开票
            List<Long> srcBusArIds = new ArrayList<>(8);
            for (Map.Entry<Long, List<Long>> entry : srcIdMap.entrySet()) {
                List<Long> vList = entry.getValue();
                srcBusArIds.addAll(vList);
            }
            // Returns, per upstream estimated receivable id, the set of "sim_original_bill"
            // targets; only a non-empty set counts as already invoiced.
            Map<Long, Set<Long>> dirtTargetBillIdMap = BOTPHelper.findDirtTargetBillIds("ar_busbill",
                    srcBusArIds.toArray(new Long[0]), "sim_original_bill", "sim_original_bill");
            //存在已开票单据的上游暂估应收单id集合
            if (!dirtTargetBillIdMap.isEmpty()) {
                // Each pushed bill is compared with every invoiced upstream id, so a bill with two
                // invoiced upstream bills has its number appended twice.
                for (Map.Entry<Long, List<Long>> map : srcIdMap.entrySet()) {
                    Long key = map.getKey();
                    List<Long> value = map.getValue();
                    for (Map.Entry<Long, Set<Long>> entryMap : dirtTargetBillIdMap.entrySet()) {
                        Long entryKey = entryMap.getKey();
                        Set<Long> entryMapValue = entryMap.getValue();
                        if (!entryMapValue.isEmpty() && value.contains(entryKey)){
                            String finArBillNo = idAndBillNoMap.get(key);
                            if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                                errMsg.append('、');
                            }
                            errMsg.append(finArBillNo);
                        }
                    }
                }
            }
        }
        // Stage one throws before stage two queries anything, so stage two only runs when no
        // direct upstream bill was invoiced.
        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，上游暂估应收单已开票，财务应收单不允许再下推开票。",
                "ArBill2OriginalBillPlugin_0", "fi-ar-formplugin", errMsg.toString()));
        }

        // 2.判断当前下推财务应收单是否存在同源其他暂估应收单已被开票
        errMsg = new StringBuilder();
        //数组（组织、源头单据类型、源头单据编号）
        DynamicObjectCollection finArCol = QueryServiceHelper
            .query("ar_finarbill", "id,org,billno,sourcebilltype,sourcebillno",
                new QFilter[]{new QFilter("id", "in", idAndBillNoMap.keySet())});
        // Stage two collects the organisation, source bill type and source bill number of each
        // pushed bill; blank types and numbers are kept out of the filter sets.
        Set<Long> orgIds = new HashSet<>(8);
        Set<String> sourceBillTypes = new HashSet<>(8);
        Set<String> sourceBillNos = new HashSet<>(8);
        // 源头单据编号 -> 财务应收单编号
        Map<String, String> srcBillNoNoMap = new HashMap<>(8);
        for (DynamicObject finArInfo : finArCol) {
            orgIds.add(finArInfo.getLong("org"));
            String sourceBillType = finArInfo.getString("sourcebilltype");
            if (!StringUtils.isEmpty(sourceBillType)) {
                sourceBillTypes.add(sourceBillType);
            }
            String sourceBillNo = finArInfo.getString("sourcebillno");
            if (!StringUtils.isEmpty(sourceBillNo)) {
                sourceBillNos.add(sourceBillNo);
            }
            String billNo = finArInfo.getString("billno");
            // Keyed by source bill number; when two pushed bills share one, the later bill number
            // wins, so only that one is named in the error.
            srcBillNoNoMap.put(sourceBillNo, billNo);
        }
        // The three IN conditions are independent, so an estimated receivable matches when its
        // organisation, type and number each appear in their own set, even if they come from
        // different pushed bills.
        QFilter filter = new QFilter("org", "in",  orgIds);
        filter.and(new QFilter("sourcebilltype", "in",  sourceBillTypes));
        filter.and(new QFilter("sourcebillno", "in",  sourceBillNos));
        //查询同组织、同源头的暂估应收单
        DynamicObjectCollection busArBillCol = QueryServiceHelper.query("ar_busbill", "id,sourcebillno,entry.id", new QFilter[]{filter});
        // The query selects "entry.id", so one estimated receivable with several entries returns
        // several rows carrying the same bill id.
        if (!busArBillCol.isEmpty()){
            // 存在相同来源的正向暂估应收单
            Set<Long> busArBillIdSet = new HashSet<>(busArBillCol.size());
            // Both sets remove repeated ids, so each bill and entry is sent once to the target
            // lookup.
            Set<Long> busArBillEntryIdSet = new HashSet<>(busArBillCol.size());
            for (DynamicObject busArBill : busArBillCol) {
                busArBillIdSet.add(busArBill.getLong("id"));
                busArBillEntryIdSet.add(busArBill.getLong("entry.id"));
            }
            //判断暂估应收单是否已生成过开票申请单
            Map<Long, List<Long>> TargetBillIdMap = BOTPHelper.loadNearTarBillIds("ar_busbill", "entry",
                busArBillIdSet.toArray(new Long[0]), busArBillEntryIdSet.toArray(new Long[0]), "sim_original_bill");
            // An estimated receivable counts as invoiced only when its bill id is a key of the
            // returned map.
            if (!TargetBillIdMap.isEmpty()){
                // Walks the query rows, not the distinct ids, so a matched bill with several
                // entries can add the same pushed bill number once per entry.
                for (DynamicObject busArBillInfo : busArBillCol) {
                    Long busArBillId = busArBillInfo.getLong("id");
                    if (!TargetBillIdMap.containsKey(busArBillId)){
                        continue;
                    }
                    String sourceBillNo = busArBillInfo.getString("sourcebillno");
                    // Traces back to the pushed bill through the shared source number; rows whose
                    // number maps to no pushed bill are skipped.
                    String finArBillNo = srcBillNoNoMap.get(sourceBillNo);
                    if (!StringUtils.isEmpty(finArBillNo)) {
                        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                            errMsg.append('、');
                        }
                        errMsg.append(finArBillNo);
                    }
                }
            }
        }
        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，存在同源且已开票的暂估应收单，财务应收单不允许再下推开票。",
                "ArBill2OriginalBillPlugin_1", "fi-ar-formplugin", errMsg.toString()));
        }
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        Date startTime = new Date();
        // One helper serves every bill of this pass and is cleared once after the loop, before the
        // batch call.
        ArBill2OriginalBillCommonUtil handler = getArBill2OriginalBillUtil();
        // 这个方法里有目标源单实体的管理信息的处理
        ExtendedDataEntity[] billExtendDataEntityArr = e.getTargetExtDataEntitySet()
            .FindByEntityKey(getTgtMainType().getName());
        // Source field properties; sourceMap is keyed by the value of the source "id" property,
        // which is how each target finds its source object.
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        HashMap<Object, DynamicObject> sourceMap = new HashMap<>(srcfldPro.size());
        // 处理扩展字段的数据，源单的在转换后已通过扩展字段传递到每一行中了。
        handler.fillSourceMap2(billExtendDataEntityArr, srcfldPro, sourceMap, getSrcMainType().getName());
        // 为了保证顺序的排序
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        // Each target gets originbillseq of the batch prefix plus a running index, so the third
        // target in the pass ends in "_2".
        int serialNo = 0;
        ArrayList<DynamicObject> entitys = new ArrayList<>(billExtendDataEntityArr.length);
        Date fillEndTime = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "fillSourceMap", timeDifferenceSecond(startTime, fillEndTime)));
        for (ExtendedDataEntity entity : billExtendDataEntityArr) {
            DynamicObject dataEntity = entity.getDataEntity();//表头
            @SuppressWarnings("unchecked")
            List<DynamicObject> sourceBillRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            // When a target merges rows from several sources, only the first ConvertSource row
            // picks the source object, so recamount comes from that source alone.
            DynamicObject sourceObj = sourceMap.get(srcfldPro.get("id").getValue(sourceBillRows.get(0)));
            handler.setRemark(dataEntity);
            handler.setBillNoByDB(dataEntity);
            // True when the header currency number is not "cny" (case ignored); then the discount
            // is converted with the exchange rate and foreign row data is filled.
            boolean isFrom = !(RMB.equalsIgnoreCase(dataEntity.getDynamicObject("fromcurr").getString("number")));
            handler.setBuyerAndSallerInfo(entity, sourceObj);
            handler.setConstantData(dataEntity, null);
            // Set before increment, so the first target gets index 0.
            dataEntity.set("originbillseq", batchNumber + serialNo);// 设置序列号
            serialNo++;

            // 因为转换时汇总的原因，不能在单据上的金额字段中取值。
            // 源单扩展字段中存放了所有行的信息，但没办法跟每一行对应起来，直接取源单上的金额
            BigDecimal recAmount = sourceObj.getBigDecimal("recamount");// 明细行金额分录的汇总值（未税、本位币）
            // For a newly built target the totals start at zero and are built only from the rows
            // below.
            BigDecimal invoiceAmount = BigDecimal.ZERO;// 价税合计
            BigDecimal totalTax = BigDecimal.ZERO;// 税额
            BigDecimal totalFromAmount = BigDecimal.ZERO;
            BigDecimal totalFromTax = BigDecimal.ZERO;

            // A target loaded from the database starts from its stored totals, so rows handled
            // here add on top of them; if queryOne finds nothing, the totals stay zero.
            if (dataEntity.getDataEntityState().getFromDatabase()) {
                // 非首次下推
                DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill",
                    String.join(",", "invoiceamount", "totaltax", "totalamount",
                        "foreigninvoiceamount", "foreigntax"),
                    new QFilter("id", "=", dataEntity.getPkValue()).toArray());
                if (bill != null) {
                    invoiceAmount = bill.getBigDecimal("invoiceamount");
                    totalTax = bill.getBigDecimal("totaltax");
                    totalFromAmount = bill.getBigDecimal("foreigninvoiceamount");
                    totalFromTax = bill.getBigDecimal("foreigntax");
                }
            }
            DynamicObjectCollection items = dataEntity
                .getDynamicObjectCollection("sim_original_bill_item");
            // seqIncrement renumbers from 1 and also counts inserted rows: lines A (discounted)
            // and B become A=1, discount row=2, B=3.
            if (items.size() > 0) {
                int seqIncrement = 0;
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject tgtEntryRow = items.get(i);
                    seqIncrement++;
                    tgtEntryRow.set("seq", seqIncrement);// 设置行号
                    // 单据上的“货物名称”获取时，找物料，如果物料没有，再找费用项目
                    setNameAndSpbm(handler, dataEntity, tgtEntryRow);
                    // 首先对税率进行调整范围：进入方法前税率不带百分号 0.080000 调整范围后 0.08，税率由税率率小数位，修改为百分比模式小数位。
                    BigDecimal rateValue = handler
                        .execTaxRate(new BigDecimal(tgtEntryRow.getString("taxrate"))
                            .divide(new BigDecimal("100"), 5, RoundingMode.HALF_UP).toPlainString());
                    // The same rateValue written back here is later the divisor that splits a
                    // discount into net amount and tax.
                    tgtEntryRow.set("taxrate", rateValue.toPlainString());
                    // 非赠品且折扣存在，满足该条件则进行「明细」拆分
                    String discountMode = tgtEntryRow.getString("discountmode");// 折扣模式
                    DynamicObject fromCurrency = (DynamicObject) dataEntity.get("fromcurr");
                    String quotation = (String) entity.getValue("quotation");
                    BigDecimal discountAmtWithTax;
                    if (isFrom) { // 外币
                        // quotation, exchange rate, the foreign discount and the currency all go
                        // to calToAmount to get the discount in local currency.
                        BigDecimal exrate = (BigDecimal) entity.getValue("exrate");
                        // 外币折扣金额按汇率换算为本位币
                        discountAmtWithTax = handler.calToAmount(quotation, exrate, tgtEntryRow.getBigDecimal("fromdiscountamount"), fromCurrency);
                    } else {
                        // In local currency the row discount is already the amount needed, so no
                        // conversion is made.
                        discountAmtWithTax = tgtEntryRow.getBigDecimal("discountamount");
                    }
                    // True only when the header value is exactly "1"; it picks taxamount over
                    // amount for remainvalidamount and is passed to both row builders.
                    boolean hsbzFlag = "1".equals(dataEntity.getString("hsbz"));
                    // 对折扣和赠品明细行拆分。若原币金额大于等于0(非纯减免场景)
                    if (recAmount.compareTo(BigDecimal.ZERO) >= 0
                            && !StringUtils.isBlank(discountMode)
                            && BigDecimal.ZERO.compareTo(discountAmtWithTax) != 0) { // 处理折扣、赠品
                        boolean isPresent = GIFT.equals(discountMode);// 是否为纯赠送
                        BigDecimal itemRmbDiscountAmount = tgtEntryRow.getBigDecimal("discountamount"); // 目标单行上的折扣金额 一定为本位币
                        BigDecimal itemTaxAmount = tgtEntryRow.getBigDecimal("taxamount");
                        // 存在行折扣完全减免的情况。
                        boolean isAllDiscount = BigDecimal.ZERO.compareTo(itemTaxAmount.subtract(itemRmbDiscountAmount)) == 0;
                        DynamicObject discountItemNew;
                        // 折扣类型为赠送 或者 折扣金额等于商品金额
                        if (isPresent || isAllDiscount) {// 添加赠送明细
                            seqIncrement++;
                            discountItemNew = handler.dealPresentItem(handler, isFrom,
                                    seqIncrement, tgtEntryRow, hsbzFlag);
                        } else {// 设置折扣行的未税、含税金额、折扣金额和四级科目
                            // The discount fields are cleared on the original row before
                            // createNewRow reads it, so the new discount row is built without
                            // them.
                            tgtEntryRow.set("discountamount", null);
                            tgtEntryRow.set("discountrate", null);
                            // 折扣的含税金额可根据 折扣金额 和税率 进行计算金额和税额字段
                            BigDecimal discountAmount = discountAmtWithTax.divide(
                                    BigDecimal.ONE.add(rateValue), IMC_AMT_PRECISION, RoundingMode.HALF_UP);
                            BigDecimal discountTax = discountAmtWithTax.subtract(discountAmount);
                            seqIncrement++;
                            discountItemNew = handler.createNewRow(seqIncrement, tgtEntryRow,
                                    discountAmtWithTax, discountAmount, discountTax, null, hsbzFlag);
                            // 若为含税金额，则将明细行汇总值累加折扣行即可体现总金额
                            totalTax = totalTax.add(discountItemNew.getBigDecimal("tax"));
                            totalTax = totalTax.add(tgtEntryRow.getBigDecimal("tax"));
                            invoiceAmount = invoiceAmount.add(discountItemNew.getBigDecimal("amount"));
                            invoiceAmount = invoiceAmount.add(tgtEntryRow.getBigDecimal("amount"));
                            // 当前币不为人民币，也需要处理原币
                            if (isFrom) {
                                // Foreign values for the new row are filled only in foreign
                                // currency, but its foreign amount and tax are added to the totals
                                // either way.
                                handler.dealItemFromInfo(discountItemNew, rateValue, tgtEntryRow, fromCurrency);
                            }
                            totalFromAmount = totalFromAmount.add(discountItemNew.getBigDecimal("fromamount"));
                            totalFromTax = totalFromTax.add(discountItemNew.getBigDecimal("fromtax"));
                            totalFromAmount = totalFromAmount.add(tgtEntryRow.getBigDecimal("fromamount"));
                            totalFromTax = totalFromTax.add(tgtEntryRow.getBigDecimal("fromtax"));
                        }
                        // Moves the index onto the inserted row so the next pass starts at the
                        // following original line; items.size() grows, so no original row is
                        // dropped.
                        i++;
                        items.add(i, discountItemNew);
                    } else { // 正常行汇总税额、汇总价税合计以及原币
                        // Rows without a split add their own local and foreign amounts and taxes.
                        invoiceAmount = invoiceAmount.add(tgtEntryRow.getBigDecimal("amount"));
                        totalTax = totalTax.add(tgtEntryRow.getBigDecimal("tax"));
                        totalFromAmount = totalFromAmount.add(tgtEntryRow.getBigDecimal("fromamount"));
                        totalFromTax = totalFromTax.add(tgtEntryRow.getBigDecimal("fromtax"));
                    }
                    // 设置金额到剩余可开票数
                    if (hsbzFlag) {
                        // The remaining amount open for invoicing is the tax-inclusive amount when
                        // the flag is set and the net amount otherwise.
                        tgtEntryRow.set("remainvalidamount", tgtEntryRow.get("taxamount"));
                    } else {
                        tgtEntryRow.set("remainvalidamount", tgtEntryRow.get("amount"));
                    }
                    // 存原含税金额
                    tgtEntryRow.set("orifromtaxamount", tgtEntryRow.getBigDecimal("fromtaxamount"));
                    // The original tax-inclusive amounts are saved before the discount fields are
                    // zeroed below.
                    tgtEntryRow.set("oritaxamount", tgtEntryRow.getBigDecimal("taxamount"));
                    //剩余可开票数量
                    tgtEntryRow.set("remainvalidnum", tgtEntryRow.get("num"));
                    //剩余可开票税额
                    tgtEntryRow.set("remainvalidtax", tgtEntryRow.get("tax"));
                    // 清空折扣、赠品用
                    tgtEntryRow.set("discountamount", 0);
                    // Both discount fields end as zero on every processed original row, whichever
                    // branch ran.
                    tgtEntryRow.set("fromdiscountamount", 0);
                }
            }
            // 设置本位币（含税）金额、本位币税额、目标单原币、外币合计、外币税额
            handler.setCurrencyAndAmount(entity, invoiceAmount, totalTax);
            // 设置外币信息
            entity.setValue("foreigninvoiceamount", totalFromAmount);
            // The foreign total is foreigninvoiceamount plus foreigntax, for example 100 + 13 =
            // 113.
            entity.setValue("foreigntax", totalFromTax);
            entity.setValue("foreigntotalamount", totalFromAmount.add(totalFromTax));
            entitys.add(dataEntity);
        }
        // Called once, after every target of this pass has been built.
        handler.clear();
        Date dealEndTime = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "dealItem", timeDifferenceSecond(fillEndTime, dealEndTime)));
        // 调用接口执行校验&匹配开具、红字信息表
        setOriginalBillValueByInvoke(entitys, handler);
        Date matchEndTime = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "matchInterface", timeDifferenceSecond(dealEndTime, matchEndTime)));
    }

    /**
     * Picks the goods name and spbm from the material ("materielfield") or the expense item; when
     * both names are filled, bothItemExistChooseMaterial picks one and the other reference is
     * cleared from the row.
     */
    private void setNameAndSpbm(ArBill2OriginalBillCommonUtil handler, DynamicObject dataEntity, DynamicObject tgtEntryRow) {
        String expenseItemName = null;
        String materialName = null;
        String materialNumber = null;
        String expenseNumber = null;
        DynamicObject itemMaterial = tgtEntryRow.getDynamicObject("materielfield");
        if (null != itemMaterial) {
            materialName = itemMaterial.getString("name");
            materialNumber = itemMaterial.getString("number");
        }
        DynamicObject itemExpense = tgtEntryRow.getDynamicObject("expenseitem");
        if (null != itemExpense) {
            expenseItemName = itemExpense.getString("name");
            expenseNumber = itemExpense.getString("number");
        }
        String name;
        // 物料和费用项目都有。
        if (StringUtils.isNotBlank(materialName) && StringUtils.isNotBlank(expenseItemName)) {
            boolean isChooseMaterial = handler.bothItemExistChooseMaterial(dataEntity);
            name = isChooseMaterial ? materialName : expenseItemName;
            if (isChooseMaterial) {
                tgtEntryRow.set("expenseitem", null);
                tgtEntryRow.set("spbm", materialNumber);
            } else {
                tgtEntryRow.set("materielfield", null);
                tgtEntryRow.set("spbm", expenseNumber);
            }
        } else {
            // With only one usable name, the material name wins unless it is blank; spbm is set
            // from the material and then replaced by the expense item number whenever both objects
            // are present.
            name = StringUtils.isBlank(materialName) ? expenseItemName : materialName;
            if (null != itemMaterial) {
                tgtEntryRow.set("spbm", itemMaterial.getString("number"));
            }
            if (null != itemExpense) {
                tgtEntryRow.set("spbm", itemExpense.getString("number"));
            }
        }
        // 设置默认的原始货物名称、货物名称
        tgtEntryRow.set("origoodsname", name);
        // origoodsname is always overwritten, but goodsname is filled only when it is blank, so a
        // name already carried from the source is kept.
        if (StringUtils.isBlank(tgtEntryRow.getString("goodsname"))) {
            tgtEntryRow.set("goodsname", name);
        }
    }

    /**
     * 按每批500张调用工具类设置开票申请单数据
     * 
     * @param entitys 开票申请单单据实体
     * @param handler ArBill2OriginalBillCommonUtil 工具类
     */
    public void setOriginalBillValueByInvoke(List<DynamicObject> entitys,
        ArBill2OriginalBillCommonUtil handler) {
        // Sends full batches as they fill: 1,201 bills go out as 500, 500 and 201.
        ArrayList<DynamicObject> partList = new ArrayList<>(1000);
        for (DynamicObject bill : entitys) {
            partList.add(bill);
            if (partList.size() == 500) {
                handler.setOriginalBillValueByInvoke(partList);
                partList.clear();
            }
        }
        // Sends the leftover batch that is smaller than 500; nothing is sent for an empty list.
        if (partList.size() > 0) {
            handler.setOriginalBillValueByInvoke(partList);
        }
    }

    /**
     * 获取开票申请单转换工具类
     * 
     * @return ArBill2OriginalBillCommonUtil
     */
    public ArBill2OriginalBillCommonUtil getArBill2OriginalBillUtil() {
        // Returns a new instance on every call, so callers that need shared state must keep the
        // reference they get.
        return new ArBill2OriginalBillCommonUtil();
    }

    /**
     * 参数控制单据上限，未配置或配置无效时为1000
     */
    private int queryBatchBillLimit(){

        // Reads the first "ArBillPushLimit" entry from "invsm_param_configuration"; "200" gives
        // 200, while a missing entry or text such as "abc" falls back to 1000.
        QFilter filter = new QFilter("config_key","=","ArBillPushLimit");
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type,config_key,config_value", new QFilter[] { filter });
        if (collection.length == 0) {
            return 1000;
        }else{
            try {
                String limit = collection[0].getString("config_value");
                // The parsed value is used as is, so 0 rejects any push of at least one bill.
                return Integer.parseInt(limit);
            }catch (Exception e){
                return 1000;
            }
        }
    }

    /*
     * 获取时间差（秒）
     */
    public static int timeDifferenceSecond(Date date1, Date date2) {
        // Integer division truncates, so 1,999 ms counts as 1 second.
        long difSecond = (date2.getTime() - date1.getTime()) / 1000;
        return (int) difSecond;
    }
}
