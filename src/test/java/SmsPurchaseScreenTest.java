/*
 * Tests SmsPurchaseScreen directly on the emulated display, without starting the app. The first
 * test builds a screen from params, executes it, fills the form it pushes and steps through
 * proceed commands. An incomplete form brings a screen titled with string 180 that leads back to
 * the same form, and the final send records the filled address and text. The second test writes a
 * screen to bytes, reads it into a fresh one and compares the rewrite byte for byte.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SmsPurchaseScreen's SMS command (code 65286): a field for each '%' of address and text, labelled
 * by the params "%0".. through FieldLabels, the text's "%n" replaced; and its stored record.
 */
class SmsPurchaseScreenTest {

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
        // ScreenManager must be bound to the display before a screen is pushed, since the tests
        // read the top screen through peekScreen.
        ScreenManager.init(Display.getDisplay(MidpTestSupport.midlet));
    }

    static String labels(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            sb.append(form.get(i).getLabel()).append(';');
        }
        return sb.toString();
    }

    @Test
    void fieldsFillTheAddressAndThePlaceholdersOfTheText() throws Exception {
        // SENT is a shared static Vector, so it is emptied first; elementAt(0) below is then this
        // test's message.
        org.microemu.cldc.sms.Connection.SENT.removeAllElements();
        SmsPurchaseScreen sms = new SmsPurchaseScreen(65286);
        sms.putParam("smsAddress", "%0");
        sms.putParam("smsMessage", "BUY %1 SIZE %2");
        sms.putParam("%0", "Phone number");
        sms.putParam("%1", "Name");
        sms.putParam("%2", "Size");
        sms.execute();
        Form form = (Form) ScreenManager.getInstance().peekScreen();
        // The params for %0 and %1 come out as strings 900 and 902, while the one for %2 keeps its
        // own text as label.
        assertEquals(Strings.get(900) + ";" + Strings.get(902) + ";Size;", labels(form));
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("Ann");

        // Size is still empty, so proceed shows the string-180 screen instead of sending, and
        // proceed on that screen returns to the very same form.
        sms.commandAction(CommandBar.proceed, form);
        assertEquals(Strings.get(180), ScreenManager.getInstance().peekScreen().getTitle());
        sms.commandAction(CommandBar.proceed, ScreenManager.getInstance().peekScreen());
        assertEquals(form, ScreenManager.getInstance().peekScreen());

        ((TextField) form.get(2)).setString("XL");
        sms.commandAction(CommandBar.proceed, form);
        Dialog prompt = (Dialog) ScreenManager.getInstance().peekScreen();
        prompt.commandAction(CommandBar.proceed, prompt);
        // The send runs off the test thread, so this polls up to 100 times at 20 ms, about two
        // seconds, before reading the first record.
        for (int i = 0; i < 100 && org.microemu.cldc.sms.Connection.SENT.isEmpty(); i++) {
            Thread.sleep(20);
        }
        String[] sent = (String[]) org.microemu.cldc.sms.Connection.SENT.elementAt(0);
        // The address %0 becomes the first field's number, and %1 and %2 in the text become Ann
        // and XL.
        assertArrayEquals(new String[] { "5551234", "BUY Ann SIZE XL" }, sent);
    }

    static byte[] bytes(SmsPurchaseScreen s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    void recordReadsBackAsWritten() throws Exception {
        SmsPurchaseScreen s = new SmsPurchaseScreen(65300);
        s.setParts(new String[] { "code", null, "x", "y" }, 0);
        Location filter = new Location("filter");
        Location entity = new Location("entity");
        entity.setAttribute("id", "e1");
        filter.addChild(entity);
        Location inner = new Location("entityFilter");
        inner.setAttribute("kind", "image");
        filter.addChild(inner);
        s.loadEntities(filter);
        s.putParam("uri", "http://s/x");
        // hidden and stage get values that differ from a new screen's fields. Only commandCode and
        // hidden are checked by name; the rest is covered by the byte comparison.
        s.hidden = true;
        s.stage = 1;
        byte[] written = bytes(s);
        SmsPurchaseScreen read = new SmsPurchaseScreen(0);
        read.readFrom(new DataInputStream(new ByteArrayInputStream(written)));
        assertEquals(65300, read.commandCode);
        assertTrue(read.hidden);
        // Writing the read copy again must give the same bytes, which covers parts, entities and
        // params without naming their layout.
        assertArrayEquals(written, bytes(read));
    }
}
