package kd.fi.arapcommon.impt;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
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

/**
 * 单据引入基类：按组织缓存初始化设置和启用日期，提供引入数据的字段删除与必填校验
 */
public abstract class AbstractBillImport {

    protected IDataModel model;
    protected IPageCache pageCache;
    protected InitHelper init;
    protected Map<Long, InitHelper> initMap = new HashMap<>(8);
    protected Map<Long, Date> cacheDateMap = new HashMap<>(8);

    /** 一次引入开始：清空按组织的缓存 */
    public void initImportData(InitImportDataEventArgs e) {
        initMap.clear();
        cacheDateMap.clear();
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    /** 删除引入数据中不允许引入的字段 */
    protected void removeNoAssignField(Map<String, Object> data, List<String> fields) {
        fields.forEach(data::remove);
    }

    protected void removeNoAssignField(Map<String, Object> data, String[] fields) {
        removeNoAssignField(data, Arrays.asList(fields));
    }

    /** 表头必填字段未引入时报错 */
    protected void checkNull(String key, String title, Map<String, Object> sourceData) {
        Object value = sourceData.get(key);
        if (value == null || "".equals(value) || value instanceof Map && ((Map<?, ?>) value).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("请补充“%s”。", "AbstractBillImport_0", "fi-arapcommon"), title));
        }
    }

    /** 引入分录中的数值，未引入时为 null */
    protected BigDecimal getEntryBigDecimal(Map<String, Object> entry, String key) {
        Object value = entry.get(key);
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
