/*
 * A single-method hook that receives the import event arguments and the data model the imported
 * values went into.
 */
package kd.sdk.fi.ap.extpoint.importext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;

/**
 * 扩展点：单据引入数据放到模型之后的补全处理
 */
public interface IAfterImportDataExt {

    void afterImportData(ImportDataEventArgs e, IDataModel model);
}
