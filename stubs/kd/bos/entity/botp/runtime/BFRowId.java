// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowId: the id of a bill's entry row in a conversion link.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final long entryId;

    public BFRowId(long entryId) {
        this.entryId = entryId;
    }

    public long getEntryId() {
        return entryId;
    }
}
