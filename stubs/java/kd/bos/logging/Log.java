// Stand-in for the host platform: logger.
package kd.bos.logging;

/** Logger; messages take {} placeholders. */
public interface Log {

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(Throwable t);

    void debug(String msg, Object... args);

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isDebugEnabled();
}
