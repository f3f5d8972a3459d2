/*
 * Builds CarouselView instances over a Channel of generated children and checks the pair
 * "selected/firstVisible" after setSelected or keyPressed. The private firstVisible is read
 * through AppHarness.field, and the shared static state these tests change is put back in finally
 * blocks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CarouselView's window of visible columns (3 in the skin, read at the first paint) and its
 * LEFT/RIGHT wraparound, reversed in RIGHT_TO_LEFT.
 */
class CarouselViewTest {

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
    }

    /** A carousel of count channels whose first paint comes after selecting index. */
    static CarouselView carousel(int count, int index) {
        Channel list = new Channel(new Entity(1, "list", null, "1", "ns"));
        for (int i = 0; i < count; i++) {
            list.addChild(new Entity(1, "c" + i, null, "1", "ns"));
        }
        CarouselView view = new CarouselView(list);
        view.setSelected(index);
        view.paint(Image.createImage(240, 48).getGraphics(), 240, 48);
        return view;
    }

    static int firstVisible(CarouselView view) throws Exception {
        return ((Integer) AppHarness.field(CarouselView.class, "firstVisible", view)).intValue();
    }

    /** Selects index and answers "selected/firstVisible". */
    static String select(CarouselView view, int index) throws Exception {
        view.setSelected(index);
        return view.selected + "/" + firstVisible(view);
    }

    static String press(CarouselView view, int gameAction) throws Exception {
        view.keyPressed(0, gameAction);
        return view.selected + "/" + firstVisible(view);
    }

    @Test
    void windowKeepsTheSelectionSecondFromTheLeftWithinTheList() throws Exception {
        CarouselView view = carousel(10, 8);
        // With 3 columns the selection sits second from the left: index 8 gives the window 7..9.
        assertEquals("8/7", view.selected + "/" + firstVisible(view));
        assertEquals("1/0", select(view, 1));
        assertEquals("5/4", select(view, 5));
        assertEquals("8/7", select(view, 8));
        // Out-of-range indexes are clamped: 12 becomes 9, whose window can start no later than 10
        // - 3 = 7; -3 becomes 0.
        assertEquals("9/7", select(view, 12));
        assertEquals("0/0", select(view, -3));
        // With 3 children, index 2 would want firstVisible 1, but 3 - 3 = 0 caps it.
        assertEquals("2/0", select(carousel(3, 0), 2));
    }

    @Test
    void leftAndRightWrapAroundAndMoveTheWindowAtItsEdges() throws Exception {
        CarouselView view = carousel(10, 0);
        // LEFT on 0 wraps to 9 and the window jumps to the end (7); RIGHT on 9 wraps back to
        // window 0.
        assertEquals("9/7", press(view, Canvas.LEFT));
        assertEquals("0/0", press(view, Canvas.RIGHT));
        assertEquals("1/0", press(view, Canvas.RIGHT));
        // Selection 2 would leave the second slot, so the window shifts to 1; from 5 (window 4),
        // LEFT to 4 moves it to 3.
        assertEquals("2/1", press(view, Canvas.RIGHT));
        select(view, 5);
        assertEquals("4/3", press(view, Canvas.LEFT));
    }

    @Test
    void aSkinWithoutAColumnCountGivesFourColumns() throws Exception {
        // Removing key 180 from the Resources singleton's table leaves the skin with no column
        // count; finally restores it for later tests.
        Hashtable values = (Hashtable) AppHarness.field(Resources.class, "values", Resources.getInstance());
        Object columns = values.remove(new Integer(180));
        try {
            // Four columns: index 8 wants window 7, but 10 - 4 = 6 caps it.
            assertEquals("8/6", select(carousel(10, 8), 8));
        } finally {
            values.put(new Integer(180), columns);
        }
    }

    @Test
    void testModeSwapsTheDirections() throws Exception {
        CarouselView view = carousel(10, 0);
        // In right-to-left mode LEFT moves forward and RIGHT backward, so RIGHT from 0 wraps to 9
        // with window 7.
        MoshUtil.RIGHT_TO_LEFT = true;
        try {
            assertEquals("1/0", press(view, Canvas.LEFT));
            assertEquals("0/0", press(view, Canvas.RIGHT));
            assertEquals("9/7", press(view, Canvas.RIGHT));
        } finally {
            MoshUtil.RIGHT_TO_LEFT = false;
        }
    }
}
