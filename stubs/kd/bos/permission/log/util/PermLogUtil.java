/*
 * Stand-in for the platform: numbers of permission log entries, by the time and a running count.
 */
package kd.bos.permission.log.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class PermLogUtil {

    private static final AtomicLong SEQ = new AtomicLong();

    public static String getPermLogFnumber() {
        return "PL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", SEQ.incrementAndGet());
    }
}
