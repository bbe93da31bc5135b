/*
 * Holds up to four opening amounts for one merge key, each null until set, and merges another
 * instance slot by slot.
 */
package kd.fi.ar.business.baddebt.info;

import java.math.BigDecimal;

/**
 * 应收期初金额：财务应收、预收、坏账、暂估应收
 */
public class InitAmtPair {

    private BigDecimal recAmt;
    private BigDecimal advancesAmt;
    private BigDecimal baddebtAmt;
    private BigDecimal bizAmt;

    public BigDecimal getRecAmt() {
        return recAmt;
    }

    public void setRecAmt(BigDecimal recAmt) {
        this.recAmt = recAmt;
    }

    public BigDecimal getAdvancesAmt() {
        return advancesAmt;
    }

    public void setAdvancesAmt(BigDecimal advancesAmt) {
        this.advancesAmt = advancesAmt;
    }

    public BigDecimal getBaddebtAmt() {
        return baddebtAmt;
    }

    public void setBaddebtAmt(BigDecimal baddebtAmt) {
        this.baddebtAmt = baddebtAmt;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    /** 加上另一组金额（空值不计） */
    public void add(InitAmtPair other) {
        recAmt = sum(recAmt, other.recAmt);
        advancesAmt = sum(advancesAmt, other.advancesAmt);
        baddebtAmt = sum(baddebtAmt, other.baddebtAmt);
        bizAmt = sum(bizAmt, other.bizAmt);
    }

    /**
     * Null means absent, not zero: null plus null stays null, null plus 5 gives 5, and values are
     * only added when both are present, so a slot no source ever filled stays null.
     */
    private static BigDecimal sum(BigDecimal a, BigDecimal b) {
        return a == null ? b : b == null ? a : a.add(b);
    }
}
