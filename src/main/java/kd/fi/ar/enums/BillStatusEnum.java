/*
 * Maps each status to the one-letter billstatus code, such as C for audited bills.
 */
package kd.fi.ar.enums;

/**
 * 应收单据状态：A 暂存、B 已提交、C 已审核
 */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
