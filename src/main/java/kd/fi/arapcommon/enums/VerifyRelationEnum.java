/*
 * Lists the four manual verification relations with the strings used for verifyrelation. getValue
 * returns the stored string.
 */
package kd.fi.arapcommon.enums;

/**
 * 核销关系（手工核销 verifyrelation 的取值）
 */
public enum VerifyRelationEnum {
    /** 应收与销售出库核销 */
    ARSALOUT("arsalout"),
    /** 应收与销售退货核销 */
    ARSALRETURN("arsalreturn"),
    /** 销售出库与退货自身核销 */
    SALSELF("salself"),
    /** 应收自身核销 */
    ARFINSELF("arfinself");

    private final String value;

    VerifyRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
