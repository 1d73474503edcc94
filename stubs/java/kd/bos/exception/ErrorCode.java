// Stand-in for the host platform: error code with its message.
package kd.bos.exception;

/** An error code and its message; only the message is read. */
public class ErrorCode {

    private final String message;

    /**
     * The code argument is dropped and no getCode exists, unlike the platform's ErrorCode, which
     * keeps it.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
