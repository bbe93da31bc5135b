// Stand-in for the platform's kd.bos.db.tx.TX: begins a transaction over the store; what waits for the thread's
// open transaction runs when it closes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }

    /** Runs the action when the thread's open transaction closes, or at once outside a transaction. */
    public static void onClose(Runnable action) {
        TXHandle open = TXHandle.OPEN.get();
        if (open == null) {
            action.run();
        } else {
            open.closeActions.add(action);
        }
    }
}
