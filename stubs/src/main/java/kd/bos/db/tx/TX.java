// Stand-in for the host platform (kd.bos): transactions over the in-memory store of entity rows.
// A transaction remembers the store as it was at its start; rolled back, the store goes back to that.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** Starts a transaction of its own (whether or not one is running). */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
