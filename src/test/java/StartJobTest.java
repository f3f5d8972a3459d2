import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job "start": the welcome screen, then the catalog loaded from the server on the root page. */
class StartJobTest {

    @Test
    void welcomeThenCatalogOnRootPage() throws Exception {
        AppHarness.startToRoot();
        String screen = AppHarness.describe();
        assertTrue(screen.indexOf("page=") != -1, screen);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("configurationRequest") != -1);
        assertTrue(AppHarness.server.getRequests().toString().indexOf("browse") != -1);
    }
}
