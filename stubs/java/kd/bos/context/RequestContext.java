// Stand-in for the host platform: the context of the current request.
package kd.bos.context;

/** Current user and trace id; one context per JVM, set by the host (example or test). */
public class RequestContext {

    /**
     * All threads share this one context here, whereas the platform keeps a separate context for
     * each thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long userId;
    private String userName = "";
    private String traceId = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
