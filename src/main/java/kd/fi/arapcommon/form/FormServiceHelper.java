package kd.fi.arapcommon.form;

import java.util.HashSet;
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

    /** 计量单位只可选物料的基本单位及与之有换算关系的单位 */
    public static void addMeasureUnitFilter(IDataModel model, String materialKey, String entryKey, BasedataEdit unitEdit) {
        unitEdit.addBeforeF7SelectListener(event -> {
            DynamicObject material = (DynamicObject) model.getValue(materialKey, event.getRow());
            if (material != null) {
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                parameter.getListFilterParameter().setFilter(new QFilter("id", "in", unitsOf(material)));
            }
        });
    }

    /** 引入时检查分录的计量单位属于物料可用的单位 */
    public static void checkMeasureUnitRange(IDataModel model, String entryKey, String materialKey, String unitKey) {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
            DynamicObject unit = (DynamicObject) model.getValue(unitKey, i);
            if (material != null && unit != null && !unitsOf(material).contains(unit.getLong("id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行计量单位“%2$s”不是物料“%3$s”可用的单位。",
                    "FormServiceHelper_0", "fi-arapcommon"), i + 1, unit.getString("name"), material.getString("name")));
            }
        }
    }

    private static Set<Long> unitsOf(DynamicObject material) {
        Set<Long> units = new HashSet<>();
        if (material.getDynamicObject("baseunit") != null) {
            units.add(material.getDynamicObject("baseunit").getLong("id"));
        }
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "srcunit.id", new QFilter[] {new QFilter("material", "=", material.getPkValue())})) {
            units.add(conv.getLong("srcunit.id"));
        }
        return units;
    }
}
