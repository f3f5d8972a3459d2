/*
 * Checks which cookies a ServerSession sends and which survive a save and reload of the
 * namespaces. collectCookies merges three layers: cookies on the session's namespace, cookies set
 * through updateCookie, and global cookies from Settings. A later layer wins on a shared key, and
 * expired, REMOVE-marked and other-SIM cookies are dropped. setUp prepares the emulator, settings
 * and SIM id once, each test asks getServer for its own namespace name, and each test clears the
 * global list afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Namespace and ServerSession: which cookies a request carries, and what the store keeps of them. */
class NamespaceTest {

    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
        Settings.load(MidpTestSupport.midlet);
        // Stores "SIM-1" under setting 42; the tests expect cookies tagged with this id to be sent
        // and those tagged "SIM-2" to be dropped.
        Settings.setValue((short) 42, "SIM-1");
    }

    @AfterEach
    void clearGlobals() {
        // Global cookies live in Settings and are shared by every test; without this step, c and d
        // from the merge test would show up in later collections.
        Settings.getGlobalCookies().removeAllElements();
    }

    /**
     * expiresIn is milliseconds from now: 0 gives no expiry date, and a negative value gives one
     * already past, e.g. -60000 is a minute ago.
     */
    static Cookie cookie(String key, String value, int type, long expiresIn, String simId) {
        Cookie c = new Cookie(key);
        c.setValue(value);
        c.type = type;
        c.expiry = expiresIn == 0 ? null : new Date(System.currentTimeMillis() + expiresIn);
        c.simId = simId;
        return c;
    }

    @Test
    void serverCookiesOverrideNamespaceOnesAndGlobalOnesOverrideBoth() {
        ServerSession s = Namespace.getServer("merge", "http://127.0.0.1:1/content");
        s.namespace.cookies.addElement(cookie("a", "ns", 0, 0, null));
        s.namespace.cookies.addElement(cookie("b", "ns", 0, 0, null));
        s.updateCookie(cookie("b", "server", 0, 0, null));
        s.updateCookie(cookie("c", "server", 0, 0, null));
        Settings.saveCookie(cookie("c", "global", 0, 0, null));
        Settings.saveCookie(cookie("d", "global", 0, 0, null));
        // Expected result: a comes from the namespace only, b's namespace value is replaced by the
        // server one, c's server value is replaced by the global one, and d is global only.
        assertEquals("[a=[ns], b=[server], c=[global], d=[global]]", s.collectCookies().toString());
    }

    @Test
    void expiredRemovalAndOtherSimCookiesAreNotSent() {
        ServerSession s = Namespace.getServer("active", "127.0.0.1:1/content");
        s.namespace.cookies.addElement(cookie("old", "x", 0, -60000, null));
        s.namespace.cookies.addElement(cookie("gone", "x", Cookie.REMOVE, 0, null));
        s.namespace.cookies.addElement(cookie("otherSim", "x", 0, 60000, "SIM-2"));
        s.namespace.cookies.addElement(cookie("thisSim", "x", 0, 60000, "SIM-1"));
        // Of four cookies only thisSim goes out: old expired a minute ago, gone is marked REMOVE,
        // and otherSim carries SIM-2, not the SIM-1 set up above.
        assertEquals("[thisSim=[x]]", s.collectCookies().toString());
    }

    @Test
    void updateReplacesByKeyRemovesAndIgnoresExpired() {
        ServerSession s = Namespace.getServer("update", "127.0.0.1:1/content");
        s.updateCookie(cookie("k", "1", 0, 0, null));
        s.updateCookie(cookie("k", "2", 0, 0, null));
        // A cookie that arrives already expired leaves the stored one alone, so k keeps value 2
        // rather than being replaced or removed.
        s.updateCookie(cookie("k", "3", 0, -60000, null));
        assertEquals("[k=[2]]", s.collectCookies().toString());
        // A REMOVE cookie with no value deletes the key, leaving the session with no cookies.
        s.updateCookie(cookie("k", null, Cookie.REMOVE, 0, null));
        assertEquals("[]", s.collectCookies().toString());
    }

    @Test
    void sessionWithoutNamespaceIsKeptAndFoundInATable() {
        java.util.Hashtable table = new java.util.Hashtable();
        // Two sessions built from the same URL without a namespace must be equal and hash alike,
        // or this lookup with a fresh object would miss.
        table.put(new ServerSession("127.0.0.1:1/content"), "found");
        assertEquals("found", table.get(new ServerSession("127.0.0.1:1/content")));
    }

    @Test
    void storeRoundTripKeepsAllButSessionsAndSessionCookies() {
        Settings.enableCapability(32);
        ServerSession s = Namespace.getServer("trip", "http://127.0.0.1:1/content");
        assertSame(s, Namespace.getServer("trip", "127.0.0.1:1/content"));
        s.session = "S9";
        s.realm = "provider";
        s.disable((short) 32);
        s.updateCookie(cookie("srv", "v", 0, 60000, "SIM-1"));
        s.namespace.cookies.addElement(cookie("keep", "v", 0, 0, null));
        s.namespace.cookies.addElement(cookie("run", "v", Cookie.SESSION, 0, null));
        // srv's expiry, taken from the last collected cookie, is kept to compare after the reload.
        long expiry = ((Cookie) s.collectCookies().lastElement()).expiry.getTime();
        // Writes every namespace to the store; clearing the in-memory table afterwards forces the
        // next getServer to read it back.
        Namespace.registerAll();
        Namespace.getNamespaces().clear();

        ServerSession read = Namespace.getServer("trip", "http://127.0.0.1:1/content");
        assertNotSame(s, read);
        // The session id is not kept across the reload, while the realm and the disabled
        // capability are.
        assertNull(read.session);
        assertEquals("provider", read.realm);
        assertTrue(read.isDisabled((short) 32));
        // run, a SESSION cookie, is gone after the reload; keep and srv remain, with srv's expiry
        // and SIM id unchanged.
        assertEquals("[keep=[v], srv=[v]]", read.collectCookies().toString());
        Cookie srv = (Cookie) read.collectCookies().lastElement();
        assertEquals(expiry + " SIM-1", srv.expiry.getTime() + " " + srv.simId);
    }
}
