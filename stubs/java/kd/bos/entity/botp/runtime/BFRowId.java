// Stand-in for the host platform: id of a bill row in the business flow.
package kd.bos.entity.botp.runtime;

/** A bill row: the entity (table) name, the bill id and the entry row id. */
public class BFRowId {

    private final String entity;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entity, Long billId, Long entryId) {
        this.entity = entity;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntity() {
        return entity;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
