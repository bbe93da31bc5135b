/*
 * Reports whether a check passed, plus an optional message; the no-argument constructor gives a
 * pass with a null message.
 */
package kd.fi.ar.vo;

/**
 * 校验结果：是否通过及不通过的原因
 */
public class CheckResult {

    private boolean ispass = true;
    private String message;

    public CheckResult() {
    }

    public CheckResult(boolean ispass, String message) {
        this.ispass = ispass;
        this.message = message;
    }

    public boolean isIspass() {
        return ispass;
    }

    public String getMessage() {
        return message;
    }
}
