package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

/**
 * 分库（XDB）查询条件：核销记录按单据ID分片，查询时带上分片字段
 */
public class ArApXDBHelper {

    /**
     * 核销记录的分片条件
     * @param billType 单据类型（核销记录按单据类型、单据ID分片）
     * @param billIds 单据ID
     * @param isEntry true 按核销记录分录的单据ID，false 按表头单据ID
     */
    public static QFilter getVerifyRecordXDBFilter(String billType, Object[] billIds, boolean isEntry) {
        String prefix = isEntry ? "entry.e_" : "";
        return new QFilter(prefix + "billid", "in", billIds).and(new QFilter(prefix + "billtype", "=", billType));
    }
}
