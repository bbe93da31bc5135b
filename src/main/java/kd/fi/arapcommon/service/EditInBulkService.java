/*
 * Opens the bulk edit forms for a document's entry and writes the returned rows back: returned row
 * i fills every entry row listed under key "i" in srcEntryRowMap. calculateLastRow then recomputes
 * local amounts group by group, so each group's local total equals its converted amount, with the
 * rounding difference placed on the last row.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 分录批量编辑：打开批量编辑界面，返回的每一行（键为其行号）按 srcEntryRowMap 填回单据的多个分录行，
 * 每组最后一行的本位币金额承担尾差。
 */
public class EditInBulkService {
    private final IFormView view;
    private final String pluginName;

    public EditInBulkService(IFormView view, String pluginName) {
        this.view = view;
        this.pluginName = pluginName;
    }

    private void show(String formId, String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The whole entry collection is passed to the form, and the close callback goes to the
        // plugin class named by pluginName.
        parameter.setCustomParam("entrys", view.getModel().getEntryEntity("entry"));
        parameter.setCloseCallBack(new CloseCallBack(pluginName, callBackId));
        view.showForm(parameter);
    }

    public void showEditInBulk() {
        show("ar_editinbulk", "editinbulk");
    }

    public void showEditSettingsInBulk() {
        show("ar_editsettingsinbulk", "editsettingsinbulk");
    }

    /** 返回行的字段值填到它对应的分录行 */
    public void returnFillParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
        IDataModel model = view.getModel();
        // The writes happen between beginInit and endInit, so the model takes them in init mode.
        model.beginInit();
        for (int i = 0; i < returnEntrys.size(); i++) {
            DynamicObject returned = returnEntrys.get(i);
            // Keys are row indices as strings; a returned row with no mapping is skipped.
            List<Integer> rows = srcEntryRowMap.get(String.valueOf(i));
            if (rows == null) {
                continue;
            }
            for (Integer row : rows) {
                returned.getValues().forEach((field, value) -> {
                    // Every field except id is copied, so one returned row overwrites the same
                    // fields on all rows of its group.
                    if (!"id".equals(field)) {
                        model.setValue(field, value, row);
                    }
                });
            }
        }
        model.endInit();
    }

    /** 每组的本位币价税合计 = 组合计 × 汇率，差额计入该组最后一行 */
    public void calculateLastRow(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap,
        BigDecimal rate, int localPrecision) {
        IDataModel model = view.getModel();
        for (List<Integer> rows : srcEntryRowMap.values()) {
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal localOthers = BigDecimal.ZERO;
            // Sums the amounts of all rows, and the local amounts of all rows but the last.
            for (int k = 0; k < rows.size(); k++) {
                total = total.add((BigDecimal) model.getValue("e_recamount", rows.get(k)));
                if (k < rows.size() - 1) {
                    localOthers = localOthers.add((BigDecimal) model.getValue("e_reclocalamt", rows.get(k)));
                }
            }
            int last = rows.get(rows.size() - 1);
            // Example: three rows of 10 at rate 0.3333 and precision 2, with 3.33 on each earlier
            // row. The total is 30 x 0.3333 = 9.999, which rounds to 10.00, so the last row gets
            // 10.00 - 6.66 = 3.34.
            BigDecimal lastLocal = total.multiply(rate).setScale(localPrecision, RoundingMode.HALF_UP).subtract(localOthers);
            model.setValue("e_reclocalamt", lastLocal, last);
            model.setValue("e_unsettlelocalamt", lastLocal, last);
        }
    }
}
