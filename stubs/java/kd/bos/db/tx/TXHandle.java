// Stand-in for the host platform: handle of a database transaction.
package kd.bos.db.tx;

/** Handle of a transaction; the in-memory store has none, so closing does nothing. */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
