// Stand-in for the platform's kd.bos.form.ShowFormHelper: makes the parameter of a list to pick from.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("multiSelect", multiSelect);
        return parameter;
    }
}
