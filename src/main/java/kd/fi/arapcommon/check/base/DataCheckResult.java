/*
 * Holds the outcome of one data check: a success flag, which is false until set, and an error
 * message, which is null until set.
 */
package kd.fi.arapcommon.check.base;

/**
 * 数据校验结果：是否通过及不通过的原因
 */
public class DataCheckResult {
    private boolean success;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
