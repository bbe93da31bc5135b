/*
 * Two validators read one rule entry of an accrual scheme, collect the entries that its aging
 * start field and condition fields belong to, and test that set against the finance receivable
 * bill's detail and plan entries. The other two methods move accrual forward: one finds the period
 * a frequency's number of periods after a given one, and the other creates an accrual record for
 * that period unless one already exists.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.enums.FrequencyEnum;

/**
 * 坏账计提工具：计提期间、计提状态与计提方案字段的校验
 */
public class BadDebtAccrualHelper {

    /** 财务应收单的明细分录 */
    private static final String MATERIAL_ENTRY = "entry";

    /** 财务应收单的收款计划分录 */
    private static final String PLAN_ENTRY = "planentity";

    /**
     * 计提方案卡片中账龄起算日和计提条件所用字段不能同时来自明细分录和收款计划分录
     */
    public static boolean validateFinArBillPlanIsSameEntry(MainEntityType entityType, DynamicObject ruleEntry) {
        Set<String> entries = getFieldEntries(entityType, ruleEntry);
        return !(entries.contains(MATERIAL_ENTRY) && entries.contains(PLAN_ENTRY));
    }

    /**
     * 计提方案卡片所用分录字段须与组织的结算模式一致：按明细结算不能用收款计划字段，按收款计划结算不能用明细字段
     */
    public static boolean validateSchemeFieldIsMatchOrgSettleModel(MainEntityType entityType, DynamicObject ruleEntry, boolean isMaterialSettle) {
        Set<String> entries = getFieldEntries(entityType, ruleEntry);
        return isMaterialSettle ? !entries.contains(PLAN_ENTRY) : !entries.contains(MATERIAL_ENTRY);
    }

    /** 卡片的账龄起算日字段和计提条件字段所在的分录 */
    private static Set<String> getFieldEntries(MainEntityType entityType, DynamicObject ruleEntry) {
        List<String> fields = new ArrayList<>();
        fields.add(ruleEntry.getString("c_agingstartdate"));
        String condition = ruleEntry.getString("c_condition_tag");
        // An empty condition tag adds no fields; otherwise it is parsed from JSON, and each filter
        // row's field name is added.
        CRCondition crCondition = condition.isEmpty() ? null : SerializationUtils.fromJsonString(condition, CRCondition.class);
        if (crCondition != null && crCondition.getFilterCondition() != null) {
            for (SimpleFilterRow row : crCondition.getFilterCondition().getFilterRow()) {
                fields.add(row.getFieldName());
            }
        }
        Set<String> entries = new HashSet<>();
        for (String field : fields) {
            if (field == null || field.isEmpty()) {
                continue;
            }
            // Only the part before the first dot is looked up, so a path such as entry.e_material
            // resolves to entry itself.
            String first = field.split("\\.")[0];
            IDataEntityProperty prop = entityType.findProperty(first);
            // An entry property counts under its own name, and a field whose parent is not the
            // main type counts under that parent's name; header fields and unknown names add
            // nothing.
            if (prop instanceof EntryProp) {
                entries.add(first);
            } else if (prop != null && prop.getParent() != entityType) {
                entries.add(prop.getParent().getName());
            }
        }
        return entries;
    }

    /**
     * 按计提频率取下一计提期间：同一期间类型中当前期间之后的第 1（月）、3（季）或 12（年）个期间；没有时返回 null
     */
    public static DynamicObject getNextAccrualPeriod(Long periodId, String frequency) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        if (period == null) {
            return null;
        }
        // Only periods that begin strictly after the given one, and of the same period type when
        // it has one, are loaded, in begin-date order.
        QFilter filter = new QFilter("begindate", ">", period.getDate("begindate"));
        if (period.get("periodtype") != null) {
            filter.and(new QFilter("periodtype", "=", period.get("periodtype")));
        }
        DynamicObject[] later = BusinessDataServiceHelper.load("bd_period", "id,name,begindate,enddate", filter.toArray(), "begindate");
        int step = FrequencyEnum.of(frequency).getMonths();
        // The step counts periods, not calendar months: a quarterly code takes the third later
        // period, and fewer than three later periods give null; an unknown code steps one period.
        return later.length >= step ? later[step - 1] : null;
    }

    /**
     * 新增组织下一计提期间的坏账计提记录（未计提）；已有记录时不重复新增
     */
    public static void insertNextPeriodBadDebtAccrue(Long orgId, Long nextPeriodId, Long periodId, Long schemeId, Boolean isPeriod,
        String periodName, Long exrateTableId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("period", "=", nextPeriodId));
        // Existence is checked by organization and next period only, whatever the scheme or
        // previous period.
        if (BusinessDataServiceHelper.loadSingle("ar_baddebtaccrue", "id", filter.toArray()) != null) {
            return;
        }
        DynamicObject accrue = BusinessDataServiceHelper.newDynamicObject("ar_baddebtaccrue");
        accrue.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        accrue.set("period", BusinessDataServiceHelper.loadSingle(nextPeriodId, "bd_period"));
        accrue.set("preperiod", BusinessDataServiceHelper.loadSingle(periodId, "bd_period"));
        // A null or zero scheme id leaves the scheme empty instead of loading it.
        accrue.set("accrualscheme", schemeId == null || schemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, "ar_baddebtaccrualplan"));
        accrue.set("isperiod", isPeriod);
        accrue.set("periodname", periodName);
        accrue.set("exratetable", BusinessDataServiceHelper.loadSingle(exrateTableId, "bd_exratetable"));
        // New records start with accrual status "0", while BaddebtHelper.getPeriods lists only
        // periods whose status is "1".
        accrue.set("accrualstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {accrue});
    }
}
