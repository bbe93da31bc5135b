package kd.fi.arapcommon.enums;

/**
 * 单据来源类型
 */
public enum BillSrcTypeEnum {
    /** 手工录入 */
    MANUAL("1");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
