package kd.fi.ar.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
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
        return kd.fi.arapcommon.helper.BaseDataHelper.getExchangeRate(exrateTable.getLong("id"), currencyId, baseCurrencyId, date);
    }

    /** 当前用户在组织中是否有应收业务对象的权限项 */
    public static boolean checkCurrentUserPermission(long orgId, String entity, String permItem) {
        return checkCurrentUserPermission(orgId, "ar", entity, permItem);
    }
}
