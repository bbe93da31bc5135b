// Stand-in for the platform's kd.bos.exception.KDException.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args.length > 0 ? String.format(errorCode.getMessage(), args) : errorCode.getMessage());
    }
}
