/*
 * Two static helpers for bad-debt work. getPeriods turns an organization's accrual records with
 * accrual status "1" into the distinct periods they point at, loaded from bd_period in begin-date
 * order. merge folds several lists of opening entries into one list, summing the amount pairs of
 * entries that share a merge key.
 */
package kd.fi.ar.business.baddebt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 坏账工具
 */
public class BaddebtHelper {

    /**
     * 组织已计提过坏账的期间（按期间开始日期排序），用作坏账准备台账的期间选项；组织为空时返回 null
     */
    public static DynamicObject[] getPeriods(long orgId) {
        // Zero counts as no organization, and the result is then null rather than an empty array,
        // so callers must check for null.
        if (orgId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("accrualstatus", "=", "1"));
        // Several accrual records can point at the same period, so the set drops repeats;
        // insertion order does not matter because the load sorts by begindate.
        Set<Object> periodIds = new LinkedHashSet<>();
        for (DynamicObject accrue : QueryServiceHelper.query("ar_baddebtaccrue", "period", filter.toArray())) {
            if (accrue.get("period") != null) {
                periodIds.add(accrue.get("period"));
            }
        }
        List<Object> ids = new ArrayList<>(periodIds);
        return BusinessDataServiceHelper.load("bd_period", "id,name,begindate", new QFilter[] {new QFilter("id", "in", ids)}, "begindate");
    }

    /**
     * 合并期初明细：同一往来类型、往来户、币别的金额相加，按首次出现的顺序
     */
    @SafeVarargs
    public static List<InitEntryInfo> merge(List<InitEntryInfo>... details) {
        Map<MergeKey, InitAmtPair> merged = new LinkedHashMap<>();
        for (List<InitEntryInfo> detail : details) {
            for (InitEntryInfo info : detail) {
                // Entries with equal keys share one InitAmtPair, and add skips null slots.
                // Example: lists holding key K with receivable 100 and 50 give one K entry of 150.
                merged.computeIfAbsent(info.getMergeKey(), k -> new InitAmtPair()).add((InitAmtPair) info.getAmtPair());
            }
        }
        List<InitEntryInfo> entries = new ArrayList<>(merged.size());
        merged.forEach((key, pair) -> entries.add(new InitEntryInfo(key, pair)));
        return entries;
    }
}
