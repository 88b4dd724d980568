/*
 * Stand-in for the platform: writes base-data logs; the stand-in keeps each entry in the journal.
 */
package kd.bos.bd.log.helper;

import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.context.Journal;
import kd.bos.dataentity.serialization.SerializationUtils;

public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        for (Map<String, Object> log : info.getLogs()) {
            Journal.add(info.getType() + " log", SerializationUtils.toJsonString(log));
        }
    }
}
