// Stand-in for the host platform: business-rule exception.
package kd.bos.exception;

/** A business-rule failure shown to the user. */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
