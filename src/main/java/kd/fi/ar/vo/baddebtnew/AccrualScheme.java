/*
 * Mutable holder for one bad-debt accrual scheme's settings, filled through setters and read
 * through getters, with no validation or derived logic of its own. It groups the accrual type and
 * target entity, the data filter, the individual-recognition rate, the aging ranges with their
 * per-range percentages, and the offset rules with their match-field lists. Every field keeps its
 * Java default (null, false or 0) until its setter runs. Maps and lists are stored and returned as
 * the same references, so a change made through a getter's result is seen by every holder of the
 * scheme.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.ar.vo.AccrualOffsetVo;

/**
 * 坏账计提方案：计提对象、取数条件与账龄区间的计提比率
 */
public class AccrualScheme {
    /** 计提类型：1 个别认定，2 分组认定（计提方案），3 预期损失 */
    private String accrualType;
    /** 计提对象的单据实体 */
    private String entityKey;
    /** 计提对象 */
    private Long accrualObjId;
    /** 个别认定理由 */
    private String individualReason;
    /** 取数条件 */
    private QFilter condition;
    /** 是否个别认定 */
    private boolean individual;
    /** 个别认定计提比率（%） */
    private BigDecimal accrualPercentForIndividual;
    /** 是否启用抵消规则 */
    private boolean offset;
    /** 账龄区间：截止天数 → 区间名称（天以上为 Integer.MAX_VALUE） */
    private Map<Integer, String> agingRange;
    /** 账龄区间的计提比率（%）：截止天数 → 比率 */
    private Map<Integer, BigDecimal> accrualPercentForScheme;
    /** 账龄起始天数 */
    private int agingStartDay;
    /** 计提方案 */
    private Long accrualSchemeId;
    /** 计提频率 */
    private String accrualFrequency;
    /** 账龄起算日字段 */
    private String agingDateEntity;
    /** 抵消规则 */
    private List<AccrualOffsetVo> offsetVoList;
    /** 收款单匹配字段 */
    private ArrayList<String> offsetFieldForReceivedBill;
    /** 应收单匹配字段 */
    private ArrayList<String> offsetFieldForRecBill;
    /** 被抵消单据匹配字段 */
    private ArrayList<String> offsetedField;
    /** 是否包含期间 */
    private boolean includePeriod;
    /** 被抵消单据 */
    private String offsetBillEntity;

    /**
     * The type is a string code such as "1", "2" or "3", so compare it with equals rather than ==.
     */
    public String getAccrualType() {
        return accrualType;
    }

    public void setAccrualType(String accrualType) {
        this.accrualType = accrualType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Long getAccrualObjId() {
        return accrualObjId;
    }

    public void setAccrualObjId(Long accrualObjId) {
        this.accrualObjId = accrualObjId;
    }

    public String getIndividualReason() {
        return individualReason;
    }

    public void setIndividualReason(String individualReason) {
        this.individualReason = individualReason;
    }

    /**
     * Null until setCondition runs, so a caller that combines it with other filters must handle a
     * missing condition.
     */
    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(QFilter condition) {
        this.condition = condition;
    }

    /**
     * Set independently of accrualType, and nothing here keeps the flag and the type code
     * consistent.
     */
    public boolean isIndividual() {
        return individual;
    }

    public void setIndividual(boolean individual) {
        this.individual = individual;
    }

    /**
     * Null when never set, not zero, so arithmetic on it needs a null check first.
     */
    public BigDecimal getAccrualPercentForIndividual() {
        return accrualPercentForIndividual;
    }

    public void setAccrualPercentForIndividual(BigDecimal accrualPercentForIndividual) {
        this.accrualPercentForIndividual = accrualPercentForIndividual;
    }

    /**
     * Holds only the flag; the offset rules and match fields are kept separately and can be
     * present while this is false.
     */
    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    /**
     * Returns the stored map itself rather than a copy, so a caller's edits change the scheme.
     */
    public Map<Integer, String> getAgingRange() {
        return agingRange;
    }

    public void setAgingRange(Map<Integer, String> agingRange) {
        this.agingRange = agingRange;
    }

    /**
     * Keyed by the same cut-off days as getAgingRange; if a range's key is absent here, get
     * returns null for that range's rate.
     */
    public Map<Integer, BigDecimal> getAccrualPercentForScheme() {
        return accrualPercentForScheme;
    }

    public void setAccrualPercentForScheme(Map<Integer, BigDecimal> accrualPercentForScheme) {
        this.accrualPercentForScheme = accrualPercentForScheme;
    }

    /**
     * Returns 0 when the setter was never called.
     */
    public int getAgingStartDay() {
        return agingStartDay;
    }

    public void setAgingStartDay(int agingStartDay) {
        this.agingStartDay = agingStartDay;
    }

    public Long getAccrualSchemeId() {
        return accrualSchemeId;
    }

    public void setAccrualSchemeId(Long accrualSchemeId) {
        this.accrualSchemeId = accrualSchemeId;
    }

    public String getAccrualFrequency() {
        return accrualFrequency;
    }

    public void setAccrualFrequency(String accrualFrequency) {
        this.accrualFrequency = accrualFrequency;
    }

    public String getAgingDateEntity() {
        return agingDateEntity;
    }

    public void setAgingDateEntity(String agingDateEntity) {
        this.agingDateEntity = agingDateEntity;
    }

    /**
     * The live list reference, null until setOffsetVoList runs.
     */
    public List<AccrualOffsetVo> getOffsetVoList() {
        return offsetVoList;
    }

    public void setOffsetVoList(List<AccrualOffsetVo> offsetVoList) {
        this.offsetVoList = offsetVoList;
    }

    /**
     * The three match-field lists are declared as ArrayList, so their setters accept only that
     * implementation and not any List.
     */
    public ArrayList<String> getOffsetFieldForReceivedBill() {
        return offsetFieldForReceivedBill;
    }

    public void setOffsetFieldForReceivedBill(ArrayList<String> offsetFieldForReceivedBill) {
        this.offsetFieldForReceivedBill = offsetFieldForReceivedBill;
    }

    public ArrayList<String> getOffsetFieldForRecBill() {
        return offsetFieldForRecBill;
    }

    public void setOffsetFieldForRecBill(ArrayList<String> offsetFieldForRecBill) {
        this.offsetFieldForRecBill = offsetFieldForRecBill;
    }

    public ArrayList<String> getOffsetedField() {
        return offsetedField;
    }

    public void setOffsetedField(ArrayList<String> offsetedField) {
        this.offsetedField = offsetedField;
    }

    /**
     * False unless set.
     */
    public boolean isIncludePeriod() {
        return includePeriod;
    }

    public void setIncludePeriod(boolean includePeriod) {
        this.includePeriod = includePeriod;
    }

    public String getOffsetBillEntity() {
        return offsetBillEntity;
    }

    public void setOffsetBillEntity(String offsetBillEntity) {
        this.offsetBillEntity = offsetBillEntity;
    }
}
