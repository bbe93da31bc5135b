package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料读取
 */
public class BaseDataHelper {

    /**
     * 汇率表中原币到本币在指定日期生效的汇率（bd_exrate_tree：exctable 汇率表、orgcur 原币、cur 本币、excval 汇率、
     * quotetype 是否间接报价、effectdate 生效日期、expirydate 失效日期），取生效日期最近的一条。
     *
     * @return quoteType 是否间接报价；exchangeRate 汇率，原币与本币相同时为 1，找不到时为空
     */
    public static Map<String, Object> getExchangeRateMap(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date exrateDate) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("quoteType", Boolean.FALSE);
        if (srcCurrencyId == destCurrencyId) {
            result.put("exchangeRate", BigDecimal.ONE);
            return result;
        }
        QFilter filter = new QFilter("exctable", "=", exrateTableId).and(new QFilter("orgcur", "=", srcCurrencyId))
            .and(new QFilter("cur", "=", destCurrencyId)).and(new QFilter("effectdate", "<=", exrateDate))
            .and(new QFilter("expirydate", ">=", exrateDate).or(new QFilter("expirydate", "is null", null)));
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate_tree", "excval,quotetype,effectdate", new QFilter[] {filter});
        if (rate != null) {
            rate = QueryServiceHelper.query("bd_exrate_tree", "excval,quotetype,effectdate", new QFilter[] {filter}, "effectdate desc", 1).get(0);
            result.put("quoteType", rate.getBoolean("quotetype"));
            result.put("exchangeRate", rate.getBigDecimal("excval"));
        }
        return result;
    }
}
