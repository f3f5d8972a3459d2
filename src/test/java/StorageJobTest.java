import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Job "storage": the low-storage warning once there are more stores than setting 2 (lowered before
 * the start), then a channel write failing on a full phone store while a folder opens: the "Low
 * storage" prompt, the clean-up that keeps the channels, and the folder's page.
 */
class StorageJobTest {

    static boolean full = false;

    @Test
    void lowStorageWarningThenFailedChannelWriteCleansUp() throws Exception {
        Settings.setValue((short) 2, "2");
        AppHarness.start();
        // the phone's record stores: in memory, and full while the flag is set
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return full ? 0 : super.getSizeAvailable(store);
            }
        };
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
        AppHarness.command("Continue");
        long end = System.currentTimeMillis() + 20000;
        while (AppHarness.describe().indexOf(Strings.get(263)) == -1 && System.currentTimeMillis() < end) {
            if (AppHarness.hasCommand("Later")) {
                AppHarness.command("Later");
            }
            Thread.sleep(100);
        }
        AppHarness.waitForText(Strings.get(263), 1);
        AppHarness.command("OK");
        // back to the default, so the clean-up below ends without a second warning
        Settings.setValue((short) 2, "300");
        AppHarness.waitForText("page=", 20000);
        full = true;
        AppHarness.key(-2);
        AppHarness.key(-5);
        AppHarness.waitForText(Strings.get(268), 20000);
        full = false;
        AppHarness.command("OK");
        AppHarness.waitForText(Strings.get(261), 20000);
        AppHarness.command("OK");
        AppHarness.waitForText("selected=Short clip", 20000);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("entity=videos}") != -1);
    }
}
