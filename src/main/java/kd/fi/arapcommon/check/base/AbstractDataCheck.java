/*
 * Runs a data check over loaded bills. Subclasses name the entity, the fields to load and the
 * filter, and choose whether bills are checked one at a time or as a single list. execute loads
 * the bills, collects one result per bill and keys the results by bill number. The organization
 * scope set through setOrgIds becomes a filter in getBaseFilter.
 */
package kd.fi.arapcommon.check.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据校验基类：按 getEntityName、listSelector、getExtendQFilter 查询单据，
 * 逐张（isBatch 为 false）或整批交给 dataCheck 校验。
 */
public abstract class AbstractDataCheck {
    private Collection<Long> orgIds;

    public abstract String getEntityName();

    public abstract List<String> listSelector();

    public abstract QFilter getExtendQFilter();

    public abstract boolean isBatch();

    public abstract DataCheckResult dataCheck(DynamicObject bill);

    public abstract List<DataCheckResult> dataCheck(List<DynamicObject> billList);

    /** 校验范围内的组织，空为全部 */
    public void setOrgIds(Collection<Long> orgIds) {
        this.orgIds = orgIds;
    }

    /** 单据范围：校验的组织 */
    public QFilter getBaseFilter() {
        return orgIds == null || orgIds.isEmpty() ? new QFilter("1", "=", 1) : new QFilter("org", "in", orgIds);
    }

    /**
     * 执行校验
     * @return 单据编号 → 校验结果
     */
    public Map<String, DataCheckResult> execute() {
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntityName(), String.join(",", listSelector()),
                new QFilter[] {getExtendQFilter()});
        List<DataCheckResult> results = new ArrayList<>(bills.length);
        if (isBatch()) {
            List<DynamicObject> billList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                billList.add(bill);
            }
            // In batch mode the returned list must hold one result per bill, in load order,
            // because results are paired with bills by index below. A shorter list makes
            // results.get fail.
            results.addAll(dataCheck(billList));
        } else {
            for (DynamicObject bill : bills) {
                results.add(dataCheck(bill));
            }
        }
        // Entries keep the order in which bills were loaded. If two bills share a number, only the
        // later result is kept.
        Map<String, DataCheckResult> byBill = new LinkedHashMap<>();
        for (int i = 0; i < bills.length; i++) {
            byBill.put(bills[i].getString("billno"), results.get(i));
        }
        return byBill;
    }
}
