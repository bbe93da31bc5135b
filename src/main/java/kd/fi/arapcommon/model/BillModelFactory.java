package kd.fi.arapcommon.model;

/**
 * 单据模型工厂：财务应收单有专用模型，其余单据用通用模型
 */
public class BillModelFactory {

    public static BaseBillModel getModel(String entity) {
        if ("ar_finarbill".equals(entity)) {
            return new FinArBillModel();
        }
        return new BaseBillModel(entity);
    }
}
