/*
 * Checks ServerConfig's binary record, ItemStore's saving and loading of it, and
 * ScheduledItem.getState. config() builds a ServerConfig with two listed items and one hidden
 * disabled item. The first item carries size, ratio, dates and a field table. The round trip
 * writes a record again after reading it and compares the bytes with the first write, so a value
 * written but not read back would show up.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ServerConfig and ScheduledItem records, ItemStore's "SI_" stores and ScheduledItem.getState. */
class ServerConfigTest {

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
    }

    static Catalog catalog(String mode) {
        // The entity id and secret are the same on every call, so a catalog built again loads what
        // an earlier one saved, even with another delivery mode.
        Channel channel = new Channel(new Entity(1, "sub", "http://s/content", "1", "content"));
        channel.secret = "key";
        Catalog catalog = new Catalog(channel);
        catalog.deliveryMode = mode;
        return catalog;
    }

    static ServerConfig config(String mode) {
        ServerConfig ds = new ServerConfig(catalog(mode));
        ScheduledItem a = new ScheduledItem("a", ds);
        a.size = 3;
        a.ratio = 0.5;
        a.expiryDate = new Date(1000);
        a.lastRun = new Date(2000);
        StringTable fields = new StringTable();
        fields.setStrings(new String[] { "k0", "k1" });
        StringList values = new StringList();
        // Only slot 1 gets a value, and the round-trip test reads it back as values[1].
        values.setValue((byte) 1, "v1");
        fields.addItem(values);
        a.setFields(fields, null);
        ds.addItem(a);
        ds.addItem(new ScheduledItem("b", ds));
        ScheduledItem h = new ScheduledItem("h", ds);
        h.disabled = true;
        // hideItem keeps h out of size() but puts it in hiddenItems, so the count stays 2.
        ds.hideItem(h);
        return ds;
    }

    static byte[] bytes(BinarySerializable o) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        o.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    void recordReadsBackAsWritten() throws Exception {
        ServerConfig ds = config("");
        byte[] written = bytes(ds);
        ServerConfig read = new ServerConfig();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(written)));
        // Writing the object read back must give identical bytes.
        assertArrayEquals(written, bytes(read));
        assertEquals("a", read.getItem(0).name);
        assertEquals(2, read.size());
        // Items read back point to the new ServerConfig as their source.
        assertSame(read, read.getItem(1).source);
        assertEquals("h", ((ScheduledItem) read.hiddenItems.elementAt(0)).name);
        assertEquals("v1", ((StringList) read.getItem(0).getFields().entries.elementAt(0)).values[1]);
    }

    @Test
    void itemStoreLoadsWhatItSavedForTheSameChannel() {
        // Starting from no record stores means loadAll and loadItems count only this save.
        MidpTestSupport.clearRecordStores();
        ItemStore.save(config(""));
        ServerConfig loaded = ItemStore.load(catalog(""));
        assertNotNull(loaded);
        assertEquals(2, loaded.size());
        assertEquals(1, ItemStore.loadAll().size());
        assertEquals(2, ItemStore.loadItems().size());
    }

    @Test
    void savingNoItemsDeletesTheStoreUnlessManualContinous() {
        MidpTestSupport.clearRecordStores();
        // Saves a config with items, then an empty one for the same catalog. In manualContinous
        // mode the empty save keeps the stored record.
        ItemStore.save(config("manualContinous"));
        ServerConfig empty = new ServerConfig(catalog("manualContinous"));
        ItemStore.save(empty);
        assertNotNull(ItemStore.load(catalog("")));
        // Changing the owner's mode lets the next empty save delete the store.
        empty.owner.deliveryMode = "automaticContinous";
        ItemStore.save(empty);
        assertNull(ItemStore.load(catalog("")));
    }

    @Test
    void stateFollowsCatalogModeExpirySizeAndRatio() {
        ServerConfig auto = new ServerConfig(catalog("automaticContinous"));
        ScheduledItem item = new ScheduledItem("x", auto);
        // A new item under an automaticContinous catalog has state 2. Changing one value at a time
        // then gives: disabled -1, size 4 gives 0, expired -1, ratio 0 gives -1, ratio 1 with size
        // 0 gives -1, enabled and seen gives 2 again.
        assertEquals(2, item.getState());
        item.disabled = true;
        assertEquals(-1, item.getState());
        item.size = 4;
        assertEquals(0, item.getState());
        item.expiryDate = new Date(System.currentTimeMillis() - 1000);
        assertEquals(-1, item.getState());
        item.expiryDate = new Date(System.currentTimeMillis() + 60000);
        item.ratio = 0;
        assertEquals(-1, item.getState());
        item.ratio = 1;
        item.size = 0;
        assertEquals(-1, item.getState());
        item.disabled = false;
        item.markSeen();
        assertEquals(2, item.getState());
        // Under a catalog with an empty mode, a seen item of size 4 has state -1.
        ScheduledItem seen = new ScheduledItem("y", new ServerConfig(catalog("")));
        seen.size = 4;
        seen.markSeen();
        assertEquals(-1, seen.getState());
    }
}
