/*
 * Calls DateUtil's static helpers directly with fixed inputs; expiry results are compared with the
 * clock within 2000 ms.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** DateUtil: expiry deltas in minutes (negative = never), entity categories, values by key. */
class DateUtilTest {

    @Test
    void expiryCountsMinutesFromNow() {
        long now = System.currentTimeMillis();
        // "5" minutes is 5 × 60 000 = 300 000 ms past now.
        assertEquals(now + 300000, DateUtil.parseExpiry("5").getTime(), 2000);
        assertEquals(now, DateUtil.parseExpiry("0").getTime(), 2000);
    }

    @Test
    void negativeExpiryNeverEnds() {
        // assertSame: each negative value returns the one shared MoshUtil.MAX_DATE object.
        assertSame(MoshUtil.MAX_DATE, DateUtil.parseExpiry("-1"));
        assertSame(MoshUtil.MAX_DATE, DateUtil.parseExpiry("-30"));
    }

    @Test
    void missingOrBadExpiryIsNull() {
        // "3000000000" lies beyond the int range and is refused like the text "soon".
        String[] bad = { null, "", "soon", "3000000000" };
        for (int i = 0; i < bad.length; i++) {
            assertNull(DateUtil.parseExpiry(bad[i]), bad[i]);
        }
    }

    @Test
    void categoryByFirstMatchingWord() {
        // "FolderItem" holds both words and gets 1, not 0; matching is case-sensitive, so "folder"
        // gives -1.
        assertEquals(1, DateUtil.categoryOf("FolderItem"));
        assertEquals(0, DateUtil.categoryOf("Item"));
        assertEquals(3, DateUtil.categoryOf("Action"));
        assertEquals(-1, DateUtil.categoryOf("folder"));
        assertEquals(-1, DateUtil.categoryOf(null));
    }

    @Test
    void fillByKeysPutsValuesAtTheirKeysFromIndexOn() {
        Hashtable values = new Hashtable();
        values.put("a", "1");
        values.put("c", new Integer(3));
        values.put("z", "26");
        // Filling starts at index 1, so out[0] stays null; "b" has no value, the Integer 3 comes
        // back as "3", and the second "a" puts "1" in out[3].
        String[] out = DateUtil.fillByKeys(values, new String[] { "a", "b", "c", "a" }, new String[4], 1);
        assertArrayEquals(new String[] { null, null, "3", "1" }, out);
    }
}
