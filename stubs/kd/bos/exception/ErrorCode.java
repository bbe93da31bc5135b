// Stand-in for the platform's kd.bos.exception.ErrorCode.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    /**
     * The code argument is dropped here; the platform's ErrorCode keeps it and returns it from
     * getCode.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
