import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job "subscriptions" (billing switched to paid): the list of the subscriptions the stand-in holds
 * (an expired video pass, a video club that renews itself) with their details; subscribing again to
 * the expired one; stopping the club after its confirmation (declined once); the list of one item
 * (status request) and the upgrade of its pass.
 */
class SubscriptionsJobTest {

    @Test
    void listDetailsSubscribeUnsubscribeUpgrade() throws Exception {
        // Set before startToRoot, so the app comes up with paid billing.
        AppHarness.paidBilling = true;
        AppHarness.startToRoot();
        AppHarness.command("Subscriptions");
        // Only the first part of the pass's description is matched.
        AppHarness.waitForText("One video a we", 10000);
        assertTrue(requests().indexOf("operation=list") != -1);
        AppHarness.key(-5);
        AppHarness.waitForText("Not used yet.", 5000);
        AppHarness.command("Back");

        AppHarness.command("Subscribe");
        AppHarness.waitFor("Offers", 10000);
        AppHarness.pick("Phone bill");
        AppHarness.waitForText("Subscribe to Longer clip for 2.00 EUR a month?", 5000);
        AppHarness.command("Continue");
        AppHarness.waitForText("You are subscribed.", 10000);
        assertTrue(AppHarness.server.getSubscriptions().toString().indexOf("video-pass, transactionId=tx-") != -1);
        AppHarness.command("OK");

        AppHarness.waitFor("SubscriptionList", 5000);
        // Key -2 moves the selection down. The test waits for the Unsubscribe command before
        // opening that entry's details.
        AppHarness.key(-2);
        AppHarness.waitForCommand("Unsubscribe");
        AppHarness.key(-5);
        AppHarness.waitForText("[Description One video a week, renewed by itself] [Renews on", 5000);
        AppHarness.command("Back");
        AppHarness.command("Unsubscribe");
        AppHarness.waitForText("Stop this subscription?", 5000);
        // Later declines the first confirmation and returns to the list. Only the second
        // confirmation, answered with OK, is followed by the unsubscribe request.
        AppHarness.command("Later");
        AppHarness.waitFor("SubscriptionList", 5000);
        AppHarness.command("Unsubscribe");
        AppHarness.waitForText("Stop this subscription?", 5000);
        AppHarness.command("OK");
        AppHarness.waitForRequest("operation=unsubscribe");
        // Once that request is logged, clip-club must no longer be among the server's
        // subscriptions.
        assertTrue(AppHarness.server.getSubscriptions().toString().indexOf("clip-club") == -1);

        AppHarness.waitFor("SubscriptionList", 5000);
        AppHarness.command("Back");
        AppHarness.moveTo("Videos", -2);
        AppHarness.key(-5);
        AppHarness.moveTo("Longer clip", -2);
        // Subscription on a single item is expected to log a status request, not the list
        // operation checked at the start.
        AppHarness.command("Subscription");
        AppHarness.waitForText("Ten clips a mon", 10000);
        assertTrue(requests().indexOf("operation=status") != -1);
        AppHarness.command("Back");

        AppHarness.waitForText("selected=Longer clip", 5000);
        AppHarness.command("Buy");
        AppHarness.pick("Upgrade");
        AppHarness.waitFor("Offers", 10000);
        AppHarness.pick("Credit card");
        AppHarness.command("Continue");
        AppHarness.waitForText("Your subscription is upgraded.", 10000);
        // The server must now hold the subscription with the plus purchase option.
        assertTrue(AppHarness.server.getSubscriptions().toString().indexOf("purchaseOptionId=video-pass-plus") != -1);
    }

    static String requests() {
        return AppHarness.server.getRequests().toString();
    }
}
