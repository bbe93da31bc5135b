// Stand-in for the platform's kd.bos.db.tx.TX: begins a transaction over the store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
