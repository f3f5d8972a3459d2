/*
 * Exercises PurchaseCache over the in-memory record stores from MidpTestSupport. Each test first
 * deletes all stores, saves records built by record(), and then checks both loadAll and the list
 * of store names. keyFor gives the store name a record is saved under.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PurchaseCache: one "PURCH" store a purchase, loadAll over them, eviction of the oldest past 20. */
class PurchaseCacheTest {

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
    }

    /**
     * Only id and timestamp vary between records; the other entity fields are the same for all of
     * them.
     */
    static PurchaseRecord record(String id, long timestamp) {
        PurchaseRecord r = new PurchaseRecord(new Entity(2, id, "http://s", "1", "ns"));
        r.timestamp = timestamp;
        return r;
    }

    static List stores() {
        return Arrays.asList(RecordStore.listRecordStores());
    }

    @Test
    void savedRecordsComeBackFromTheirStoresAndOtherStoresAreSkipped() {
        MidpTestSupport.clearRecordStores();
        PurchaseCache.save(record("song", 5));
        // The store name ends in the id's String.hashCode, so each id gets its own fixed store.
        assertTrue(stores().contains("PURCH2n" + "song".hashCode()), stores().toString());
        // A PURCH-prefixed store whose bytes are not a record, and an unrelated store: loadAll
        // must skip both without failing.
        StoreManager.getInstance().writeBytes("PURCHbad", new byte[] { 1 });
        StoreManager.getInstance().writeBytes("Other", new byte[] { 1 });
        Vector all = PurchaseCache.loadAll();
        assertEquals(1, all.size());
        assertEquals("song", ((PurchaseRecord) all.elementAt(0)).entity.id);
        assertEquals(5, ((PurchaseRecord) all.elementAt(0)).timestamp);
    }

    @Test
    void savingPastTwentyStoredRecordsEvictsTheOldestByTimestamp() {
        MidpTestSupport.clearRecordStores();
        // 21 records; the oldest timestamp is on the eighth one saved.
        for (int i = 0; i < 21; i++) {
            // p7 gets timestamp 1 and every other record gets 100+i, e.g. p0 100 and p20 120, so
            // p7 is the oldest though p0 was saved first.
            PurchaseCache.save(record("p" + i, i == 7 ? 1 : 100 + i));
        }
        assertEquals(21, PurchaseCache.loadAll().size());
        // A 22nd save keeps the count at 21 and removes p7's store, while p0 stays, so eviction
        // goes by timestamp, not save order.
        PurchaseCache.save(record("new", 1000));
        Vector all = PurchaseCache.loadAll();
        assertEquals(21, all.size());
        assertFalse(stores().contains(PurchaseCache.keyFor(record("p7", 0).entity)));
        assertTrue(stores().contains(PurchaseCache.keyFor(record("p0", 0).entity)));
        assertTrue(stores().contains(PurchaseCache.keyFor(record("new", 0).entity)));
    }
}
