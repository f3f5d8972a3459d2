import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A server cookie: key, values, type, expiry and an optional SIM binding. Cookies are equal when
 * their keys are, so a new cookie replaces the stored one with the same key.
 */
public final class Cookie {

    /** type attribute "session": kept for this run only, never stored */
    public static final int SESSION = 1;
    /** type attribute "remove": drops the stored cookie with the same key */
    public static final int REMOVE = 3;

    public String key;
    public Vector values = new Vector();
    public int type = 0;
    /** null means the cookie does not expire */
    public Date expiry;
    /** The SIM id (setting 42) a sim-scoped cookie is bound to; null when not bound. */
    public String simId;

    public Cookie(String key) {
        this.key = key;
    }

    /** "session" gives 1, "remove" 3, anything else (null included) 0. */
    public static int parseType(String type) {
        if ("session".equals(type)) {
            return SESSION;
        }
        return "remove".equals(type) ? REMOVE : 0;
    }

    /** Each value element adds one value; an empty element adds none. */
    public final void setValue(String value) {
        if (value != null) {
            values.addElement(value);
        }
    }

    public final boolean isExpired() {
        return expiry != null && expiry.getTime() < System.currentTimeMillis();
    }

    /** Not expired, not a removal, and bound to no SIM or to the current one. */
    public final boolean isActive() {
        return !isExpired() && type != REMOVE
            && (simId == null || simId.equals(Settings.getString((short) 42)));
    }

    public final boolean equals(Object object) {
        return object instanceof Cookie && String.valueOf(key).equals(String.valueOf(((Cookie) object).key));
    }

    public final int hashCode() {
        return String.valueOf(key).hashCode();
    }

    public final String toString() {
        return key + "=" + values;
    }

    /** A copy of the list without the session cookies, which are not stored. */
    public static Vector copyAll(Vector cookies) {
        Vector copy = new Vector();
        for (Enumeration e = cookies.elements(); e.hasMoreElements(); ) {
            Cookie cookie = (Cookie) e.nextElement();
            if (cookie.type != SESSION) {
                copy.addElement(cookie);
            }
        }
        return copy;
    }

    public final void write(DataOutputStream out) throws IOException {
        MoshUtil.writeOptionalString(key, out);
        out.writeInt(type);
        out.writeLong(expiry == null ? -1 : expiry.getTime());
        MoshUtil.writeOptionalString(simId, out);
        out.writeInt(values.size());
        for (int i = 0; i < values.size(); i++) {
            out.writeUTF((String) values.elementAt(i));
        }
    }

    public static Cookie read(DataInputStream in) throws IOException {
        Cookie cookie = new Cookie(MoshUtil.readOptionalString(in));
        cookie.type = in.readInt();
        long time = in.readLong();
        if (time != -1) {
            cookie.expiry = new Date(time);
        }
        cookie.simId = MoshUtil.readOptionalString(in);
        for (int n = in.readInt(); n > 0; n--) {
            cookie.values.addElement(in.readUTF());
        }
        return cookie;
    }
}
