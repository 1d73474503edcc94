/*
 * Resets the in-memory store and the request context before every test, then offers helpers that
 * build, save, extend and reload DynamicObjects by entity name. Field values are given as
 * alternating name and value arguments.
 */
package kd.scm.testsupport;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Base of the tests: an empty store and a signed-in user before each test, and data stored the way
 * the host stores it.
 */
public abstract class StoreTestBase {

    protected DynamicObject user;

    @BeforeEach
    void resetHost() {
        // The store is cleared before the user is saved, so each test starts with only this user
        // in it.
        MemoryStore.clear();
        user = save("bos_user", "number", "tester", "name", "Tester");
        RequestContext context = RequestContext.get();
        // The cast needs the stored user's primary key to be a Long.
        context.setUserId((Long) user.getPkValue());
        context.setUserName("Tester");
        context.setTraceId("test-trace");
    }

    /** A new object of the entity with the given field values, not yet stored. */
    protected static DynamicObject newObject(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Reads the arguments as name/value pairs. An odd count fails at the last name with an
        // index error, and a name that is not a String fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /** Stores a new object of the entity with the given field values and returns it with its id. */
    protected static DynamicObject save(String entity, Object... keyValues) {
        return save(newObject(entity, keyValues));
    }

    protected static DynamicObject save(DynamicObject obj) {
        // Returns the same object that was passed in, which callers use afterwards as the stored
        // bill.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds an entry row with the given field values to the entry collection of the bill. */
    protected static DynamicObject addEntry(DynamicObject bill, String entryKey, Object... keyValues) {
        // Each call appends a new row, so repeated calls build entries in call order.
        DynamicObject entry = bill.getDynamicObjectCollection(entryKey).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            entry.set((String) keyValues[i], keyValues[i + 1]);
        }
        return entry;
    }

    /** The stored bill, loaded whole. */
    protected static DynamicObject reload(DynamicObject bill) {
        // Loads by primary key and entity name, so the bill must have been saved first; the result
        // is a new object, not the one passed in.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
    }
}
