/*
 * Tests PurSupplierCollInitiateHelper, which keeps pur_suppliercollinfo records and each
 * supplier's issuppcolla flag in step. supplier() saves a supplier with a create org and a flag,
 * coll() saves a collaboration record for a use org, and colls() loads every record of a supplier.
 * Each helper call takes a params map; PARAMS sets PROCESSSOURCE to "manual", which inserted
 * records are expected to carry.
 */
package kd.scm.pur.business.suppliercoll;

import static kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.testsupport.StoreTestBase;

class PurSupplierCollInitiateHelperTest extends StoreTestBase {

    static final Map<String, String> PARAMS = Map.of(PROCESSSOURCE, "manual");

    static DynamicObject supplier(String number, DynamicObject org, boolean flag) {
        return save("bd_supplier", "number", number, "createorg", org, "issuppcolla", flag);
    }

    static DynamicObject coll(DynamicObject supplier, DynamicObject org, boolean flag) {
        return save("pur_suppliercollinfo", "supplier", supplier, "useorg", org, "issuppliercoll", flag);
    }

    static Long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    static DynamicObject[] colls(DynamicObject supplier) {
        return BusinessDataServiceHelper.load("pur_suppliercollinfo", "id,number,useorg,createorg,issuppliercoll,"
            + "processsource,creator", new QFilter[] {new QFilter("supplier.id", "=", id(supplier))});
    }

    static boolean flag(DynamicObject supplier) {
        return reload(supplier).getBoolean("issuppcolla");
    }

    @Test
    void J22_updateEnablesDisablesAndInsertsCollaboration() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject on = supplier("S1", org, false);
        DynamicObject off = supplier("S2", org, true);
        DynamicObject fresh = supplier("S3", org, false);
        DynamicObject quiet = supplier("S4", org, true);
        DynamicObject onColl = coll(on, org, false);
        coll(off, org, true);
        // S1's existing disabled record is enabled and stamped with enabletime. S2's enabled
        // record is removed, and S3, which has no record, gets one with its number, manual source
        // and the base class's user as creator. S4 has no record and is switched off, so nothing
        // is inserted for it. Every supplier flag ends up equal to the map's value.
        updateSupplierColl(Map.of(id(on), true, id(off), false, id(fresh), true, id(quiet), false), PARAMS);
        assertTrue(reload(onColl).getBoolean("issuppliercoll"));
        assertNotNull(reload(onColl).getDate("enabletime"));
        assertEquals(0, colls(off).length);
        DynamicObject[] inserted = colls(fresh);
        assertEquals(1, inserted.length);
        assertEquals("S3", inserted[0].getString("number"));
        assertEquals("manual", inserted[0].getString("processsource"));
        assertEquals(id(user), inserted[0].getLong("creator"));
        assertEquals(0, colls(quiet).length);
        assertEquals(List.of(true, false, true, false), List.of(flag(on), flag(off), flag(fresh), flag(quiet)));
    }

    @Test
    void updateUnderMainOrgInsertsForOtherOrgsRecords() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject org2 = save("bos_org", "number", "O2");
        DynamicObject supplier = supplier("S1", org, false);
        coll(supplier, org2, false);
        // Under main org O1, the O2 record is kept disabled and a new enabled record is added; the
        // assertions rely on the load returning the O2 record first.
        updateSupplierColl(Map.of(id(supplier), true), Map.of("mainOrgId", String.valueOf(id(org))));
        DynamicObject[] all = colls(supplier);
        assertEquals(2, all.length);
        assertFalse(all[0].getBoolean("issuppliercoll"));
        assertTrue(all[1].getBoolean("issuppliercoll"));
    }

    @Test
    void insertForGivenOrFlaggedSuppliers() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject useOrg = save("bos_org", "number", "O2");
        DynamicObject plain = supplier("S1", org, false);
        DynamicObject flagged = supplier("S2", org, true);
        plain.set("useorg", useOrg);
        save(plain);

        // The event variant inserts only for the already flagged S2 and skips S1. The result maps
        // the new record's id to true.
        Map<Long, Boolean> result = insertSupplierCollByEvent(List.of(id(plain), id(flagged)), PARAMS);
        assertEquals(Map.of(colls(flagged)[0].getPkValue(), true), result);

        // The plain variant inserts for S1 regardless of its flag, taking useorg from the
        // supplier's useorg and createorg from its create org, and then sets the supplier's flag.
        result = insertSupplierColl(List.of(id(plain)), PARAMS);
        DynamicObject[] inserted = colls(plain);
        assertEquals(Map.of(inserted[0].getPkValue(), true), result);
        assertEquals(id(useOrg), inserted[0].getLong("useorg"));
        assertEquals(id(org), inserted[0].getLong("createorg"));
        assertTrue(flag(plain));

        // An empty id list, a null list and an empty map are each rejected with KDException.
        assertThrows(KDException.class, () -> insertSupplierColl(List.of(), PARAMS));
        assertThrows(KDException.class, () -> insertSupplierCollByEvent(null, PARAMS));
        assertThrows(KDException.class, () -> updateSupplierColl(Map.of(), PARAMS));
    }
}
