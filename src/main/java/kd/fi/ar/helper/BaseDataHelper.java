/*
 * Supplies receivable-side base data: an exchange rate read through the organisation's receivable
 * init settings, the default settlement type, and permission checks that fix the app to "ar"
 * before handing off to the inherited helper.
 */
package kd.fi.ar.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 应收基础资料工具
 */
public class BaseDataHelper extends kd.fi.arapcommon.helper.BaseDataHelper {

    /**
     * 按组织应收初始化设置的汇率表取原币到本位币的汇率
     */
    public static BigDecimal getExchangeRate(long currencyId, long baseCurrencyId, long orgId, Date date) {
        DynamicObject exrateTable = new InitHelper(orgId, "ar_init").getExrateTable();
        if (exrateTable == null) {
            return null;
        }
        // The parent class name is required here, because an unqualified call with these four
        // arguments would resolve to this same method and recurse without end.
        return kd.fi.arapcommon.helper.BaseDataHelper.getExchangeRate(exrateTable.getLong("id"), currencyId, baseCurrencyId, date);
    }

    /** 新增权限项 */
    public static final String PERMISSION_NEW = "47156aff000000ac";

    /** 默认结算方式（bd_settlementtype 中 isdefault 为真的一条），没有时为 null */
    public static DynamicObject getDefaultSettlementType() {
        return BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,number,name",
            new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
    }

    /** 当前用户在组织上是否有该单据的新增权限 */
    public static boolean hasNewPermission(Long orgId, String entity) {
        // orgId is unboxed to long here, so it must not be null.
        return checkCurrentUserPermission(orgId, entity, PERMISSION_NEW);
    }

    /** 当前用户在组织中是否有应收业务对象的权限项 */
    public static boolean checkCurrentUserPermission(long orgId, String entity, String permItem) {
        return checkCurrentUserPermission(orgId, "ar", entity, permItem);
    }
}
