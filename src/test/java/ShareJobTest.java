/*
 * Drives the running app through the Share command and checks the SMS that the emulator's
 * connection records. The expected link is read from the controller's target entry before any
 * step. An empty Continue brings the missing-fields screen. A typed number brings the
 * confirmation, and the recorded message must carry that number and the link.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Job "share": Share on an item asks the phone number (an empty one is refused) and sends its link by SMS. */
class ShareJobTest {

    @Test
    void sendsTheShareLinkToTheNumberGiven() throws Exception {
        AppHarness.startToRoot();
        String link = App.getInstance().getController().getTargetEntry().getDetail("share", "uri");
        // The same Vector is checked after sending: a size of 1 holds only if nothing was recorded
        // in it before this point.
        Vector sent = org.microemu.cldc.sms.Connection.SENT;
        AppHarness.command("Share");
        AppHarness.waitForText("[Phone number ]", 5000);
        AppHarness.command("Continue");
        AppHarness.waitFor("Missing fields", 5000);
        AppHarness.command("Continue");
        AppHarness.waitForText("[Phone number ]", 5000);
        AppHarness.type("Phone number", "5551234");
        AppHarness.command("Continue");
        AppHarness.waitForText("Send a text message to 5551234?", 5000);
        AppHarness.command("Continue");
        AppHarness.waitForText("Message sent.", 5000);
        assertEquals(1, sent.size());
        String[] sms = (String[]) sent.elementAt(0);
        assertEquals("5551234", sms[0]);
        assertEquals("Your friend wants you to check this out: " + link, sms[1]);
        AppHarness.command("OK");
        AppHarness.waitForText("page=", 5000);
    }
}
