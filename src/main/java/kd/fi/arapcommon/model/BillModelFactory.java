/*
 * Chooses a bill field model by entity key: ar_finarbill gets FinArBillModel, ap_finapbill
 * detailentry, others entry.
 */
package kd.fi.arapcommon.model;

/**
 * 单据字段模型工厂
 */
public class BillModelFactory {

    public static BillModel getModel(String entity) {
        if ("ar_finarbill".equals(entity)) {
            return new FinArBillModel();
        }
        return new BillModel("ap_finapbill".equals(entity) ? "detailentry" : "entry");
    }
}
