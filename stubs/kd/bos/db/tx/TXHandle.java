/*
 * Stand-in for the platform: a transaction of its own on the in-memory store. close() keeps what ran inside it, unless
 * markRollback() came first: then close() undoes it.
 */
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        MemoryStore.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        MemoryStore.end(rollback);
    }
}
