// Stand-in for the host platform: database transactions.
package kd.bos.db.tx;

/** Transactions; every change to the in-memory store is final at once. */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
