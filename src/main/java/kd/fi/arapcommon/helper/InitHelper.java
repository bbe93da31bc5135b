package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的应收/应付初始化设置（ar_init / ap_init）：启用日期、当前期间日期、本位币、汇率表、是否结束初始化
 */
public class InitHelper {

    private final long orgId;
    private final DynamicObject init;

    public InitHelper(long orgId, String entity) {
        this.orgId = orgId;
        this.init = BusinessDataServiceHelper.loadSingle(entity, "id,org,startdate,currentdate,standardcurrency,exratetable,isfinishinit",
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public DynamicObject getInit() {
        return init;
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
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

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    /** 账期校验：组织须有初始化设置且已设启用日期 */
    public void checkInit() {
        if (init == null || getStartDate() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s未设置应收启用日期。", "InitHelper_0", "fi-arapcommon"), orgId));
        }
    }
}
