/*
 * Looks up exchange rates, registers F7 selection filters on base-data fields, checks the current
 * user's permissions and lists base-data versions. getExchangeRate and getExchangeRateMap share
 * findExchangeRate, which queries bd_exrate_tree for the rate table and currency pair and picks
 * the latest row effective on the given day. Both return one without a query when the two
 * currencies are the same. The filter methods only register listeners, so each filter is built
 * when the user opens the selection list.
 */
package kd.fi.arapcommon.helper;

import kd.bos.servicehelper.QueryServiceHelper;

import java.util.List;

import java.util.ArrayList;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料工具：汇率
 */
public class BaseDataHelper {

    /**
     * 汇率表中原币到目标币在指定日期生效的汇率（bd_exrate_tree：生效日期不晚于该日期的最近一条），没有时为 null
     */
    public static BigDecimal getExchangeRate(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        if (srcCurrencyId == destCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = findExchangeRate(exrateTableId, srcCurrencyId, destCurrencyId, date);
        // Null means no rate row covers the date; callers must handle it rather than treat it as
        // one.
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    /**
     * 汇率及报价方式（bd_exrate_tree 的 quotetype 为真时间接报价）
     *
     * @return quoteType 是否间接报价；exchangeRate 汇率，原币与本币相同时为 1，找不到时为空
     */
    public static Map<String, Object> getExchangeRateMap(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        Map<String, Object> result = new HashMap<>(2);
        // Same currency skips the query, so quoteType is false and the rate is one.
        DynamicObject rate = srcCurrencyId == destCurrencyId ? null : findExchangeRate(exrateTableId, srcCurrencyId, destCurrencyId, date);
        result.put("quoteType", rate != null && rate.getBoolean("quotetype"));
        result.put("exchangeRate", srcCurrencyId == destCurrencyId ? BigDecimal.ONE : rate == null ? null : rate.getBigDecimal("excval"));
        return result;
    }

    /** 生效日期不晚于该日期、未失效的最近一条汇率 */
    private static DynamicObject findExchangeRate(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        QFilter filter = new QFilter("exctable", "=", exrateTableId).and(new QFilter("orgcur", "=", srcCurrencyId))
                .and(new QFilter("cur", "=", destCurrencyId));
        // With a null date no date condition is added, and the row with the newest effective date
        // is returned regardless of expiry.
        if (date != null) {
            date = kd.fi.arapcommon.util.DateUtils.truncate(date); // 汇率按日生效
            filter = filter.and(new QFilter("effectdate", "<=", date))
                .and(new QFilter("expirydate", ">=", date).or(new QFilter("expirydate", "is null", null)));
        }
        // Sorting by effective date descending makes the first row the nearest one not after the
        // date: with rows effective from day 1 and day 60 and a date of day 45, only the day-1 row
        // passes the filter and is returned.
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate_tree", "excval,quotetype,effectdate", filter.toArray(), "effectdate desc");
        return rates.length == 0 ? null : rates[0];
    }

    /** 物料版本只能选当前行物料的版本 */
    public static void filterMaterialVersion(IDataModel model, BasedataEdit materialVersionEdit, String appId) {
        materialVersionEdit.addBeforeF7SelectListener(evt -> {
            // The material is read from the current row of entry when the list opens, so each row
            // gets its own version filter; with no material the list stays unfiltered.
            DynamicObject material = (DynamicObject) model.getValue("e_material", model.getEntryCurrentRowIndex("entry"));
            if (material != null) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                    .setFilter(new QFilter("material", "=", material.getPkValue()));
            }
        });
    }

    /** 当前用户在组织中是否有业务对象的权限项 */
    public static boolean checkCurrentUserPermission(Long orgId, String appId, String entity, String permItem) {
        // The permission service returns 1 when the user holds the item; any other value counts as
        // no permission.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entity, permItem) == 1;
    }

    /** 当前用户在所有组织中是否都有业务对象的权限项 */
    public static boolean checkCurrentUserPermission(String appId, String entity, String permItem, Set<Long> orgIds) {
        // Stops at the first org without the permission; an empty set of orgs returns true.
        for (Long orgId : orgIds) {
            if (!checkCurrentUserPermission(orgId, appId, entity, permItem)) {
                return false;
            }
        }
        return true;
    }

    /** 税率只能选业务日期有效的 */
    public static void taxratefilter(Date bizDate, BasedataEdit taxRateEdit) {
        taxRateEdit.addBeforeF7SelectListener(e -> {
            // bizDate is captured when the listener is registered, so later changes to the form's
            // business date do not change this filter.
            if (bizDate != null) {
                Date day = kd.fi.arapcommon.util.DateUtils.truncate(bizDate); // 税率按日有效
                QFilter filter = new QFilter("activedate", "<=", day)
                    .and(new QFilter("expdate", ">=", day).or(new QFilter("expdate", "is null", null)));
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        });
    }

    /** 组织可用的基础资料：该组织创建的、分配给该组织的或共享的（平台的基础资料控制策略） */
    public static QFilter getBasedataFilter(String entity, Long orgId) {
        return kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    /** 与主资料同一 masterid 的各版本基础资料 id */
    public static List<Long> getBaseDataIds(String entity, Long masterId) {
        List<Long> ids = new ArrayList<>();
        // Ids follow query order; an unknown master id yields an empty list.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("masterid", "=", masterId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
