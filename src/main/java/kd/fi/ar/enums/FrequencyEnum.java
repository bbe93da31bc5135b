/*
 * Pairs each accrual frequency code with its length in months; of turns a stored code into a
 * constant.
 */
package kd.fi.ar.enums;

/**
 * 计提频率：按月、按季、按年
 */
public enum FrequencyEnum {
    MONTH("month", 1),
    SEASON("season", 3),
    YEAR("year", 12);

    private final String value;
    private final int months;

    FrequencyEnum(String value, int months) {
        this.value = value;
        this.months = months;
    }

    public String getValue() {
        return value;
    }

    /** 一个计提周期包含的月份数 */
    public int getMonths() {
        return months;
    }

    public static FrequencyEnum of(String value) {
        for (FrequencyEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        // An unknown or null code falls back to MONTH, so this never returns null.
        return MONTH;
    }
}
