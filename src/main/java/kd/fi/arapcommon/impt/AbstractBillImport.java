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
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 单据引入基类：引入数据中由系统计算的字段不接受引入值，必录字段为空时拒绝；按组织缓存初始化设置
 */
public abstract class AbstractBillImport {

    /** 组织 → 初始化设置，一次引入内共用 */
    protected static final Map<Long, InitHelper> initMap = new HashMap<>(8);
    protected static final Map<Object, Object> cacheDateMap = new HashMap<>(8);

    protected IDataModel model;
    protected IPageCache pageCache;
    protected InitHelper init;

    public void initImportData(InitImportDataEventArgs e) {
        initMap.clear();
        cacheDateMap.clear();
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    /** 去掉引入数据中不接受引入值的字段 */
    protected void removeNoAssignField(Map<?, ?> data, List<String> fields) {
        fields.forEach(data::remove);
    }

    protected void removeNoAssignField(Map<?, ?> data, String[] fields) {
        removeNoAssignField(data, Arrays.asList(fields));
    }

    /** 必录字段为空时拒绝引入 */
    protected void checkNull(String key, String title, Map<?, ?> data) {
        if (EmptyUtils.isEmpty(data.get(key))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "AbstractBillImport_0", "fi-arapcommon"), title));
        }
    }
}
