/*
 * Thin subclass of EditInBulkService for the finance receivable bill that makes the inherited
 * returnFillParent public as returnParent, passing the returned rows and the row map through
 * unchanged.
 */
package kd.fi.ar.business.fin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * 财务应收单批量编辑：把批量编辑界面返回的行写回原分录行（srcEntryRowMap：返回行序号 → 原分录行号）
 */
public class ArEditInBulkService extends EditInBulkService {

    public ArEditInBulkService(IFormView view, String pluginName) {
        super(view, pluginName);
    }

    public void returnParent(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap) {
        returnFillParent(entrys, srcEntryRowMap);
    }
}
