// Stand-in for the host platform: a link between a target row and its source row.
package kd.bos.entity.botp.runtime;

/** A target row (getId) and the source row it was drawn from (getSId). */
public class BFRow {

    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
