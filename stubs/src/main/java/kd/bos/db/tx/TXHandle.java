// Stand-in for the host platform (kd.bos): one running transaction over the in-memory store. It takes a
// snapshot of the store when it starts; close() keeps the changes made since, unless markRollback() was
// called, in which case the store goes back to the snapshot. Closing a second time does nothing.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private final DataStore.Snapshot snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        this.snapshot = DataStore.snapshot();
    }

    /** The transaction is to end by undoing its changes. */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
