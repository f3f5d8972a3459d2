import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * StoreManager's clean-ups in the running app: which stores purgeStores keeps for kinds 0, 1 and 2,
 * what clearAll keeps, and checkSpace's warning against setting 2 with flag 63. The home channel is
 * set to the root's bundle "Extras", so the root's other channel ("Stand-in catalog") is a source
 * of the page on screen only.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StorePurgeTest {

    static final StoreManager SM = StoreManager.getInstance();
    static Channel root, extras, catalog;
    static String[] names;

    @BeforeAll
    static void start() throws Exception {
        AppHarness.startToRoot();
        root = App.getRootChannel();
        extras = (Channel) root.getChildList().get(0, false);
        catalog = (Channel) root.getChildList().get(1, false);
        ChannelStore.select(extras.entity, false);
        names = new String[] { root.entity.getStoreName(), extras.entity.getStoreName(),
            catalog.entity.getStoreName(), "C_1n1", "VC_1_1n1", "BM_1", "PURCH1", "SI_1", "Settings", "Other" };
    }

    /** Writes the stores named in names: root, home and catalog channels as records, the rest as bytes. */
    static void makeStores() {
        SM.writeObject(names[0], root);
        SM.writeObject(names[1], extras);
        for (int i = 2; i < names.length - 2; i++) {
            SM.writeBytes(names[i], new byte[] { 1 });
        }
        SM.writeBytes("Other", new byte[] { 1 });
    }

    /** Which of names are stores: "+" kept, "-" gone, in the order of names. */
    static String kept() {
        List all = Arrays.asList(RecordStore.listRecordStores());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            sb.append(all.contains(names[i]) ? '+' : '-');
        }
        return sb.toString();
    }

    static String purge(int kind) throws Exception {
        makeStores();
        Settings.setValue((short) 63, "true");
        SM.startCleanup((short) kind, false);
        assertFalse(Settings.isEnabled((short) 63));
        AppHarness.waitForText(Strings.get(261), 10000);
        String kept = kept();
        AppHarness.command(Strings.get(2));
        return kept;
    }

    @Test
    @Order(1)
    void kindTwoKeepsEveryChannelStore() throws Exception {
        // root extras catalog C_ VC_ BM_ PURCH SI_ Settings Other
        assertEquals("+++++++++-", purge(2));
    }

    @Test
    @Order(2)
    void kindOneKeepsTheRootAndTheSourcesOfThePageOnScreen() throws Exception {
        assertEquals("+++--++++-", purge(1));
    }

    @Test
    @Order(3)
    void kindZeroKeepsOnlyTheHomeChannelSources() throws Exception {
        assertEquals("-+---++++-", purge(0));
    }

    @Test
    @Order(4)
    void checkSpaceWarnsWhenThereAreMoreStoresThanSetting2() throws Exception {
        Settings.setValue((short) 63, "false");
        Settings.setValue((short) 2, String.valueOf(RecordStore.listRecordStores().length));
        SM.checkSpace();
        assertFalse(Settings.isEnabled((short) 63));
        Settings.setValue((short) 2, String.valueOf(RecordStore.listRecordStores().length - 1));
        SM.checkSpace();
        assertTrue(Settings.isEnabled((short) 63));
        AppHarness.waitForText(Strings.get(263), 5000);
        AppHarness.command(Strings.get(2));
    }

    @Test
    @Order(5)
    void clearAllKeepsSettingsPurchasesAndSubscriptionItems() throws Exception {
        makeStores();
        assertTrue(SM.clearAll());
        assertEquals("------+++-", kept());
    }
}
