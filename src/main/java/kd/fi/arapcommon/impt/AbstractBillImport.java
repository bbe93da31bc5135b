/*
 * Base for bill import services. It holds the importing document's model, view and page cache,
 * keeps per-organisation caches for one import, and offers checks and conversions on imported
 * field maps. initImportData runs at the start of an import so the init cache starts empty.
 * beforeImportData and afterImportData are empty hooks for subclasses.
 */
package kd.fi.arapcommon.impt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单据导入服务基类：持有导入单据的模型、界面和页面缓存，按组织缓存初始化设置
 */
public abstract class AbstractBillImport {
    protected IDataModel model;
    protected IFormView view;
    protected IPageCache pageCache;
    protected InitHelper init;
    /** 组织 → 初始化设置，一次导入中只查询一次 */
    protected Map<Long, InitHelper> initMap = new HashMap<>();

    public void initImportData(InitImportDataEventArgs e) {
        initMap.clear();
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    /** 移除无需导入（由系统计算）的字段 */
    protected void removeNoAssignField(Map<String, Object> data, List<String> fields) {
        for (String field : fields) {
            data.remove(field);
        }
    }

    /** 组织 → 启用日期，一次导入中只查询一次 */
    protected Map<Long, Date> cacheDateMap = new HashMap<>();
    /** 是否从 Excel 引入（引入选项带引入方式时） */
    protected boolean isExcel;

    /** 表头必填字段未引入时报错 */
    protected void checkNull(String key, String title, Map<String, Object> sourceData) {
        Object value = sourceData.get(key);
        // A null, an empty string and an empty map all count as not filled in; the message names
        // the field by its title.
        if (value == null || "".equals(value) || value instanceof Map && ((Map<?, ?>) value).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("请补充“%s”。", "AbstractBillImport_0", "fi-arapcommon"), title));
        }
    }

    /** 引入分录中的数值，未引入时为 0 */
    protected BigDecimal getEntryBigDecimal(Map<String, Object> entry, String key) {
        Object value = entry.get(key);
        // Blank text counts as not filled in. For example, "  " gives 0 and "12.50" gives 12.50,
        // while non-numeric text makes the BigDecimal constructor throw NumberFormatException.
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    protected void removeNoAssignField(Map<String, Object> data, String[] fields) {
        // Array form of the list overload; removing an absent key does nothing.
        removeNoAssignField(data, java.util.Arrays.asList(fields));
    }
}
