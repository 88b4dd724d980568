/*
 * Stand-in for the platform: the operation log (what a user did, in which app and on which form); the stand-in keeps
 * each entry in the journal.
 */
package kd.bos.servicehelper.log;

import kd.bos.context.Journal;

public class LogServiceHelper {

    public static void addLog(String appId, String formNumber, String opName, String opDescription) {
        Journal.add("operation log", appId + "/" + formNumber + " " + opName + ": " + opDescription);
    }
}
