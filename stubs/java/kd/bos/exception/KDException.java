// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

/** Exception made from an ErrorCode; its message is the code's message, a Throwable among the args is the cause. */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), findCause(args));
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
