/*
 * Allows field linkage unless the status is "B" or "C"; null allows it.
 */
package kd.fi.arapcommon.service;

/**
 * 单据状态控制：已提交、已审核的单据不再响应字段联动
 */
public class BillStatusCtrlService {

    public boolean isCanChange(String billStatus) {
        return !"B".equals(billStatus) && !"C".equals(billStatus);
    }
}
