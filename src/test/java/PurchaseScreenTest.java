/*
 * Builds a PurchaseScreen without the app and feeds it progress directly. The offer's table entry
 * 9 is set to "direct", and two idle progress calls follow, one with an empty PurchaseRecord and
 * one with null. After each call a Dialog must be the top screen.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PurchaseScreen: a finished delivery of an offer delivered "direct" is reported though it brought no item. */
class PurchaseScreenTest {

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
        // ScreenManager needs the Display of the MIDlet registered by MidpTestSupport, so init
        // comes first.
        ScreenManager.init(Display.getDisplay(MidpTestSupport.midlet));
    }

    @Test
    void deliveryWithoutItemsIsReportedWithoutOpening() {
        PurchaseScreen screen = new PurchaseScreen(null);
        screen.offer = new StringTable();
        screen.offer.setString((byte) 9, "direct");
        screen.onProgress(new PurchaseRecord(), PurchaseResponseHandler.MODE_IDLE);
        assertTrue(ScreenManager.getInstance().peekScreen() instanceof Dialog);
        screen.onProgress(null, PurchaseResponseHandler.MODE_IDLE);
        assertTrue(ScreenManager.getInstance().peekScreen() instanceof Dialog);
    }
}
