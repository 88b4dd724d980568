/*
 * Stand-in for the platform: whether the permission log is on, a setting of the stand-in (off unless set).
 */
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    private static boolean enablePermLog;

    public static boolean isEnablePermLog() {
        return enablePermLog;
    }

    public static void setEnablePermLog(boolean enable) {
        enablePermLog = enable;
    }
}
