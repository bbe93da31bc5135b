package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的应收/应付初始化设置（ar_init / ap_init）：启用日期、当前期间日期、本位币、汇率表、是否结束初始化
 */
public class InitHelper {

    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        this.init = BusinessDataServiceHelper.loadSingle(initEntity, "id,org,startdate,currentdate,standardcurrency,exratetable,isfinishinit",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public DynamicObject getInit() {
        return init;
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
