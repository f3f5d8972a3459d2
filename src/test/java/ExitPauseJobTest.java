import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * Job "pause and exit": pausing writes the loaded channels to their stores; on resume the page is
 * shown again and browsing goes on from the stores; Exit saves and ends the MIDlet.
 */
class ExitPauseJobTest {

    static boolean channelsStored() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("C_")) {
                return true;
            }
        }
        return false;
    }

    @Test
    void pauseStoresResumeShowsThePageExitEnds() throws Exception {
        AppHarness.startToRoot();
        AppHarness.key(-3);
        AppHarness.waitForText("selected=Pictures", 5000);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertFalse(channelsStored());
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(channelsStored());
        // Meanwhile the phone shows something else.
        Display.getDisplay(midlet).setCurrent(new Form("Other"));
        AppHarness.waitFor("Other", 5000);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        AppHarness.waitForText("selected=Pictures", 5000);
        AppHarness.key(-2);
        AppHarness.waitForText("selected=Sounds", 5000);
        AppHarness.command("Exit");
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertTrue(MoshUtil.exiting);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet, "the MIDlet ended");
    }
}
