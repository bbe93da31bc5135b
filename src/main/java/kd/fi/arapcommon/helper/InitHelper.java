package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的应收/应付初始化信息（ar_init / ap_init）：启用日期、当前期间日期、是否结束初始化
 */
public class InitHelper {

    private final DynamicObject init;

    public InitHelper(long orgId, String entity) {
        this.init = BusinessDataServiceHelper.loadSingleFromCache(entity, "startdate,currentdate,isfinishinit,standardcurrency",
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }
}
