// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

/** Exception carrying an ErrorCode; its message is the code's message, a Throwable among the args is the cause. */
public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), findCause(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable findCause(Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof Throwable) {
                return (Throwable) args[i];
            }
        }
        return null;
    }
}
