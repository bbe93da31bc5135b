package kd.fi.arapcommon.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 单据导入服务基类：持有导入单据的模型、界面和页面缓存，按组织缓存初始化设置
 */
public abstract class AbstractBillImport {
    protected IDataModel model;
    protected IFormView view;
    protected IPageCache pageCache;
    protected InitHelper init;
    /** 组织 → 初始化设置，一次导入中只查询一次 */
    protected Map<Long, Object> initMap = new HashMap<>();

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
}
