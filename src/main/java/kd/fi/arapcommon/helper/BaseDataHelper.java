package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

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

    /** 税率只可选在业务日期有效的：已启用、生效日期不晚于、失效日期晚于业务日期（或无失效日期） */
    public static void taxratefilter(Date bizDate, BasedataEdit taxrateEdit) {
        taxrateEdit.addBeforeF7SelectListener(event -> {
            Date date = bizDate == null ? new Date() : bizDate;
            QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("activedate", "<=", date))
                .and(new QFilter("expdate", ">", date).or(new QFilter("expdate", "is null", null)));
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(filter);
        });
    }

    /** 组织可用的基础资料 */
    public static QFilter getBasedataFilter(String entity, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }
}
