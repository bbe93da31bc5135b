/*
 * Gathers form helpers for bill editing: limits on measurement units by material, silent restoring
 * of field values, forcing quantities under amount-based payment properties, and reading the
 * bill's exchange rate. Both unit helpers share materialUnits, which collects the base unit plus
 * each unit on either side of the material's conversion rows. materialUnits queries again on every
 * F7 open and for every imported row checked. Restoring a value wraps setValue in
 * beginInit/endInit.
 */
package kd.fi.arapcommon.form;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.math.BigDecimal;

/**
 * 表单公共服务：恢复字段原值；计量单位只能取物料的基本单位或与之有换算关系（bd_measureunitconv：srcunit、desunit）的单位
 */
public class FormServiceHelper {

    /** 物料可用的计量单位 */
    private static Set<Object> materialUnits(DynamicObject material) {
        // LinkedHashSet drops units that appear in several conversion rows.
        Set<Object> units = new LinkedHashSet<>();
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit != null) {
            units.add(baseUnit.getPkValue());
        }
        QFilter filter = new QFilter("material", "=", material.getPkValue());
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "srcunit,desunit", new QFilter[] {filter})) {
            units.add(conv.getLong("srcunit"));
            units.add(conv.getLong("desunit"));
        }
        return units;
    }

    /** 计量单位 F7 按当前行物料的可用单位过滤 */
    public static void addMeasureUnitFilter(IDataModel model, String materialKey, String entryKey, BasedataEdit measureUnitEdit) {
        measureUnitEdit.addBeforeF7SelectListener(evt -> {
            // The material is read when the F7 opens, from the entry's current row, so the filter
            // follows whichever row is selected. With no material, the list stays unfiltered.
            DynamicObject material = (DynamicObject) model.getValue(materialKey, model.getEntryCurrentRowIndex(entryKey));
            if (material != null) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                    .setFilter(new QFilter("id", "in", materialUnits(material)));
            }
        });
    }

    /** 导入后检查各行计量单位在物料的可用单位内 */
    public static void checkMeasureUnitRange(IDataModel model, String entryKey, String materialKey, String unitKey) {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
            DynamicObject unit = (DynamicObject) model.getValue(unitKey, i);
            // Rows with an empty material or unit are skipped. The first bad row stops the check
            // with a message that counts rows from 1, so index 0 reports row 1.
            if (material != null && unit != null && !materialUnits(material).contains(unit.getPkValue())) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行：计量单位“%2$s”不是物料“%3$s”的计量单位。",
                    "FormServiceHelper_0", "fi-arapcommon"), i + 1, unit.getString("name"), material.getString("name")));
            }
        }
    }

    /** 恢复字段原值，不再触发值更新事件 */
    public static void recoverOldValue(IFormView view, String key, Object oldValue) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, oldValue);
        model.endInit();
        // The field is redrawn after endInit so the page shows the restored value.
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

    /** 付款（收款）性质为金额基准时，分录数量只能为 1 或 -1：其余数量按正负改为 1 或 -1 */
    public static void paypropertyChanged(IDataModel model, String entryKey, String quantityKey) {
        DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
        // Nothing changes unless a payment property is set and flagged isbasedonamt.
        if (payproperty == null || !payproperty.getBoolean("isbasedonamt")) {
            return;
        }
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            java.math.BigDecimal qty = (java.math.BigDecimal) model.getValue(quantityKey, i);
            // Quantities of 1, -1 or empty are left alone. For example, 5 becomes 1 and -3 becomes
            // -1, while 0 becomes 1 because its sign is not negative.
            if (qty != null && qty.abs().compareTo(java.math.BigDecimal.ONE) != 0) {
                // This setValue is not wrapped in beginInit, unlike the restore methods above.
                model.setValue(quantityKey, qty.signum() < 0 ? java.math.BigDecimal.ONE.negate() : java.math.BigDecimal.ONE, i);
            }
        }
    }

    /** 单据的汇率：结算币与本位币相同为 1，否则取汇率表在汇率日期（空时业务日期）的汇率，没有时为 0 */
    public static BigDecimal getExchangeRate(kd.bos.entity.datamodel.IBillModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
        // If any of the three fields is empty, 0 is returned without a lookup.
        if (currency == null || baseCurrency == null || exrateTable == null) {
            return BigDecimal.ZERO;
        }
        // There is no current-time fallback here: when both dates are empty, null is passed to the
        // rate lookup.
        java.util.Date date = model.getValue("exratedate") != null ? (java.util.Date) model.getValue("exratedate") : (java.util.Date) model.getValue("bizdate");
        Object rate = kd.fi.arapcommon.helper.BaseDataHelper.getExchangeRateMap(exrateTable.getLong("id"), currency.getLong("id"),
            baseCurrency.getLong("id"), date).get("exchangeRate");
        return rate == null ? BigDecimal.ZERO : (BigDecimal) rate;
    }
}
