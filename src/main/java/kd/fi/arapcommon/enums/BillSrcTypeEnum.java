/*
 * Maps each bill source type to the code string stored on the bill, "1" to "3".
 */
package kd.fi.arapcommon.enums;

/**
 * 单据来源方式：手工新增、核销生成、引入
 */
public enum BillSrcTypeEnum {
    MANUAL("1"), VERIFY("2"), IMPORT("3");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
