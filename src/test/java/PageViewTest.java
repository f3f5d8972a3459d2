import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PageView on the stand-in's root ("Extras", "Stand-in catalog"): the selection carried across a
 * view switch, and the depth limit maxItems switching list view to carousel view and back.
 */
class PageViewTest {

    @BeforeAll
    static void start() throws Exception {
        AppHarness.startToRoot();
    }

    static String title(Channel c) {
        return c == null ? null : c.title;
    }

    @Test
    void viewSwitchCarriesTheSelection() {
        PageView page = new PageView(new ScreenState(App.rootEntity), new BaseScreen(), PageView.VIEW_LIST, 0);
        page.moveTo(1);
        assertEquals("Pictures", title(page.getTargetEntry()));
        page.setViewType(PageView.VIEW_CAROUSEL);
        assertEquals("Stand-in catalog", title(page.getTargetEntry()));
        page.setViewType(PageView.VIEW_LIST);
        assertEquals("Pictures", title(page.getTargetEntry()));
    }

    static void waitLoaded(PageView page, int depth) throws InterruptedException {
        for (int i = 0; i < 200 && (page.isLoading() || page.state.getDepth() != depth); i++) {
            Thread.sleep(50);
        }
        assertEquals(depth, page.state.getDepth());
    }

    @Test
    void reachingMaxItemsSwitchesToCarouselAndJumpingBackRestoresTheList() throws Exception {
        PageView page = new PageView(new ScreenState(App.rootEntity), new BaseScreen(), PageView.VIEW_LIST, 1);
        page.register();
        page.moveTo(1);
        // Opens "Pictures" (depth 1 = maxItems): the page turns to carousel view and opens its first item.
        page.openFirst();
        waitLoaded(page, 2);
        assertEquals("Red square", page.getCurrentPage().title);
        assertTrue(page.canGoBack());
        page.jumpTo(0);
        waitLoaded(page, 0);
        // List view again: the root's bundle in the carousel is the folder entry.
        assertEquals("Extras", title(page.getFolderEntry()));
        assertFalse(page.isLoading());
    }
}
