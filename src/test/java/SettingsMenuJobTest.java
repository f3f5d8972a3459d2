import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * Job "settings menu": the options list (setting 62) and the audio choice (setting 46, with its
 * message) are stored and read back as after a restart; clearing the data asks first, then
 * deletes the stored data (icons, sessions, catalog) and keeps the settings.
 */
class SettingsMenuJobTest {

    @Test
    void optionsChoiceAndClearData() throws Exception {
        AppHarness.startToRoot();
        AppHarness.command("Settings");
        AppHarness.waitFor("SettingsMenu", 5000);
        AppHarness.pick("Options");
        final List options = (List) AppHarness.waitFor("Options", 5000);
        options.setSelectedIndex(0, true);
        AppHarness.command("Back");
        AppHarness.waitFor("SettingsMenu", 5000);
        AppHarness.pick("Audio playback");
        AppHarness.waitFor("Audio", 5000);
        AppHarness.pick("Ask first");
        AppHarness.waitForText("You will be asked before audio plays.", 5000);
        AppHarness.command("OK");
        AppHarness.waitFor("SettingsMenu", 5000);
        // What the next start reads: the stored settings replace the ones in memory.
        Settings.setValue((short) 62, "false");
        Settings.setValue((short) 46, "false");
        Settings.load(Settings.getMidlet());
        assertEquals("true", Settings.getString((short) 62));
        assertEquals("true", Settings.getString((short) 46));

        AppHarness.pick("Reset data");
        AppHarness.waitForText("Delete all stored data?", 5000);
        AppHarness.command("Later");
        AppHarness.waitFor("SettingsMenu", 5000);
        assertTrue(stores().indexOf("ICO") != -1, stores());
        AppHarness.pick("Reset data");
        AppHarness.waitForText("Delete all stored data?", 5000);
        AppHarness.command("OK");
        AppHarness.waitForText("Clean-up finished.", 10000);
        assertTrue(stores().indexOf("ICO") == -1 && stores().indexOf("Settings") != -1, stores());
        assertEquals("true", Settings.getString((short) 62));
    }

    private static String stores() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? "[]" : Arrays.asList(names).toString();
    }
}
