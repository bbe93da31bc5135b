package kd.fi.arapcommon.form;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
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

    /** 计量单位 F7：只列出当前行物料的基本单位及其换算单位 */
    public static void addMeasureUnitFilter(IDataModel model, String materialKey, String entryKey, BasedataEdit measureUnitEdit) {
        measureUnitEdit.addBeforeF7SelectListener(evt -> {
            int row = model.getEntryCurrentRowIndex(entryKey);
            DynamicObject material = (DynamicObject) model.getValue(materialKey, row);
            if (material != null) {
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                parameter.getListFilterParameter().setFilter(new QFilter("id", "in", UnitConvertHelper.getMaterialUnitIds(material)));
            }
        });
    }

    /** 付款（收款）性质为金额基准时，分录数量只能为 1 或 -1：其余数量按正负改为 1 或 -1 */
    public static void paypropertyChanged(IDataModel model, String entryKey, String quantityKey) {
        DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
        if (payproperty == null || !payproperty.getBoolean("isbasedonamt")) {
            return;
        }
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            BigDecimal qty = (BigDecimal) model.getValue(quantityKey, i);
            if (qty != null && qty.abs().compareTo(BigDecimal.ONE) != 0) {
                model.setValue(quantityKey, qty.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE, i);
            }
        }
    }

    /** 引入校验：分录的计量单位须是物料的基本单位或其换算单位 */
    public static void checkMeasureUnitRange(IDataModel model, String entryKey, String materialKey, String measureUnitKey) {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
            DynamicObject unit = (DynamicObject) model.getValue(measureUnitKey, i);
            if (material != null && unit != null && !UnitConvertHelper.getMaterialUnitIds(material).contains(unit.getLong("id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，计量单位“%2$s”不是物料“%3$s”的计量单位。",
                        "FormServiceHelper_0", "fi-arapcommon"), i + 1, unit.getString("name"), material.getString("name")));
            }
        }
    }
}
