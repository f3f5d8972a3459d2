import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import contentserver.ContentServer;

/**
 * Job "start": the welcome screen, then the catalog loaded from the server on the root page. A
 * follow-up configuration request (sent when the members query is answered) is a round of its own:
 * the root is asked for once and the loader closes when its steps end.
 */
class StartJobTest {

    @Test
    void welcomeThenCatalogOnRootPage() throws Exception {
        AppHarness.startToRoot();
        String screen = AppHarness.describe();
        assertTrue(screen.indexOf("page=") != -1, screen);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("configurationRequest") != -1);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("browse") != -1);

        AppHarness.key(-3);
        AppHarness.moveTo("Members only", -2);
        AppHarness.key(-5);
        AppHarness.waitFor("ResultForm", 5000);
        AppHarness.type("Member name", "alice");
        AppHarness.command("Continue");
        // The loader shows before the follow-up request goes out; the page is in front once it closed.
        AppHarness.waitForRequest("queryResponse=");
        AppHarness.waitForText("page=Stand-in catalog", 10000);
        List<ContentServer.Entry> requests = AppHarness.server.getRequests();
        int followUp = requests.size() - 1;
        while (!"configurationRequest".equals(requests.get(followUp).name)) {
            followUp--;
        }
        String roots = "";
        for (ContentServer.Entry r : requests.subList(followUp, requests.size())) {
            roots += "root".equals(r.get("entity")) || "root,root".equals(r.get("entity")) ? r.get("entity") + ";" : "";
        }
        assertEquals("members-terms", requests.get(followUp).get("queryResponse"));
        assertEquals("root;", roots);
    }
}
