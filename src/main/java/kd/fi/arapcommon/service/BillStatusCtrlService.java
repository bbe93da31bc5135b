package kd.fi.arapcommon.service;

/**
 * 单据状态控制：已审核（C）的单据界面值变化不再联动计算
 */
public class BillStatusCtrlService {

    public boolean isCanChange(String billStatus) {
        return !"C".equals(billStatus);
    }
}
