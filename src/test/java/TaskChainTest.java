/*
 * Tests TaskChain with no network. The request queue is shut down once before all tests, so the
 * tests call onResult and onFailure themselves to play what the catalog request and its steps
 * would report. Each test gets a fresh ScreenManager and a fresh chain with one catalog request,
 * one item step and a bundle payload. A TaskNodeTest.Parent logs what reaches the chain's parent
 * as text, and the assertions compare that text.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TaskChain: steps after the catalog request, failed ones counted as completed; -10 and -11; a
 * step's updater run again. The queue is shut down, so nothing goes out: the test plays the
 * requests' outcomes.
 */
class TaskChainTest {

    /**
     * JUnit makes a new instance for each test, so this log starts empty every time.
     */
    private final TaskNodeTest.Parent parent = new TaskNodeTest.Parent();
    private TaskChain chain;
    private CatalogRequest view;

    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
        Settings.load(MidpTestSupport.midlet);
        // Setting 0 holds the server address, which the last test changes to see how the chain
        // reacts to a different server.
        Settings.setValue((short) 0, "http://127.0.0.1:1/catalog");
        ScreenManager.init(Display.getDisplay(MidpTestSupport.midlet));
        // Shut down before App.init, so no request of any test leaves the process.
        RequestDispatcher.getInstance().shutdown();
        App.init();
    }

    @BeforeEach
    void newChain() {
        ScreenManager.init(Display.getDisplay(MidpTestSupport.midlet));
        chain = new TaskChain(parent);
        view = new CatalogRequest("http://127.0.0.1:1/catalog", chain, chain, null);
        chain.setCatalogRequest(view);
        // setView showed the loader a second time
        ScreenManager.getInstance().remove(ScreenManager.getInstance().peekScreen());
        chain.addItem("main", "http://127.0.0.1:1/content", "content", false);
        Channel bundle = new Channel(new Entity(4, "extras", "http://127.0.0.1:1/catalog", (short) 0, "", "extras"));
        bundle.addSubCatalog(new Entity(1, "games", "http://127.0.0.1:1/content", (short) 0, "", "content"), true);
        chain.addPayload(bundle);
    }

    @Test
    void failedStepCountsAsCompletedAndParentHearsOnce() {
        // The catalog request's result starts the steps. The parent hears nothing until the item
        // step has also ended, here by failing with -2, which counts as completed; the final
        // result then reaches it once.
        chain.onResult(view, false);
        assertEquals("", parent.log.toString());
        chain.onFailure(new ActionException2(-2), null);
        assertEquals("", parent.log.toString());
        chain.onResult(null, true);
        assertEquals("result:null:true ", parent.log.toString());
    }

    @Test
    void cancelEndsTheChainBeforeTheStepsAreDone() {
        chain.onResult(view, false);
        // Code -10 ends the chain at once: the parent hears the failure although the item step
        // never reported.
        chain.onFailure(new ActionException2(-10), null);
        assertEquals("failure:null:-10 ", parent.log.toString());
    }

    @Test
    void silentFailureWithServerUnchangedGoesToTheParent() {
        // With the server address unchanged, -11 closes the loader without showing a dialog and
        // passes the failure, with the catalog URL, to the parent.
        chain.onFailure(new ActionException2(-11), view);
        assertEquals(0, parent.log.toString().indexOf("failure:http://127.0.0.1:1/catalog:-11"), parent.log.toString());
        assertNull(ScreenManager.getInstance().peekScreen(), "loader closed, no error shown");
    }

    @Test
    void otherFailureOfTheCatalogRequestIsShown() {
        // Any other code, here -32, shows a Dialog and reaches the parent once.
        chain.onFailure(new ActionException2(-32), view);
        assertTrue(ScreenManager.getInstance().peekScreen() instanceof Dialog);
        assertEquals("failure:http://127.0.0.1:1/catalog:-32 ", parent.log.toString(), "the parent hears once");
    }

    /** A step's updater run twice: a failed response's groups do not carry over to the next success. */
    @Test
    void updaterRunsAgainFromAFreshStart() {
        // The task does nothing; createTask only has to return one.
        final ProgressListener task = new ProgressListener() {
            public void onTotal(long total) { }
            public void onProgress(long value) { }
        };
        AbstractNodeUpdater updater = new AbstractNodeUpdater(null, parent) {
            public short getFlags() { return 0; }
            public boolean isLocal() { return true; }
            public Location newBody() { return new Location("browse"); }
            public Location newParams() { return null; }
            public void attachChildren(Channel key, java.util.Vector children) { }
            public String getProgressText() { return null; }
            public String getTitle() { return null; }
            public String getErrorText(ActionException2 e, boolean group) { return null; }
            public ProgressListener createTask() { return task; }
        };
        Channel group = new Channel(new Entity(4, "group", "http://127.0.0.1:1/catalog", (short) 0, "", "extras"));
        // The sub-catalog carries the name failed-group, which the assertion below looks up in
        // Namespace.
        group.addSubCatalog(new Entity(1, "g", "http://127.0.0.1:1/content", (short) 0, "", "failed-group"), false);
        // Run 0 adds the group and fails with -2, and run 1 succeeds with no entries. Each run
        // adds a new request and calls start and beginResponse again, as a retried step would.
        for (int run = 0; run < 2; run++) {
            updater.addRequest(new FormRequest(new Location("browse"), "http://127.0.0.1:1/content", "content", updater));
            updater.start();
            updater.beginResponse();
            if (run == 0) {
                updater.addEntry(new EntityStub(group.entity));
                updater.visitNode(group);
                updater.onFailure(new ActionException2(-2), null);
            } else {
                updater.onResult(null, false);
            }
        }
        // The success of run 1 must not list the group added during the failed run 0.
        assertNull(Namespace.getNamespaces().get("failed-group"), "the failed response's group is not listed");
    }

    @Test
    void silentFailureAfterServerChangedStartsOver() {
        Object loader = ScreenManager.getInstance().peekScreen();
        // A changed server address makes -11 start over instead of reporting. The finally block
        // restores the address for the tests that follow.
        Settings.setValue((short) 0, "http://127.0.0.1:2/catalog");
        try {
            chain.onFailure(new ActionException2(-11), view);
        } finally {
            Settings.setValue((short) 0, "http://127.0.0.1:1/catalog");
        }
        assertEquals("", parent.log.toString());
        Object top = ScreenManager.getInstance().peekScreen();
        // A new loader dialog, different from the first one, shows that a fresh chain began, while
        // the parent heard nothing.
        assertTrue(top instanceof Dialog && top != loader, "a new chain shows its own loader");
    }
}
