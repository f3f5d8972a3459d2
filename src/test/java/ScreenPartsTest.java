import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Parts the screens are made of: CachedImage fitting an icon into a box, a vertically centred
 * TextBlock, and the welcome screen of an application without an icon property.
 */
class ScreenPartsTest {

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
        ScreenManager.init(Display.getDisplay(MidpTestSupport.midlet));
        Settings.load(MidpTestSupport.midlet);
    }

    static String size(Image image) {
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    void flatAndNarrowIconsKeepOnePixel() {
        assertEquals("50x1", size(CachedImage.scaleTo(Image.createImage(200, 1), 50, 50)));
        assertEquals("1x50", size(CachedImage.scaleTo(Image.createImage(1, 200), 50, 50)));
    }

    /** The first row of the image that is not all white. */
    static int firstInkRow(Image image) {
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    void centredTextIsCentredAgainOnTheNextPaint() {
        TextBlock block = new TextBlock();
        block.setText("Hello", new TextStyle(Font.getDefaultFont(), 0), 1, Graphics.HCENTER | Graphics.VCENTER);
        Image first = Image.createImage(100, 100);
        Image second = Image.createImage(100, 100);
        block.paint(first.getGraphics(), 100, 100);
        block.paint(second.getGraphics(), 100, 100);
        assertTrue(firstInkRow(first) > 30, "row " + firstInkRow(first));
        assertEquals(firstInkRow(first), firstInkRow(second));
    }

    @Test
    void welcomeWithoutIconClosesOnContinueGivenBeforeTheWait() throws Exception {
        // The test MIDlet's properties name no MIDlet-Icon.
        final WelcomeScreen welcome = new WelcomeScreen();
        Thread starter = new Thread() {
            public void run() {
                welcome.waitForClose();
            }
        };
        starter.setDaemon(true);
        synchronized (welcome) {
            // The lock held here keeps the starter between showing the screen and waiting.
            starter.start();
            for (int i = 0; i < 100 && ScreenManager.getInstance().peekScreen() != welcome; i++) {
                Thread.sleep(20);
            }
            welcome.commandAction((Command) AppHarness.field(WelcomeScreen.class, "continueCommand", welcome),
                welcome);
        }
        starter.join(5000);
        assertFalse(starter.isAlive());
    }
}
