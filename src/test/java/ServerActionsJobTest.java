import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * Job "server actions": the action requests of the configuration reply. Asked at an old address,
 * the server names a new master server: the client tests it, keeps it and loads again from there.
 * That reply offers a skin update (installed: a colour of the screen changes), a client update
 * (declined; its try is counted) and, with the data's cache update enabled, a cache clear.
 */
class ServerActionsJobTest {

    @Test
    void movedServerThenSkinClientAndCacheUpdates() throws Exception {
        File dir = new File("target/server-actions");
        dir.mkdirs();
        String data = new String(Files.readAllBytes(new File("stubs/server/catalog.txt").toPath()), "UTF-8");
        data = data.replace("# update cache", "update cache").replace("media=media", "media=../../stubs/server/media");
        File file = new File(dir, "catalog.txt");
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        AppHarness.dataFile = file.getPath();
        AppHarness.catalogPath = "/old";
        AppHarness.start();
        AppHarness.command("Continue");
        AppHarness.waitForText(Strings.get(198), 20000);
        String requests = AppHarness.server.getRequests().toString();
        assertTrue(requests.matches(".*path=/old.*GET \\{path=/catalog.*configurationRequest \\{path=/catalog.*"), requests);
        assertEquals(AppHarness.server.getCatalogUrl(), Settings.getString((short) 0));
        int selection = Resources.getInstance().getInt((short) 183);
        AppHarness.command("OK");
        AppHarness.waitForText(Strings.get(195), 10000);
        assertEquals(AppHarness.server.getUrl() + "/dl/update.html", Settings.getString((short) 27));
        assertEquals(1, Settings.getInt((short) 28));
        AppHarness.command("Later");
        AppHarness.waitForText(Strings.get(266), 10000);
        AppHarness.command("OK");
        // the skin's result and the clean-up's, in the order they come
        boolean installed = false, cleaned = false;
        long end = System.currentTimeMillis() + 20000;
        while (!(installed && cleaned) && System.currentTimeMillis() < end) {
            String screen = AppHarness.describe();
            if (screen.indexOf(Strings.get(199)) != -1 || screen.indexOf(Strings.get(261)) != -1) {
                installed |= screen.indexOf(Strings.get(199)) != -1;
                cleaned |= screen.indexOf(Strings.get(261)) != -1;
                AppHarness.command("OK");
            }
            Thread.sleep(100);
        }
        assertTrue(installed && cleaned, AppHarness.describe());
        assertTrue(selection != 0x99BBEE && Resources.getInstance().getInt((short) 183) == 0x99BBEE);
        // the clean-up (kind 1) dropped the stored skin and its flag
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Skin"));
        AppHarness.waitForText("page=", 20000);
    }
}
