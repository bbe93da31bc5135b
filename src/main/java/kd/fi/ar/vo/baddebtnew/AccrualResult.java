/*
 * Immutable outcome of one organization's bad-debt accrual: the organization id, a success flag
 * and an error message, all fixed by the constructor.
 */
package kd.fi.ar.vo.baddebtnew;

/**
 * 一个组织的坏账计提结果
 */
public class AccrualResult {
    private final Long orgId;
    private final boolean success;
    private final String errorMsg;

    public AccrualResult(Long orgId, boolean success, String errorMsg) {
        this.orgId = orgId;
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
