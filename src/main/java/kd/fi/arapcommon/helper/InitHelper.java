package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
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

    public DynamicObject getInit() {
        return init;
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /** 组织须有初始化设置且已设启用日期 */
    public void checkInit() {
        if (init == null || getStartDate() == null) {
            throw new KDBizException(ResManager.loadKDString("组织未设置应收启用日期，请维护初始化设置。", "InitHelper_0", "fi-arapcommon"));
        }
    }
}
