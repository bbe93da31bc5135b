/*
 * Immutable value for one instalment: due date, planned amount and ratio as a percentage (100 for
 * the single full-amount row). It is produced by FinPlanRowService and read by the splitter.
 */
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 收款计划行：到期日、计划金额、收款比例(%)
 */
public class PlanRow {

    /**
     * Null when the bill has neither a start date nor a due date.
     */
    private final Date dueDate;
    private final BigDecimal planAmt;
    private final BigDecimal rate;

    public PlanRow(Date dueDate, BigDecimal planAmt, BigDecimal rate) {
        this.dueDate = dueDate;
        this.planAmt = planAmt;
        this.rate = rate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
