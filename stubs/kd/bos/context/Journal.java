/*
 * Stand-in for the platform: keeps what the platform's services were asked to log or to send (operation logs,
 * permission logs, messages to users), so that the runner can print it.
 */
package kd.bos.context;

import java.util.ArrayList;
import java.util.List;

public class Journal {

    private static final List<String> ENTRIES = new ArrayList<>(16);

    public static synchronized void add(String kind, Object entry) {
        ENTRIES.add(kind + ": " + entry);
    }

    public static synchronized List<String> entries() {
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
