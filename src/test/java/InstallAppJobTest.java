/*
 * Drives the app through search, purchase and installation of a JAD/JAR item, then checks the
 * platform's MIDletRegistry, the server's installation reports and Launcher.LAUNCHED. A second
 * test calls MidletInstaller directly from its own thread to time the Install command against the
 * installer's form, then feeds it a stream with no manifest.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

/**
 * Job "install an application": the free JAD/JAR item is bought, downloaded and installed into the
 * platform stand-in, reported to the server, then launched from the purchase history. The
 * installer takes an answer given as its form comes up, and a JAR with no manifest leaves no download.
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
        // The installed suite is looked up by vendor and name; its id is compared later with that
        // of the launched suite.
        MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Stand-in", "Hello");
        assertNotNull(suite);
        assertTrue(AppHarness.server.getInstallations().toString().indexOf("statusCode=900") != -1,
            AppHarness.server.getInstallations().toString());

        AppHarness.command("Later");
        PurchaseJobTest.backToPage();
        AppHarness.command("Purchases");
        AppHarness.waitFor("HistoryList", 5000);
        AppHarness.key(-5);
        // Opening the bought item from the history asks twice, first to replace the installed
        // application and then to open the newer one; both OKs end in exactly one launch.
        AppHarness.waitForText("Replace the installed application?", 15000);
        AppHarness.command("OK");
        AppHarness.waitForText("A newer version is installed. Open it?", 5000);
        AppHarness.command("OK");
        Thread.sleep(500);
        assertEquals(1, Launcher.LAUNCHED.size());
        assertEquals(suite.getMIDletId(), ((MIDletSuite) Launcher.LAUNCHED.elementAt(0)).getMIDletId());
    }

    @Test
    void installerTakesAnEarlyAnswerAndLeavesNoBrokenJar() throws Exception {
        // AppHarness.start is enough here, since the test talks to the installer singleton rather
        // than to the pages.
        AppHarness.start();
        final MidletInstaller installer = (MidletInstaller) BaseInstaller.getInstance();
        final ConnectionOptions[] result = new ConnectionOptions[1];
        Thread install = new Thread() {
            public void run() {
                result[0] = installer.installJadContent("MIDlet-Name: Quick\nMIDlet-Vendor: Stand-in\n"
                    + "MIDlet-Version: 1.0\nMIDlet-Jar-URL: q.jar\nMIDlet-Jar-Size: 9\n", (byte) 0, "http://h/q.jad");
            }
        };
        // Install is pressed as the form comes up: the installer shows it, but has not waited yet.
        synchronized (ScreenManager.getInstance()) {
            // The ScreenManager monitor is held from before the thread starts until the Install
            // command is delivered; the loop waits until the installer thread's stack reaches
            // ScreenManager.show, so the answer comes as the form is shown.
            install.start();
            while (Arrays.toString(install.getStackTrace()).indexOf("ScreenManager.show") == -1) {
                Thread.sleep(10);
            }
            installer.commandAction(new Command("Install", Command.OK, 1), new Form("Application"));
        }
        // The join is bounded by 5 s; if the installer has not returned, result[0] stays null and
        // the assertion fails with the screen description.
        install.join(5000);
        assertTrue(result[0] != null && result[0].enabled, AppHarness.describe());

        // A stream that is no JAR yields resultCode -112, and the next check expects no
        // download.jar left under platform.root's C/download.
        ConnectionOptions broken = installer.installFromStream(
            new ByteArrayInputStream("no manifest".getBytes()), "", "http://h/q.jar", (short) 1);
        assertEquals(-112, broken.resultCode);
        assertFalse(new File(System.getProperty("platform.root"), "C/download/download.jar").exists());
    }
}
