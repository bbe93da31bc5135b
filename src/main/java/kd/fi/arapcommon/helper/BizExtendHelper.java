/*
 * Entry points for business extension hooks; as shown, each method runs the default implementation
 * passed in or, for the F7 filter, returns null, so callers get the product behavior.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * 业务扩展点的调用：未登记扩展时执行产品自己的实现
 */
public class BizExtendHelper {

    /** 引入后补全：执行产品的引入补全 */
    public static void afterImportDataArExt(ImportDataEventArgs e, IAfterImportDataExt defaultExt, IDataModel model) {
        defaultExt.afterImportData(e, model);
    }

    /** 收款计划拆分 */
    public static void invokePlanRowSplitExt(IPlanRowSplit defaultSplit, IFormView view) {
        defaultSplit.splitPlanEntry(view);
    }

    /** 打开收付款单选择列表前的扩展过滤，未扩展时没有 */
    public static QFilter getFilterbeforeShowRecOrPayBillF7(IFormView view, String billType) {
        // Callers must accept null and add no extra filter in that case.
        return null;
    }
}
