/*
 * Lists the settlement relations. Each constant holds the lowercase string stored in a settlement
 * record's settlerelation field.
 */
package kd.fi.arapcommon.enums;

/**
 * 结算关系（结算记录 settlerelation 字段的取值）
 */
public enum SettleRelationEnum {
    /** 收款结算 */
    RECSETTLE("recsettle"),
    /** 应收自身结算 */
    ARSELF("arself"),
    /** 收款自身结算 */
    RECSELF("recself"),
    /** 应收转销 */
    ARTRANSFER("artransfer"),
    /** 应收应付结算 */
    ARAPSETTLE("arapsettle"),
    /** 应收冲销 */
    ARWRITEOFF("arwriteoff"),
    /** 坏账损失 */
    BADDEBTLOSS("baddebtloss"),
    /** 坏账收回 */
    BADDEBTRECOVERY("baddebtrecovery"),
    /** 收付款结算 */
    RECPAYSETTLE("recpaysettle"),
    /** 应收清理结算 */
    ARLIQUIDATIONSETTLE("arliquidation"),
    /** 应收付款结算 */
    ARPAYSETTLE("arpaysettle"),
    /** 收款清理结算 */
    RECCLEARINGSETTLE("recclearing"),
    /** 应收质保金结算 */
    ARPREMSETTLE("arpremsettle");

    /**
     * Stored strings do not always match the constant names. For example, ARLIQUIDATIONSETTLE
     * stores "arliquidation", so compare using getValue rather than name().
     */
    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
