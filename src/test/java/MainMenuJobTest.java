/*
 * Walks from the root page into MainMenu and through its three entries, each of which returns to
 * MainMenu on Continue; Back then leaves for BaseScreen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job "main menu": the welcome screen again, the version information and the vendor information. */
class MainMenuJobTest {

    @Test
    void welcomeVersionAndVendor() throws Exception {
        AppHarness.startToRoot();
        AppHarness.command("Menu");
        AppHarness.waitFor("MainMenu", 5000);
        AppHarness.pick("Welcome");
        AppHarness.waitFor("WelcomeScreen", 5000);
        AppHarness.command("Continue");
        AppHarness.waitFor("MainMenu", 5000);
        AppHarness.pick("Information");
        AppHarness.waitFor("Information", 5000);
        assertEquals("Catalog 1.0.0\n", AppHarness.messageText());
        AppHarness.command("Continue");
        AppHarness.waitFor("MainMenu", 5000);
        AppHarness.pick("Catalog Team");
        AppHarness.waitFor("Catalog Team", 5000);
        // The team text ends with the content server's own URL plus "/info", so it is built from
        // the address of the server the harness started.
        assertEquals("Catalog Team\n" + AppHarness.server.getUrl() + "/info\n", AppHarness.messageText());
        AppHarness.command("Continue");
        AppHarness.waitFor("MainMenu", 5000);
        AppHarness.command("Back");
        AppHarness.waitFor("BaseScreen", 5000);
    }
}
