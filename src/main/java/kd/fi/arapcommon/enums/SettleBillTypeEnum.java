/*
 * Lists the bill types that can appear in settlement records. Each constant holds a bill type
 * code, and every code ends in "_BT_S".
 */
package kd.fi.arapcommon.enums;

/**
 * 结算记录中的单据类型（按单据类型编码区分所属表单）
 */
public enum SettleBillTypeEnum {
    /** 销售收款 */
    SALESREC("cas_recbill_BT_S"),
    /** 其他收款 */
    OTHERREC("cas_recbill_other_BT_S"),
    /** 收款单 */
    RECEIVED("ar_receivedbill_BT_S"),
    /** 清理单 */
    LIQUIDATION("ar_liquidation_BT_S"),
    /** 标准应收 */
    STANDARD("arfin_standard_BT_S"),
    /** 费用应收 */
    EXPENSE("arfin_expense_BT_S"),
    /** 其他应收 */
    OTHERAR("arfin_other_BT_S"),
    /** 采购应付 */
    PURCHASE("apfin_pur_BT_S"),
    /** 费用应付 */
    FEE("apfin_fee_BT_S"),
    /** 其他应付 */
    OTHERAP("apfin_other_BT_S"),
    /** 采购费用应付 */
    PURFEEAP("apfin_purfee_BT_S"),
    /** 应付借贷调整 */
    APBORROW("apfin_borrowap_BT_S"),
    /** 应收借贷调整 */
    ARBORROW("arfin_borrowar_BT_S");

    /**
     * getValue returns the code exactly as written. There is no reverse lookup from a code to a
     * constant here.
     */
    private final String value;

    SettleBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
