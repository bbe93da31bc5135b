/*
 * Holds one offset rule row as plain bean properties with matching getters and setters.
 */
package kd.fi.ar.vo;

/**
 * 抵消规则行：收款单、应收单与被抵消单据的匹配字段
 */
public class AccrualOffsetVo {
    private String receivedfield;
    private String recbillfield;
    private String matchrelation;
    private String offsetbillfield;
    private boolean nullmatch;
    private String receivedsite;
    private String recbillsite;
    private String offsetbillsite;
    private String offsetedObj;

    /**
     * Leaves every property at its default: strings null and nullmatch false.
     */
    public AccrualOffsetVo() {
    }

    /**
     * Sets only the four field-name properties and nullmatch; the three site properties and
     * offsetedObj stay null until their setters are called.
     */
    public AccrualOffsetVo(String receivedfield, String recbillfield, String matchrelation, String offsetbillfield, boolean nullmatch) {
        this.receivedfield = receivedfield;
        this.recbillfield = recbillfield;
        this.matchrelation = matchrelation;
        this.offsetbillfield = offsetbillfield;
        this.nullmatch = nullmatch;
    }

    public String getReceivedfield() {
        return receivedfield;
    }

    public void setReceivedfield(String receivedfield) {
        this.receivedfield = receivedfield;
    }

    public String getRecbillfield() {
        return recbillfield;
    }

    public void setRecbillfield(String recbillfield) {
        this.recbillfield = recbillfield;
    }

    public String getMatchrelation() {
        return matchrelation;
    }

    public void setMatchrelation(String matchrelation) {
        this.matchrelation = matchrelation;
    }

    public String getOffsetbillfield() {
        return offsetbillfield;
    }

    public void setOffsetbillfield(String offsetbillfield) {
        this.offsetbillfield = offsetbillfield;
    }

    public boolean isNullmatch() {
        return nullmatch;
    }

    public void setNullmatch(boolean nullmatch) {
        this.nullmatch = nullmatch;
    }

    public String getReceivedsite() {
        return receivedsite;
    }

    public void setReceivedsite(String receivedsite) {
        this.receivedsite = receivedsite;
    }

    public String getRecbillsite() {
        return recbillsite;
    }

    public void setRecbillsite(String recbillsite) {
        this.recbillsite = recbillsite;
    }

    public String getOffsetbillsite() {
        return offsetbillsite;
    }

    public void setOffsetbillsite(String offsetbillsite) {
        this.offsetbillsite = offsetbillsite;
    }

    public String getOffsetedObj() {
        return offsetedObj;
    }

    public void setOffsetedObj(String offsetedObj) {
        this.offsetedObj = offsetedObj;
    }
}
