// Stand-in for the host platform: server time.
package kd.bos.servicehelper;

import java.util.Date;

/** Server time (the JVM clock). */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
