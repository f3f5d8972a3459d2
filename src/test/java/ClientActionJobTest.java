import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job "client actions": entities the server made actions (the Tools folder of the stand-in) run
 * their action: settings, instructions, about, launchApplication (browser), a server-set search,
 * manageContent and addCatalog (catalog list, a choice reloads the catalog) and upLevel.
 */
class ClientActionJobTest {

    @Test
    void serverActionsRunTheirScreens() throws Exception {
        AppHarness.startToRoot();
        String base = AppHarness.server.getUrl();
        openTools();
        AppHarness.command("Action");
        AppHarness.waitFor("SettingsMenu", 5000);
        AppHarness.command("Back");
        run("Instructions", "Instructions", -2);
        AppHarness.command("Continue");
        run("About", null, -2);
        assertEquals(base + "/info", AppHarness.platformRequests.lastElement());
        run("Catalogs", "CatalogBrowser", -2);
        AppHarness.waitForText("[Stand-in catalog]", 5000);
        AppHarness.command("Back");
        run("Open page", null, -2);
        assertEquals(base + "/dl/about.html", AppHarness.platformRequests.lastElement());
        run("Find clips", null, -2);
        AppHarness.waitForText("page=Search results", 10000);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("keywords=clip, entity=videos,games}") != -1);
        AppHarness.command("Back");
        run("Catalog top", null, -1);
        AppHarness.waitForText("selected=Pictures", 5000);
        assertEquals(0, App.getInstance().getController().state.getDepth());

        openTools();
        run("Add catalog", "Add catalog", -2);
        AppHarness.waitForText("[Stand-in catalog]", 5000);
        AppHarness.pick("Stand-in catalog");
        for (int i = 0; i < 50 && configurations() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, configurations());
    }

    private static void openTools() throws InterruptedException {
        AppHarness.moveTo("Pictures", -4);
        AppHarness.moveTo("Tools", -2);
        AppHarness.key(-5);
        AppHarness.waitForText("selected=Settings", 5000);
    }

    /** Moves to the entry with the key and runs its action; the screen it shows, if any, is waited for. */
    private static void run(String entry, String screen, int key) throws InterruptedException {
        AppHarness.moveTo(entry, key);
        AppHarness.command("Action");
        if (screen != null) {
            AppHarness.waitFor(screen, 5000);
        }
        Thread.sleep(300);
    }

    private static int configurations() {
        String log = AppHarness.server.getRequests().toString();
        int count = 0;
        for (int i = log.indexOf("configurationRequest"); i != -1; i = log.indexOf("configurationRequest", i + 1)) {
            count++;
        }
        return count;
    }
}
