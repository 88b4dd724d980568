/*
 * Stand-in for the platform: a transaction on the in-memory store. close() keeps what ran inside it, unless
 * markRollback() came first: then close() undoes it.
 */
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, List<DynamicObject>> before = MemoryStore.snapshot();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(before);
        }
    }
}
