import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

/**
 * Job "install an application": the free JAD/JAR item is bought, downloaded and installed into the
 * platform stand-in, reported to the server, then launched from the purchase history.
 */
class InstallAppJobTest {

    @Test
    void boughtApplicationIsInstalledThenLaunchedFromHistory() throws Exception {
        AppHarness.startToRoot();
        AppHarness.command("Search");
        AppHarness.type("Search for", "Hello");
        AppHarness.command("Search");
        AppHarness.waitForText("selected=Hello MIDlet", 10000);
        AppHarness.command("Buy");
        AppHarness.select("Buy");
        AppHarness.waitFor("Application", 15000);
        AppHarness.command("Install");
        AppHarness.waitForText("Hello MIDlet was downloaded", 15000);
        MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Stand-in", "Hello");
        assertNotNull(suite);
        assertTrue(AppHarness.server.getInstallations().toString().indexOf("statusCode=900") != -1,
            AppHarness.server.getInstallations().toString());

        AppHarness.command("Later");
        PurchaseJobTest.backToPage();
        AppHarness.command("Purchases");
        AppHarness.waitFor("HistoryList", 5000);
        AppHarness.key(-5);
        AppHarness.waitForText("Replace the installed application?", 15000);
        AppHarness.command("OK");
        AppHarness.waitForText("A newer version is installed. Open it?", 5000);
        AppHarness.command("OK");
        Thread.sleep(500);
        assertEquals(1, Launcher.LAUNCHED.size());
        assertEquals(suite.getMIDletId(), ((MIDletSuite) Launcher.LAUNCHED.elementAt(0)).getMIDletId());
    }
}
