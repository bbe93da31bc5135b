package kd.fi.ar.enums;

/**
 * 折扣方式：无、折扣率（%）、单位折扣额
 */
public enum DiscountModeEnum {
    NULL("NULL"), PERCENT("PERCENT"), PERUNIT("PERUNIT");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
