/*
 * Drives the whole app through AppHarness: it buys two free items, then works the purchase history
 * screen. Steps are given as commands and checked by waiting on screen class names, shown text and
 * server requests. buyFree confirms Buy, waits for the server's delivery entry and the saved
 * notice, and returns to the page. back presses whichever leave command is showing until
 * HistoryList is in front. Beep, bought last, is listed first, so Details, Open and Delete act on
 * it, and after its deletion Details falls on Red square.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job "purchase history": two free items bought, then the history lists them newest first; their
 * details; the purchased item opened again (its content fetched) and its channel opened (the item's
 * details); deleting a record after its confirmation (declined once), then the details of the row that
 * took its place.
 */
class PurchaseHistoryJobTest {

    @Test
    void listDetailsOpenDelete() throws Exception {
        AppHarness.startToRoot();
        AppHarness.key(-4);
        // Moves to the Pictures folder, opens it and waits until its first item is selected before
        // buying.
        AppHarness.moveTo("Pictures", -2);
        AppHarness.key(-5);
        AppHarness.waitForText("selected=Red square", 5000);
        buyFree("red");
        AppHarness.command("Back");
        AppHarness.moveTo("Sounds", -2);
        AppHarness.key(-5);
        AppHarness.waitForText("selected=Beep", 5000);
        buyFree("beep");

        AppHarness.command("Purchases");
        AppHarness.waitFor("HistoryList", 5000);
        // Beep, bought second, must come before Red square; the pattern allows more text after
        // each title on its row.
        assertTrue(AppHarness.describe().matches(".*\\[Beep\n.*\\] \\[Red square\n.*"), AppHarness.describe());
        AppHarness.command("Details");
        AppHarness.waitForText("[Location Beep", 5000);
        AppHarness.command("Back");

        // Requests are counted before the key press, so only the fetch caused by opening the row
        // is searched for.
        int before = AppHarness.server.getRequests().size();
        AppHarness.key(-5);
        // Polls at most 50 times at 100 ms, about five seconds, for a request to beep.wav among
        // the new ones.
        for (int i = 0; i < 50 && AppHarness.server.getRequests().subList(before, AppHarness.server.getRequests().size())
            .toString().indexOf("/dl/beep.wav") == -1; i++) {
            Thread.sleep(100);
        }
        assertTrue(AppHarness.server.getRequests().subList(before, AppHarness.server.getRequests().size()).toString()
            .indexOf("/dl/beep.wav") != -1);
        // The opened content may leave offers or dialogs in front; back clears them until the
        // history shows again.
        back();

        AppHarness.command("Open");
        AppHarness.waitFor("ProductDetailScreen", 5000);
        back();

        // The first Delete is cancelled to check that declining keeps the row; the second one is
        // continued.
        AppHarness.command("Delete");
        AppHarness.waitForText("Delete Beep?", 5000);
        AppHarness.command("Cancel");
        AppHarness.waitFor("HistoryList", 5000);
        AppHarness.command("Delete");
        AppHarness.command("Continue");
        AppHarness.waitForText("Beep was deleted.", 5000);
        AppHarness.command("OK");
        AppHarness.waitFor("HistoryList", 5000);
        assertTrue(AppHarness.describe().indexOf("Beep") == -1, AppHarness.describe());
        // Only Red square's record is left in the cache after the deletion.
        assertEquals(1, PurchaseCache.loadAll().size());
        AppHarness.command("Details");
        AppHarness.waitForText("[Location Red square", 5000);
    }

    static void buyFree(String id) throws Exception {
        AppHarness.command("Buy");
        AppHarness.pick("Buy");
        AppHarness.waitForRequest("delivered=" + id);
        AppHarness.waitForText("Saved in", 10000);
        PurchaseJobTest.backToPage();
    }

    /** Goes back (declining offers, cancelling waits) until the history is in front. */
    static void back() throws InterruptedException {
        // At most 30 rounds of 200 ms; each round presses the first command shown among Later,
        // Back, Cancel and OK, in that order.
        for (int i = 0; i < 30 && !"HistoryList".equals(AppHarness.current().getClass().getName()); i++) {
            String[] labels = {"Later", "Back", "Cancel", "OK"};
            for (int j = 0; j < labels.length; j++) {
                if (AppHarness.hasCommand(labels[j])) {
                    AppHarness.command(labels[j]);
                    break;
                }
            }
            Thread.sleep(200);
        }
        // If the history still isn't in front after the loop, this waits five more seconds and
        // then fails.
        AppHarness.waitFor("HistoryList", 5000);
    }
}
