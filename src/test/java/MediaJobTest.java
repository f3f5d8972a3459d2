import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/**
 * Job "media": a bought image is downloaded and saved in the download folder of the platform
 * stand-in, an entry with no preview location gets the message and no progress left up, an image
 * preview goes through MediaContentHandler to the player, an audio preview plays (Pause while it
 * plays, which keeps the position, then Play) to its end (Play again), and a bought rtsp link goes
 * through LinkPrompt (string 500) to the player, which cannot read it.
 */
class MediaJobTest {

    @Test
    void previewsAndStreamReachThePlayerOrItsMessage() throws Exception {
        AppHarness.startToRoot();
        moveTo("Pictures");
        AppHarness.key(-5);
        moveTo("Red square");
        AppHarness.command("Buy");
        AppHarness.select("Buy");
        AppHarness.waitForText("Saved in Phone memory", 10000);
        assertTrue(new File(System.getProperty("platform.root"), "C/download/red.png").isFile());
        AppHarness.command("Later");
        PurchaseJobTest.backToPage();
        final Channel red = App.getInstance().getController().getTargetEntry();
        AppHarness.access().getDisplay().callSerially(new Runnable() {
            public void run() {
                new MediaContentHandler(red);
            }
        });
        AppHarness.waitForText("The download could not be started.", 5000);
        AppHarness.command("OK");
        AppHarness.waitForText("selected=Red square", 5000);
        moveTo("Blue poster");
        AppHarness.command("Preview");
        AppHarness.waitFor("VideoPlayerScreen", 10000);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("/dl/poster-preview.png, status=200") != -1);
        AppHarness.command("Back");

        AppHarness.command("Back");
        moveTo("Sounds");
        AppHarness.key(-5);
        moveTo("Beep");
        AppHarness.command("Preview");
        AppHarness.waitFor("VideoPlayerScreen", 10000);
        AppHarness.waitForCommand("Pause");
        AppHarness.command("Pause");
        AppHarness.waitForCommand("Play");
        Player player = (Player) AppHarness.field(VideoPlayerScreen.class, "player", AppHarness.current());
        assertTrue(player.getMediaTime() > 0, AppHarness.describe());
        AppHarness.command("Play");
        AppHarness.waitForCommand("Pause");
        assertTrue(AppHarness.hasCommand("Pause"), AppHarness.describe());
        AppHarness.waitForCommand("Play");
        assertTrue(AppHarness.hasCommand("Play"), AppHarness.describe());
        AppHarness.command("Back");

        AppHarness.command("Search");
        AppHarness.type("Search for", "live");
        AppHarness.command("Search");
        AppHarness.waitForText("page=Search results", 10000);
        if (AppHarness.describe().indexOf("selected=Videos") != -1) {
            AppHarness.key(-5);
        }
        moveTo("Live stream");
        AppHarness.command("Buy");
        AppHarness.select("Buy");
        AppHarness.waitForText("Open Live stream?", 10000);
        AppHarness.command("OK");
        AppHarness.waitForText("This media format is not supported.", 5000);
    }

    /** Moves the selection with the arrow keys until the page's selected entry has this title. */
    private static void moveTo(String title) throws InterruptedException {
        int[] keys = { -2, -4, -1, -3 };
        for (int k = 0; k < keys.length; k++) {
            for (int i = 0; i < 6 && AppHarness.describe().indexOf("selected=" + title) == -1; i++) {
                AppHarness.key(keys[k]);
            }
        }
        assertTrue(AppHarness.describe().indexOf("selected=" + title) != -1, AppHarness.describe());
    }
}
