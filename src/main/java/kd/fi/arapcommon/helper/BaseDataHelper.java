package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料读取：汇率、物料版本过滤
 */
public class BaseDataHelper {

    /**
     * 汇率表中原币到目标币、生效日期不晚于汇率日期的最近一条汇率（bd_exrate：exratetable、orgcur、cur、effectdate、excval）；
     * 同币别为 1，没有汇率时为 null。
     */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        if (srcCurrencyId != null && srcCurrencyId.equals(destCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exrateTableId).and(new QFilter("orgcur", "=", srcCurrencyId))
            .and(new QFilter("cur", "=", destCurrencyId));
        if (exrateDate != null) {
            filter.and(new QFilter("effectdate", "<=", exrateDate));
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,effectdate", new QFilter[] {filter}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    /** 物料版本只能选当前行物料的版本 */
    public static void filterMaterialVersion(IDataModel model, BasedataEdit materialVersionEdit, String appId) {
        materialVersionEdit.addBeforeF7SelectListener(evt -> {
            int row = model.getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) model.getValue("e_material", row);
            if (material != null) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                    .setFilter(new QFilter("material", "=", material.getPkValue()));
            }
        });
    }
}
