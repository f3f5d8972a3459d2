import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import contentserver.ContentServer;

/**
 * Job "browse" in the list layout: LEFT on the first channel wraps round to the last, a folder
 * opens from the inner list, an item opens as the carousel entry, Back goes up again. The Sounds
 * folder is cached with an older timeStamp than the server's: the server says it expired, the
 * client tells the user and loads it again. Channel icons are fetched (setting 59).
 */
class BrowseJobTest {

    @Test
    void openFolderAndItemThenBackWithExpiredFolderReloaded() throws Exception {
        AppHarness.startToRoot();
        AppHarness.key(-3);
        AppHarness.waitForText("selected=Pictures", 5000);
        Channel.find("sounds", "content", (short) 0).entity.timeStamp = "0";
        AppHarness.key(-2);
        AppHarness.waitForText("selected=Sounds", 5000);
        AppHarness.key(-5);
        AppHarness.waitFor("Payment", 5000);
        AppHarness.command("OK");
        AppHarness.waitForText("page=Stand-in catalog selected=Beep", 5000);
        AppHarness.key(-5);
        AppHarness.waitForText("page=Sounds selected=Beep", 5000);
        AppHarness.command("Back");
        AppHarness.waitForText("page=Stand-in catalog selected=Beep", 5000);
        AppHarness.command("Back");
        AppHarness.waitForText("selected=Sounds", 5000);
        int browsed = 0;
        String expired = null;
        for (ContentServer.Entry r : AppHarness.server.getRequests()) {
            if ("sounds".equals(r.get("entity"))) {
                browsed++;
                expired = expired != null ? expired : r.get("expired");
            }
        }
        assertEquals("sounds", expired);
        assertEquals(2, browsed, "opened once and reloaded once");
        // Setting 59 is on: the channel icons were fetched.
        assertTrue(AppHarness.server.getRequests().toString().indexOf("path=/dl/icon.png, status=200") != -1);
    }
}
