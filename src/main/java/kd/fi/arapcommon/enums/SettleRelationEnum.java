package kd.fi.arapcommon.enums;

/**
 * 结算关系
 */
public enum SettleRelationEnum {
    /** 应收转应收（债权转移） */
    ARTRANSFER("artransfer");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
