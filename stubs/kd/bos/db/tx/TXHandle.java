// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction, the thread's open one until it closes; marked for
// rollback, closing it puts the store back.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    static final ThreadLocal<TXHandle> OPEN = new ThreadLocal<>();
    private final Object snapshot = Store.snapshot();
    private final TXHandle outer = OPEN.get();
    final List<Runnable> closeActions = new ArrayList<>();
    private boolean rollback;

    TXHandle() {
        OPEN.set(this);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
        OPEN.set(outer);
        closeActions.forEach(Runnable::run);
    }
}
