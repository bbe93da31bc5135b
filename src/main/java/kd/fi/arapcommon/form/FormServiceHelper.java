package kd.fi.arapcommon.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;

/**
 * 表单公共服务
 */
public class FormServiceHelper {

    /** 恢复字段原值，不再触发值更新事件 */
    public static void recoverOldValue(IFormView view, String key, Object oldValue) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, oldValue);
        model.endInit();
        view.updateView(key);
    }

    /** 恢复分录行字段原值，不再触发值更新事件 */
    public static void recoverOldValue(IFormView view, String key, Object oldValue, int row) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, oldValue, row);
        model.endInit();
        view.updateView(key, row);
    }

    /** 计量单位只能选当前行物料的单位（物料基本单位及有换算关系的单位） */
    public static void addMeasureUnitFilter(IDataModel model, String materialKey, String entryKey, BasedataEdit measureUnitEdit) {
        measureUnitEdit.addBeforeF7SelectListener(e -> {
            DynamicObject material = (DynamicObject) model.getValue(materialKey, model.getEntryCurrentRowIndex(entryKey));
            if (material != null && material.getDynamicObject("baseunit") != null) {
                Object baseUnit = material.getDynamicObject("baseunit").getPkValue();
                List<Object> units = new ArrayList<>();
                units.add(baseUnit);
                QueryServiceHelper.query("bd_measureunitconv", "srcunit", new QFilter[] {new QFilter("desunit", "=", baseUnit)})
                    .forEach(r -> units.add(r.getLong("srcunit")));
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", units));
            }
        });
    }

    /** 引入时计量单位须与物料基本单位相同或有换算关系 */
    public static void checkMeasureUnitRange(IDataModel model, String entryKey, String materialKey, String unitKey) {
        int rows = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rows; i++) {
            DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
            DynamicObject unit = (DynamicObject) model.getValue(unitKey, i);
            if (material == null || unit == null || material.getDynamicObject("baseunit") == null) {
                continue;
            }
            Long baseUnitId = material.getDynamicObject("baseunit").getLong("id");
            if (UnitConvertHelper.getUnitRateConv(material.getLong("id"), unit.getLong("id"), baseUnitId) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行计量单位%2$s与物料%3$s的基本单位没有换算关系。",
                    "FormServiceHelper_0", "fi-arapcommon"), i + 1, unit.getString("name"), material.getString("name")));
            }
        }
    }

    /** 单据的汇率：结算币与本位币相同为 1，否则取汇率表在汇率日期（空时业务日期）的汇率，没有时为 0 */
    public static BigDecimal getExchangeRate(IBillModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
        if (currency == null || baseCurrency == null || exrateTable == null) {
            return BigDecimal.ZERO;
        }
        Date date = model.getValue("exratedate") != null ? (Date) model.getValue("exratedate") : (Date) model.getValue("bizdate");
        Object rate = BaseDataHelper.getExchangeRateMap(exrateTable.getLong("id"), currency.getLong("id"), baseCurrency.getLong("id"), date)
            .get("exchangeRate");
        return rate == null ? BigDecimal.ZERO : (BigDecimal) rate;
    }

    /** 付款属性改为基于金额时，各行数量按正负置为 1 或 -1 */
    public static void paypropertyChanged(IDataModel model, String entryKey, String qtyKey) {
        DynamicObject payProperty = (DynamicObject) model.getValue("payproperty");
        if (payProperty == null || !payProperty.getBoolean("isbasedonamt")) {
            return;
        }
        int rows = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rows; i++) {
            BigDecimal qty = (BigDecimal) model.getValue(qtyKey, i);
            model.setValue(qtyKey, qty != null && qty.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE, i);
        }
    }
}
