import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import contentserver.ContentServer;

/**
 * Job "server messages": the Games folder's disclaimer is shown and only acknowledged; the members
 * query of the configuration reply is shown as its form when that folder opens, a missing field is
 * listed, and the answer goes back to the server as a queryResponse.
 */
class ServerQueryJobTest {

    static void open(String title) throws Exception {
        AppHarness.moveTo(title, -2);
        AppHarness.key(-5);
    }

    @Test
    void disclaimerThenMembersQueryAnswered() throws Exception {
        AppHarness.startToRoot();
        open("Games");
        AppHarness.waitForText("Applications you install from here run on your phone.", 5000);
        AppHarness.command("OK");
        AppHarness.waitForText("selected=Hello MIDlet", 5000);
        AppHarness.command("Back");
        AppHarness.waitForText("selected=Games", 5000);
        open("Members only");
        AppHarness.waitFor("ResultForm", 5000);
        AppHarness.waitForText("[Member name ]", 5000);
        AppHarness.command("Continue");
        AppHarness.waitFor("Missing fields", 5000);
        AppHarness.command("OK");
        AppHarness.waitFor("ResultForm", 5000);
        AppHarness.type("Member name", "alice");
        AppHarness.command("Continue");
        AppHarness.waitForText("page=Extras selected=Members only", 10000);
        for (int i = 0; i < 50 && AppHarness.server.getQueryResponses().isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<ContentServer.Entry> answers = AppHarness.server.getQueryResponses();
        assertEquals(1, answers.size(), answers.toString());
        assertEquals("members-terms", answers.get(0).get("id"));
        assertEquals("false", answers.get(0).get("cancel"));
        assertEquals("alice", answers.get(0).get("member"));
        assertTrue(AppHarness.server.getRequests().toString().indexOf("query=members-terms") != -1);
    }
}
