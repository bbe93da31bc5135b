/*
 * Each discount mode's stored value is simply its constant name, including NULL for no discount.
 */
package kd.fi.ar.enums;

/**
 * 折扣方式：折扣率(%)、单位折扣额、折扣额、无折扣
 */
public enum DiscountModeEnum {
    PERCENT("PERCENT"), PERUNIT("PERUNIT"), TOTAL("TOTAL"), NULL("NULL");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
