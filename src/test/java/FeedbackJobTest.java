/*
 * Runs the app against the content server, sends three feedback actions on the root page's target
 * entry through their commands and dialogs, then checks the server's action log. The entity id is
 * read from the controller before any command so the logged entityId can be compared with it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import contentserver.ContentServer;

/** Jobs "bookmark", "comment" and "report" on the selected item: sent to the server, confirmed; a blank text is refused. */
class FeedbackJobTest {

    @Test
    void bookmarkCommentAndReportReachTheServer() throws Exception {
        AppHarness.startToRoot();
        String id = App.getInstance().getController().getTargetEntry().entity.id;
        AppHarness.command("Bookmark");
        AppHarness.waitForText("A bookmark has been added", 5000);
        AppHarness.command("OK");
        AppHarness.command("Comment");
        AppHarness.waitFor("ReportForm", 5000);
        // Submitting with an empty Description is refused on the client and reaches no server,
        // which is why exactly 3 actions are expected below.
        AppHarness.command("Submit");
        AppHarness.waitForText("Please fill the comment text", 5000);
        AppHarness.command("OK");
        AppHarness.type("Description", "Nice one");
        AppHarness.command("Submit");
        AppHarness.waitForText("Your comment has been added", 5000);
        AppHarness.command("OK");
        AppHarness.command("Report");
        AppHarness.waitFor("ReportForm", 5000);
        AppHarness.type("Description", "Wrong title");
        AppHarness.command("Submit");
        AppHarness.waitForText("will evaluate your report", 5000);
        List<ContentServer.Entry> actions = AppHarness.server.getActions();
        assertEquals(3, actions.size(), actions.toString());
        // Actions are logged in the order sent; the bookmark carries no description.
        assertEquals("{operation=bookmark, entityId=" + id + "}", actions.get(0).attrs.toString());
        assertEquals("{operation=comment, entityId=" + id + ", description=Nice one}", actions.get(1).attrs.toString());
        assertEquals("{operation=report, entityId=" + id + ", description=Wrong title}", actions.get(2).attrs.toString());
    }
}
