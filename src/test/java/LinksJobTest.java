import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job "links": the update link (setting 27) and an item's link go to the platform; a link without
 * a scheme gets the client's own message instead.
 */
class LinksJobTest {

    @Test
    void updateAndItemLinksGoToThePlatform() throws Exception {
        AppHarness.startToRoot();
        String base = AppHarness.server.getUrl();
        AppHarness.command("Update app");
        Thread.sleep(300);
        assertEquals("[" + base + "/dl/update.html]", AppHarness.platformRequests.toString());
        AppHarness.moveTo("Pictures", -4);
        AppHarness.moveTo("Stand-in home page", -2);
        AppHarness.command("Go to link");
        Thread.sleep(300);
        assertEquals(base + "/dl/about.html", AppHarness.platformRequests.lastElement());
        AppHarness.moveTo("Tools", -2);
        AppHarness.key(-5);
        AppHarness.waitForText("selected=Settings", 5000);
        AppHarness.moveTo("Help page", -2);
        AppHarness.command("Go to link");
        AppHarness.waitForText("The link could not be opened.", 5000);
        assertTrue(AppHarness.platformRequests.size() == 2, AppHarness.platformRequests.toString());
    }
}
