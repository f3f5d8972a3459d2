/*
 * Runs the purchase flow from app start to a refused payment, through AppHarness and its content
 * server. The link is set as the notify.url system property after start and before Continue. The
 * free purchase is checked in the server's request log and in PurchaseCache; the paid one is
 * checked by its dialogs and by the cache holding nothing for it. backToPage is shared with the
 * history test and returns to the page view after a delivery.
 */
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job "purchase", started from an ncd:// purchase link: the link's question, the linked folder on
 * the root page, then Buy on a free item (delivered and recorded) and on a paid one (its offer
 * text, the payment list, the billing's refusal shown as "Payment required.").
 */
class PurchaseJobTest {

    @Test
    void linkThenFreeDeliveredAndPaidRefused() throws Exception {
        AppHarness.start();
        // The link names the server's content path and the pictures entity, marked as a folder.
        System.setProperty("notify.url", "ncd://content?server=" + AppHarness.server.getUrl()
            + "/content&entity=pictures&folder=true");
        AppHarness.command("Continue");
        AppHarness.waitFor("Purchase", 10000);
        AppHarness.command("Yes");
        AppHarness.waitForText("selected=Red square", 10000);

        AppHarness.command("Buy");
        AppHarness.pick("Buy");
        AppHarness.waitForRequest("delivered=red");
        Channel red = App.getInstance().getController().getTargetEntry();
        // The cache record may appear after the delivery request is seen, so this polls up to 50
        // times at 100 ms.
        for (int i = 0; i < 50 && PurchaseCache.get(red.entity) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(PurchaseCache.get(red.entity));
        AppHarness.waitForText("Saved in", 10000);
        AppHarness.command("Later");
        AppHarness.waitForText("The purchase is complete.", 5000);
        backToPage();

        AppHarness.moveTo("Blue poster", -2);
        AppHarness.command("Buy");
        AppHarness.pick("Buy");
        // The first Buy on the paid item is cancelled at its offer text to check that the page
        // comes back; the second goes on to payment.
        AppHarness.waitFor("Information", 10000);
        assertTrue(AppHarness.messageText().indexOf("yours to keep") != -1, AppHarness.messageText());
        AppHarness.command("Cancel");
        AppHarness.waitForText("selected=Blue poster", 5000);
        AppHarness.command("Buy");
        AppHarness.pick("Buy");
        AppHarness.waitFor("Information", 10000);
        AppHarness.command("Continue");
        AppHarness.waitFor("Offers", 5000);
        AppHarness.pick("Credit card");
        AppHarness.waitForText("Get Blue poster for 0.50 EUR?", 5000);
        AppHarness.command("Continue");
        AppHarness.waitForText("Payment required.", 10000);
        // The server's log must show the card payment for poster as refused, and no purchase
        // record may exist for it.
        AppHarness.waitForRequest("payment=card, entityId=poster, refused=-3/402");
        assertNull(PurchaseCache.get(App.getInstance().getController().getTargetEntry().entity));
        AppHarness.command("OK");
        AppHarness.waitForText("selected=Blue poster", 5000);
    }

    /** Leaves what the delivered item opened (declining its offers) until the page stays in front. */
    static void backToPage() throws InterruptedException {
        // shown counts checks in a row that find a page; four at 400 ms each, about 1.6 s, mean
        // the page stays, and any other screen resets the count to 0. Otherwise Later, OK or Back
        // is pressed, in that order, for at most 60 rounds.
        for (int i = 0, shown = 0; i < 60 && shown < 4; i++) {
            shown = AppHarness.describe().indexOf("page=") == -1 ? 0 : shown + 1;
            if (shown > 0) {
                Thread.sleep(400);
            } else if (AppHarness.hasCommand("Later")) {
                AppHarness.command("Later");
            } else if (AppHarness.hasCommand("OK")) {
                AppHarness.command("OK");
            } else if (AppHarness.hasCommand("Back")) {
                AppHarness.command("Back");
            } else {
                Thread.sleep(200);
            }
        }
        // Fails with the screen description if no page is in front when the rounds run out.
        assertTrue(AppHarness.describe().indexOf("page=") != -1, AppHarness.describe());
    }
}
