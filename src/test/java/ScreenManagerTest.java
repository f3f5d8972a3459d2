/*
 * Exercises the ScreenManager stack on the MIDP Display, with a manager re-created for each test
 * through ScreenManager.init. The tests push plain Form screens and message Dialogs marked
 * keepOnTop. The stack() helper reads the titles from the top by peeking and removing until the
 * stack is empty, so it both reports the order and clears it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ScreenManager's stack: keep-on-top dialogs, addBelowTop, remove, popTo, the dialog placeholder. */
class ScreenManagerTest {

    static Display display;
    ScreenManager sm;

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
        display = Display.getDisplay(MidpTestSupport.midlet);
    }

    @BeforeEach
    void fresh() {
        // Re-initialising before each test gives every test an empty stack.
        ScreenManager.init(display);
        sm = ScreenManager.getInstance();
    }

    static Displayable screen(String title) {
        return new Form(title);
    }

    static Dialog onTop(String title) {
        Dialog d = Dialog.createMessage(title);
        d.setTitle(title);
        // With keepOnTop set, screens shown later are placed under this dialog rather than above
        // it.
        d.keepOnTop = true;
        return d;
    }

    /** The titles from the top down; empties the stack. */
    String stack() {
        StringBuffer sb = new StringBuffer();
        // Peeks the top, records its title and removes that same object, looping until peekScreen
        // returns null.
        for (Displayable d; (d = sm.peekScreen()) != null; sm.remove(d)) {
            sb.append(d.getTitle()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void showGoesBelowConsecutiveKeepOnTopDialogs() {
        sm.show(screen("A"));
        sm.show(onTop("D1"));
        sm.show(onTop("D2"));
        sm.show(screen("B"));
        // D2 is itself shown after D1, so it lands below D1 too.
        assertEquals("D1 D2 B A", stack());
    }

    @Test
    void addBelowTopPutsTheScreenUnderTheTopOrAloneOnAnEmptyStack() {
        // On an empty stack, A is simply added. B then lands under C, so the order is C B A.
        sm.addBelowTop(screen("A"));
        sm.show(screen("C"));
        sm.addBelowTop(screen("B"));
        assertEquals("C B A", stack());
    }

    @Test
    void removeTakesTheTopOrAMiddleScreenAndIgnoresAnAbsentOne() {
        Displayable a = screen("A"), b = screen("B"), c = screen("C");
        sm.show(a);
        sm.show(b);
        sm.show(c);
        // Removing a screen that was never shown changes nothing.
        sm.remove(screen("X"));
        sm.remove(b);
        assertSame(c, sm.peekScreen());
        sm.remove(c);
        assertSame(a, sm.peekScreen());
        assertEquals("A", stack());
    }

    @Test
    void popToRemovesTheScreensAboveAndRejectsAnAbsentScreen() {
        Displayable a = screen("A");
        sm.show(a);
        sm.show(screen("B"));
        sm.show(screen("C"));
        // popTo with a screen not on the stack throws, and the later popTo(a) still reaches A.
        assertThrows(IllegalArgumentException.class, () -> sm.popTo(screen("X")));
        sm.popTo(a);
        assertEquals("A", stack());
    }

    @Test
    void thePlaceholderOnDisplayStandsForTheCurrentDialog() throws Exception {
        Displayable a = screen("A");
        sm.show(a);
        Dialog d = Dialog.createMessage("question");
        sm.show(d);
        Displayable shown = null;
        // Polls for up to about 2 seconds, since the display may change later than show returns.
        for (int i = 0; i < 100 && !((shown = display.getCurrent()) instanceof Dialog); i++) {
            Thread.sleep(20);
        }
        // The display shows a different Dialog object from d, while Dialog.current points at d.
        assertNotSame(d, shown);
        assertSame(d, Dialog.current);
        // Removing the shown placeholder takes d off the stack, leaving A on top.
        sm.remove(shown);
        assertSame(a, sm.peekScreen());
        sm.show(d);
        // popTo with the placeholder stops at d, so d stays on top.
        sm.popTo(shown);
        assertSame(d, sm.peekScreen());
    }
}
