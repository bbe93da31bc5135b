package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料工具：汇率
 */
public class BaseDataHelper {

    /**
     * 汇率表中原币到目标币在指定日期生效的汇率（bd_exrate_tree：生效日期不晚于该日期的最近一条），没有时为 null
     */
    public static BigDecimal getExchangeRate(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        if (srcCurrencyId == destCurrencyId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exctable", "=", exrateTableId).and(new QFilter("orgcur", "=", srcCurrencyId))
                .and(new QFilter("cur", "=", destCurrencyId));
        if (date != null) {
            filter = filter.and(new QFilter("effectdate", "<=", date));
        }
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate_tree", "excval,effectdate", filter.toArray(), "effectdate desc");
        return rates.length == 0 ? null : rates[0].getBigDecimal("excval");
    }

    /** 税率 F7：只列出在单据日期有效的可用税率 */
    public static void taxratefilter(Date bizdate, BasedataEdit taxrateF7) {
        taxrateF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
            if (bizdate != null) {
                parameter.getListFilterParameter().getQFilters().add(new QFilter("activedate", "<=", bizdate)
                        .and(new QFilter("expdate", ">=", bizdate).or(new QFilter("expdate", "is null"))));
            }
        });
    }
}
