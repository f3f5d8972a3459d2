/*
 * Writes values with ObjectSerializer into a byte array and reads them back. everyTagRoundTrips
 * puts null, String, Byte, Short, Integer, Long, Boolean and a nested Vector and Hashtable into
 * one vector, so one equality check covers each kind and the nesting. The Cookie test checks key,
 * values, type, expiry and SIM id, and that an absent expiry and SIM id read back as null. A bare
 * Date is refused on write with IllegalArgumentException, and an unknown tag is refused on read
 * with IOException.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** ObjectSerializer: every tag reads back as the value written; other types and tags are refused. */
class ObjectSerializerTest {

    /**
     * Writer and reader share the same in-memory bytes, so any mismatch between them shows up as a
     * different value.
     */
    static Object roundTrip(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectSerializer.writeObject(new DataOutputStream(bytes), value);
        return ObjectSerializer.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    void everyTagRoundTrips() throws IOException {
        Vector inner = new Vector();
        inner.addElement("x");
        Hashtable table = new Hashtable();
        table.put("k", inner);
        // A Short key and a Long value, so tables are checked with keys that aren't strings.
        table.put(new Short((short) 3), new Long(4));
        Vector all = new Vector();
        // Each number is past the range of the smaller type: 300 does not fit a byte, 70000 does
        // not fit a short, and 2^40 does not fit an int.
        Object[] values = { null, "text", new Byte((byte) -1), new Short((short) 300), new Integer(70000),
            new Long(1L << 40), Boolean.TRUE, inner, table };
        for (int i = 0; i < values.length; i++) {
            all.addElement(values[i]);
        }
        assertEquals(all, roundTrip(all));
        assertNull(roundTrip(null));
    }

    @Test
    void cookieRoundTripsWithAllItsParts() throws IOException {
        Cookie cookie = new Cookie("key");
        cookie.setValue("a");
        cookie.setValue("b");
        cookie.type = Cookie.REMOVE;
        cookie.expiry = new Date(123456789L);
        cookie.simId = "SIM";
        Cookie read = (Cookie) roundTrip(cookie);
        // Both values a and b, the REMOVE type (3 in the expected text), the expiry millis and the
        // SIM id must all survive.
        assertEquals("key=[a, b] 3 123456789 SIM", read + " " + read.type + " " + read.expiry.getTime() + " " + read.simId);
        Cookie plain = (Cookie) roundTrip(new Cookie("p"));
        assertNull(plain.expiry);
        assertNull(plain.simId);
    }

    @Test
    void unsupportedTypeAndUnknownTagAreRefused() {
        // A bare Date has no tag of its own, even though a Cookie's expiry Date is written as part
        // of the cookie.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(new Date()));
        // Bytes that begin no known value must fail on read rather than yield some object.
        assertThrows(IOException.class, () -> ObjectSerializer.readObject(
            new DataInputStream(new ByteArrayInputStream(new byte[] { 0x03, (byte) 0xE9 }))));
    }
}
