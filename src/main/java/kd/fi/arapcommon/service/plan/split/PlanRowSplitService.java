/*
 * Rebuilds the receivable plan entries from the payment-condition instalments. Detail rows are
 * grouped by the configured split dimensions. With more than one group, each group gets its own
 * full set of instalments; the groups are numbered 1 to n in first-seen order, and the number is
 * written to both detail and plan rows. Otherwise a single set covers the bill with dimension 0.
 * Plan rows are resized to instalments × groups, amounts are converted to local currency per row,
 * the last instalment of each set takes the remainder, and the header due date becomes the latest
 * instalment date.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * 收款计划拆分（扩展点 FI_AR_PLANENTRY_SPLIT 的产品实现）：按收款条件把应收金额拆为计划行（planentity），
 * 明细行按拆分维度分为多组时各组各自拆分（计划行 p_splitdimensionid 即其明细行的 e_splitdimensionid），最后一期取剩余金额避免尾差；本位币金额按汇率折算（间接报价时除以汇率）；到期日取各期最晚的一期。冲销单不拆分。
 */
public class PlanRowSplitService implements IPlanRowSplit {

    /**
     * Single shared instance; the class keeps no per-call state in fields.
     */
    private static final PlanRowSplitService INSTANCE = new PlanRowSplitService();

    public static PlanRowSplitService getInstance() {
        return INSTANCE;
    }

