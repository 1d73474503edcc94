/*
 * Turns operation results and throwables into text for messages and logs: operate-info messages
 * joined by "; ", and full stack traces captured through a StringWriter.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Text of operation errors and exceptions.
 */
public class ExceptionUtil {

    /** The messages of the infos, joined with "; ". */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringJoiner details = new StringJoiner("; ");
        // An empty list gives an empty string, and StringJoiner adds a null message as the text
        // "null".
        for (IOperateInfo info : infos) {
            details.add(info.getMessage());
        }
        return details.toString();
    }

    /** The full stack trace of the throwable. */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
