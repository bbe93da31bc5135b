package kd.fi.ar.business.fin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * 暂估应收单批量修改：把批量修改界面改过的行写回单据的对应分录行（逐字段赋值，触发单据的联动计算）
 */
public class BusArEditInBulkService extends EditInBulkService {

    public BusArEditInBulkService(IFormView view, String pluginName) {
        super(view, pluginName);
    }

    /** srcEntryRowMap：返回行序号 → 单据分录行号 */
    public void returnParent(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap) {
        IDataModel model = view.getModel();
        for (int i = 0; i < entrys.size(); i++) {
            List<Integer> rows = srcEntryRowMap.get(String.valueOf(i));
            if (rows == null) {
                continue;
            }
            DynamicObject entry = entrys.get(i);
            for (Integer row : rows) {
                for (Map.Entry<String, Object> field : entry.getValues().entrySet()) {
                    if (!"id".equals(field.getKey())) {
                        model.setValue(field.getKey(), field.getValue(), row);
                    }
                }
            }
        }
    }
}
