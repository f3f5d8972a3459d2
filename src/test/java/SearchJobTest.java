/*
 * Runs the search job end to end through AppHarness. It submits an empty text to see the refusal,
 * then adds a second channel, searches for clip and opens a result. Record stores named with the
 * VC_1_ prefix are counted once after the result opens and again after backing out to the root.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * Job "search": the form offers the channels of the page (the highlighted one chosen), an empty
 * text is refused, the results of the chosen channels show as a page, and leaving the form deletes
 * the result stores (VC_1).
 */
class SearchJobTest {

    @Test
    void searchChosenChannelsThenBackDeletesResults() throws Exception {
        AppHarness.startToRoot();
        AppHarness.command("Search");
        Form form = (Form) AppHarness.waitFor("Search", 5000);
        AppHarness.waitForText("[Search in {All} {Games} {Videos} {Members only}]", 1000);
        AppHarness.command("Search");
        AppHarness.waitForText("Enter a search text.", 5000);
        AppHarness.command("OK");
        AppHarness.waitFor("Search", 5000);
        ChoiceGroup channels = (ChoiceGroup) form.get(1);
        // Index 1 starts selected and index 2 does not. Selecting 2 as well gives the games,videos
        // entity list checked below.
        assertTrue(channels.isSelected(1) && !channels.isSelected(2), AppHarness.describe());
        channels.setSelectedIndex(2, true);
        AppHarness.type("Search for", "clip");
        AppHarness.command("Search");
        AppHarness.waitForText("page=Search results", 10000);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("keywords=clip, entity=games,videos}") != -1,
            AppHarness.server.getRequests().toString());
        // Opens the selected result, so that its stores exist before the first count.
        AppHarness.key(-5);
        AppHarness.waitForText("selected=Short clip", 5000);
        assertTrue(resultStores() > 0);
        AppHarness.command("Back");
        AppHarness.waitForText("selected=Videos", 5000);
        AppHarness.command("Back");
        AppHarness.waitFor("Search", 5000);
        AppHarness.command("Back");
        AppHarness.waitForText("Catalog", 5000);
        assertTrue(resultStores() == 0, AppHarness.describe());
    }

    private static int resultStores() {
        String[] names = RecordStore.listRecordStores();
        int count = 0;
        // A null listing counts as zero stores.
        for (int i = 0; names != null && i < names.length; i++) {
            count += names[i].startsWith("VC_1_") ? 1 : 0;
        }
        return count;
    }
}