    @Override
    public void splitPlanEntry(IFormView view) {
        IDataModel model = view.getModel();
        // Written-off bills keep their existing plan rows.
        if (Boolean.TRUE.equals(model.getValue("iswrittenoff"))) {
            return;
        }
        DynamicObject bill = model.getDataEntity(true);
        FinPlanRowService service = BeanFactory.getBean(FinPlanRowService.class);
        // Instalments are computed once from the header amount. Split groups reuse only their
        // ratios and due dates.
        List<PlanRow> planRows = service.calculatePlanRows(bill, service.getTermsDate(bill));
        // 明细行按拆分维度（按核心单据号拆分时的核心单据号、ID，及拆分方案的单据字段）分组，多于一组时各组按收款条件各自拆分
        Map<String, String> dimensions = dimensionMappings(model);
        DynamicObjectCollection entry = model.getEntryEntity("entry");
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : entry) {
            List<Object> key = new ArrayList<>();
            for (String field : dimensions.keySet()) {
                Object value = row.get(field);
                // Referenced objects are keyed by primary key, so rows pointing to the same record
                // fall into one group.
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // LinkedHashMap keeps first-seen order, which fixes each group's dimension number.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        // With no dimensions, every row has an empty key, which gives one group and no split. An
        // empty entry also gives no split.
        boolean split = groups.size() > 1;
        List<List<DynamicObject>> groupList = split ? new ArrayList<>(groups.values()) : Collections.singletonList(entry);
        // For example, 2 instalments and 3 groups give 6 plan rows.
        int total = planRows.size() * groupList.size();
        int count = model.getEntryRowCount("planentity");
        if (total > count) {
            model.batchCreateNewEntryRow("planentity", total - count);
        } else if (total < count) {
            // Surplus rows are removed from the end, highest index first.
            int[] rows = new int[count - total];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = count - 1 - i;
            }
            model.deleteEntryRows("planentity", rows);
        }
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate");
        // An indirect quotation divides by the rate. A zero rate falls back to multiplying.
        boolean indirect = "1".equals(model.getValue("quotation")) && rate.signum() != 0;
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        int localPrecision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal restAmt = null;
        BigDecimal restLocal = null;
        BigDecimal groupAmt = null;
        DynamicObject settleType = (DynamicObject) model.getValue("settlementtype");
        Date maxDueDate = null;
        for (int i = 0; i < total; i++) {
            // Row index i maps to instalment i mod n and group i div n. With 2 instalments, i = 4
            // is the first instalment of the third group, dimension 3.
            int t = i % planRows.size();
            List<DynamicObject> group = groupList.get(i / planRows.size());
            int dimensionId = split ? i / planRows.size() + 1 : 0;
            // Each group's first instalment resets the remaining amounts to the group totals, or
            // to the header totals when not split. It also stamps the group's detail rows with the
            // group's dimension number.
            if (t == 0) {
                restAmt = split ? sum(group, "e_recamount") : (BigDecimal) model.getValue("recamount");
                restLocal = split ? sum(group, "e_reclocalamt") : (BigDecimal) model.getValue("reclocalamt");
                groupAmt = restAmt;
                group.forEach(row -> row.set("e_splitdimensionid", dimensionId));
            }
            PlanRow planRow = planRows.get(t);
            // Split groups scale their own total by the ratio; the unsplit case uses the
            // precomputed amount.
            BigDecimal amt = split ? groupAmt.multiply(planRow.getRate()).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP) : planRow.getPlanAmt();
            BigDecimal local;
            // The last instalment takes whatever is left, so a group of 100.00 at
            // 33.33/33.33/33.34% gets 33.33, 33.33 and 33.34. Local amounts settle the same way.
            if (t == planRows.size() - 1) {
                amt = restAmt;
                local = restLocal;
            } else {
                // For example, an amount of 30.00 at rate 7 gives 210.00 when multiplying, or 4.29
                // when dividing at two places.
                local = indirect ? amt.divide(rate, localPrecision, RoundingMode.HALF_UP) : amt.multiply(rate).setScale(localPrecision, RoundingMode.HALF_UP);
                restAmt = restAmt.subtract(amt);
                restLocal = restLocal.subtract(local);
            }
            model.beginInit();
            model.setValue("p_recrate", planRow.getRate(), i);
            model.setValue("planpricetax", amt, i);
            model.endInit();
            DynamicObject plan = model.getEntryEntity("planentity").get(i);
            plan.set("p_splitdimensionid", dimensionId);
            for (Map.Entry<String, String> dimension : split ? dimensions.entrySet() : Collections.<Map.Entry<String, String>>emptySet()) {
                // Dimension values are copied from the group's first row, which shares them with
                // every row in its group.
                plan.set(dimension.getValue(), group.get(0).get(dimension.getKey()));
            }
            model.setValue("planpricetaxloc", local, i);
            // Unsettled and unlocked amounts start at the full plan amount.
            model.setValue("unplansettleamt", amt, i);
            model.setValue("unplansettlelocamt", local, i);
            model.setValue("unplanlockamt", amt, i);
            model.setValue("planduedate", planRow.getDueDate(), i);
            // An existing plan settlement type is kept; only empty ones take the header's type.
            if (settleType != null && model.getValue("plansettletype", i) == null) {
                model.setValue("plansettletype", settleType.getPkValue(), i);
            }
            PlanSplitAndFiller.filled(plan);
            if (planRow.getDueDate() != null && (maxDueDate == null || planRow.getDueDate().after(maxDueDate))) {
                maxDueDate = planRow.getDueDate();
            }
        }
        // The header due date is left unchanged when no instalment has a due date.
        if (maxDueDate != null) {
            model.setValue("duedate", maxDueDate);
        }
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        // An empty group sums to zero.
        return rows.stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 拆分维度：单据字段 → 计划字段（FinArBillPropertyChangeHandler 在其变化时重新拆分） */
    private static Map<String, String> dimensionMappings(IDataModel model) {
        Map<String, String> mappings = new LinkedHashMap<>(4);
        // Core-bill fields are added first. Scheme mappings added afterwards can replace them for
        // the same bill field.
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            mappings.put("e_corebillno", "plancorebillno");
            mappings.put("corebillid", "plancorebillid");
        }
        DynamicObject splitScheme = (DynamicObject) model.getValue("splitscheme");
        if (splitScheme != null) {
            mappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitScheme.getLong("id"), splitScheme.getDynamicObjectType()));
        }
        return mappings;
    }
}
