package kd.fi.arapcommon.enums;

/**
 * 单据状态：暂存/保存 A、已提交 B、已审核 C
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
