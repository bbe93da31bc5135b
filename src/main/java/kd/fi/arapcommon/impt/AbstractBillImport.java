package kd.fi.arapcommon.impt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 单据引入的公共处理：引入前的必录检查与去除不引入的字段，按组织缓存初始化设置
 */
public abstract class AbstractBillImport {

    protected IFormView view;
    protected IDataModel model;
    protected IPageCache pageCache;
    protected InitHelper init;
    protected Map<Long, InitHelper> initMap = new HashMap<>();

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    /** 引入数据中必录字段为空时报错 */
    protected void checkNull(String key, String name, Map<String, Object> sourceData) {
        if (EmptyUtils.isEmpty(sourceData.get(key))) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不能为空。", "AbstractBillImport_0", "fi-arapcommon"), name));
        }
    }

    /** 去除不由引入赋值的字段 */
    protected void removeNoAssignField(Map<String, Object> data, List<String> fields) {
        fields.forEach(data::remove);
    }

    protected void removeNoAssignField(Map<String, Object> data, String[] fields) {
        removeNoAssignField(data, Arrays.asList(fields));
    }
}
