/*
 * Carries one accrual rate row as bean properties and prints itself as JSON.
 */
package kd.fi.ar.vo;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

/**
 * 计提比率行：账龄区间及其计提比率（%）
 * seq 为该行在分录中的行号（从 0 起，即分录序号减一）
 */
public class AccrualRateRow {
    private int seq;
    private String section;
    private boolean daymore;
    private int startdays;
    private int enddays;
    private BigDecimal accrualrate;
    private int endyear;

    /**
     * Leaves the numbers at 0, daymore false, and section and accrualrate null.
     */
    public AccrualRateRow() {
    }

    public AccrualRateRow(int entrySeq, String section, boolean daymore, int startdays, int enddays, BigDecimal accrualrate, int endyear) {
        // The entry sequence counts from 1 and seq from 0, e.g. entry 3 is stored as 2.
        this.seq = entrySeq - 1;
        this.section = section;
        this.daymore = daymore;
        this.startdays = startdays;
        this.enddays = enddays;
        this.accrualrate = accrualrate;
        this.endyear = endyear;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Unlike the constructor, the setter stores the value unchanged, so it expects the 0-based
     * index.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public boolean isDaymore() {
        return daymore;
    }

    public void setDaymore(boolean daymore) {
        this.daymore = daymore;
    }

    public int getStartdays() {
        return startdays;
    }

    public void setStartdays(int startdays) {
        this.startdays = startdays;
    }

    public int getEnddays() {
        return enddays;
    }

    public void setEnddays(int enddays) {
        this.enddays = enddays;
    }

    public BigDecimal getAccrualrate() {
        return accrualrate;
    }

    public void setAccrualrate(BigDecimal accrualrate) {
        this.accrualrate = accrualrate;
    }

    public int getEndyear() {
        return endyear;
    }

    public void setEndyear(int endyear) {
        this.endyear = endyear;
    }

    @Override
    public String toString() {
        // fastjson serialises the getter properties, so a row prints as a JSON object with keys
        // such as seq and accrualrate.
        return JSON.toJSONString(this);
    }
}
