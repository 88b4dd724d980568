/*
 * Stand-in for the platform: entries for a base-data log of one kind. The stand-in writes them at once, async
 * asked or not.
 */
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {

    private final String type;

    private final List<Map<String, Object>> logs;

    public BDLogInfo(String type, List<Map<String, Object>> logs, boolean async) {
        this.type = type;
        this.logs = logs;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getLogs() {
        return logs;
    }
}
