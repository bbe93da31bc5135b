package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的初始化设置（ar_init / ap_init）：启用日期、当前期间日期、本位币、汇率表、是否结束初始化
 */
public class InitHelper {
    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        this.init = BusinessDataServiceHelper.loadSingle(initEntity,
            "id,org,startdate,currentdate,standardcurrency,exratetable,isfinishinit",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public DynamicObject getInit() {
        return init;
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /** 初始化设置须有启用日期、本位币和汇率表 */
    public void checkInit() {
        if (init == null || getStartDate() == null || getStandardCurrency() == null || getExrateTable() == null) {
            throw new KDBizException(ResManager.loadKDString("组织的初始化设置不完整，请维护启用日期、本位币和汇率表。",
                "InitHelper_0", "fi-arapcommon"));
        }
    }
}
