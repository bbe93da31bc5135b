/*
 * Gives field keys for shared entry calculations; only the entry name varies per instance, and the
 * other keys are fixed strings.
 */
package kd.fi.arapcommon.model;

/**
 * 单据字段模型：计算折扣等公共逻辑所用的分录字段标识
 */
public class BillModel {

    private final String entry;

    /**
     * The entry entity key, for example "entry" from FinArBillModel.
     */
    public BillModel(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public String getQuantity() {
        return "e_quantity";
    }

    public String getDiscountMode() {
        return "e_discountmode";
    }

    public String getDiscountRate() {
        return "e_discountrate";
    }

    public String getDiscountAmount() {
        return "e_discountamount";
    }

    /** 分录基本单位 */
    public final String E_BASEUNIT = "e_baseunitid";
}
