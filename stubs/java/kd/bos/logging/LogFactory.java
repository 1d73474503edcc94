// Stand-in for the host platform: logger factory (here: java.util.logging).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Loggers backed by java.util.logging; {} placeholders are filled in order. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private static String format(String msg, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int i = 0; args != null && i < args.length; i++) {
                int at = msg.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(msg, from, at).append(args[i]);
                from = at + 2;
            }
            return sb.append(msg.substring(from)).toString();
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String msg, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(format(msg, args));
            }
        }

        @Override
        public void warn(String msg, Object... args) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(format(msg, args));
            }
        }

        @Override
        public void warn(Throwable t) {
            logger.log(Level.WARNING, String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
        }

        @Override
        public void debug(String msg, Object... args) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(format(msg, args));
            }
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public boolean isWarnEnabled() {
            return logger.isLoggable(Level.WARNING);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }
    }
}
