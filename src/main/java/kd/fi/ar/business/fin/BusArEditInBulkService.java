/*
 * Same thin wrapper for the estimated receivable bill: returnParent hands the edited rows and
 * their row map straight to the inherited returnFillParent.
 */
package kd.fi.ar.business.fin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * 暂估应收单批量修改：把批量修改界面改过的行写回单据的对应分录行
 */
public class BusArEditInBulkService extends EditInBulkService {

    public BusArEditInBulkService(IFormView view, String pluginName) {
        super(view, pluginName);
    }

    /** srcEntryRowMap：返回行序号 → 单据分录行号 */
    public void returnParent(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap) {
        returnFillParent(entrys, srcEntryRowMap);
    }
}
