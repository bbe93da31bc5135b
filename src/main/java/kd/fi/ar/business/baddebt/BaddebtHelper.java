package kd.fi.ar.business.baddebt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 坏账工具
 */
public class BaddebtHelper {

    /**
     * 组织已计提过坏账的期间（按期间开始日期排序），用作坏账准备台账的期间选项；组织为空时返回 null
     */
    public static DynamicObject[] getPeriods(long orgId) {
        if (orgId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("accrualstatus", "=", "1"));
        Set<Object> periodIds = new LinkedHashSet<>();
        for (DynamicObject accrue : QueryServiceHelper.query("ar_baddebtaccrue", "period", filter.toArray())) {
            if (accrue.get("period") != null) {
                periodIds.add(accrue.get("period"));
            }
        }
        List<Object> ids = new ArrayList<>(periodIds);
        return BusinessDataServiceHelper.load("bd_period", "id,name,begindate", new QFilter[] {new QFilter("id", "in", ids)}, "begindate");
    }
}
