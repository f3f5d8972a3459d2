/*
 * Unit tests of StoreManager on the emulator's record stores. Before each test the manager is
 * suspended and the emulated record stores are emptied, so stores written by one test cannot show
 * up in another. Some checks go through RecordStore directly, where a rule would not show through
 * the manager, such as the record count of a store or whether it still exists.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** StoreManager's store rules: one record a store, the 32768-byte limit, unreadable stores, listing. */
class StoreManagerTest {

    static final StoreManager SM = StoreManager.getInstance();

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
    }

    @BeforeEach
    void clear() {
        SM.onSuspend();
        MidpTestSupport.clearRecordStores();
    }

    static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(name);
    }

    @Test
    void writeReplacesTheOneRecordOfTheStore() throws Exception {
        assertTrue(SM.writeBytes("T", new byte[] { 1 }));
        assertTrue(SM.writeBytes("T", new byte[] { 2, 3 }));
        assertArrayEquals(new byte[] { 2, 3 }, SM.readBytes("T"));
        RecordStore rs = RecordStore.openRecordStore("T", false);
        // Two writes to T leave one record, so a write replaces the data instead of adding a
        // record.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    void writesUpTo32768BytesAndARejectedWriteKeepsThePreviousData() {
        assertTrue(SM.writeBytes("L", new byte[32768]));
        assertEquals(32768, SM.readBytes("L").length);
        // One byte over the limit is refused with false, and the 32768 bytes from before are still
        // read back.
        assertFalse(SM.writeBytes("L", new byte[32769]));
        assertEquals(32768, SM.readBytes("L").length);
    }

    @Test
    void readObjectDeletesAStoreWithoutRecord() throws Exception {
        RecordStore.openRecordStore("E", true).closeRecordStore();
        // E exists but holds no record: readObject returns false and removes the store.
        assertFalse(SM.readObject("E", new ServerConfig()));
        assertFalse(exists("E"));
    }

    @Test
    void purgeWithoutProgressListenerDeletesTheStores() {
        SM.writeBytes("X", new byte[1]);
        assertNull(SM.purgeStores(null));
        assertFalse(exists("X"));
    }

    @Test
    void listStoresWithPrefixIsNullWithoutStoresElseTheMatchingOnes() {
        // The result is null when no store exists at all. Once stores exist, a prefix that matches
        // none gives an empty list, as the PURCH check below shows.
        assertNull(StoreManager.listStoresWithPrefix("SI_"));
        SM.writeBytes("SI_1", new byte[1]);
        SM.writeBytes("X", new byte[1]);
        assertEquals(Arrays.asList("SI_1"), StoreManager.listStoresWithPrefix("SI_"));
        assertTrue(StoreManager.listStoresWithPrefix("PURCH").isEmpty());
    }
}
