import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cached context data for one target server
 */
public final class ServerSession {

	public Namespace namespace;

	/** Session ID, null or empty if none */
	public String session;

	/** URI of a server for which this session is valid */
	public String server;

	/** Realm of this session, null if none */
	public String realm;

	/** Collection of Cookies for this server. Note, there are also global cookies used for all servers. */
	private Vector cookies;

	/** IDs of data types disabled on this server */
	private Vector disabledIds;

	public Hashtable properties;

	public ServerSession(final String server) {
		this.server = server;
		this.cookies = new Vector();
		disabledIds = new Vector();		
	}

	public final boolean isDisabled(final short dataType) {
		return Settings.isKnown(dataType) && disabledIds.contains(new Short(dataType));
	}

	public final void disable(final short dataType) {
		if (dataType > -1 && dataType < 35 && !isDisabled(dataType)) {
			disabledIds.addElement(new Short(dataType));
		}
	}

	public static ServerSession readFrom(final DataInputStream in) throws IOException {
		final ServerSession result = new ServerSession(in.readUTF());
		
		result.cookies = (Vector) ObjectSerializer.readObject(in);
		result.realm = in.readUTF();

		if (result.realm.length() == 0) {
			result.realm = null;
		}

		result.disabledIds = (Vector) ObjectSerializer.readObject(in);
		return result;
	}

	public final void writeTo(final DataOutputStream out) throws IOException {
		out.writeUTF(server);
		
		// writes a copy of the cookie list
		ObjectSerializer.writeObject(out, Cookie.copyAll(cookies));

		out.writeUTF(realm == null ? "" : realm); //$NON-NLS-1$
		ObjectSerializer.writeObject(out, disabledIds);
	}

	public final boolean hasSession() {
		return session != null && !session.equals(""); //$NON-NLS-1$
	}

	public final void updateCookie(Cookie newCookie) {
		if (newCookie != null && !newCookie.isExpired()) {
			// replace the old entry equal to this cookie
			cookies.removeElement(newCookie);
			if (newCookie.type != Cookie.REMOVE) {
				cookies.addElement(newCookie);
			}
		}
	}

	/**
	 * Collects active cookies of the namespace, this session and the global list into a new Vector.
	 * @return
	 */
	public final Vector collectCookies() {
		Vector active = new Vector();
		
		// first get namespace cookies
		if (this.namespace != null) {
			Enumeration e = this.namespace.cookies.elements();
			
			while (e.hasMoreElements()) {
				Cookie cookie = (Cookie) e.nextElement();
				
				if (cookie.isActive()) {
					active.addElement(cookie);
				}
			}
		}

		// then go through session cookies, they override namespace ones.
		Enumeration e = cookies.elements();
		
		while (e.hasMoreElements()) {
			Cookie cookie = (Cookie) e.nextElement();
			
			if (cookie.isActive()) {
				if (active.contains(cookie)) {
					active.removeElement(cookie);
				}
				
				active.addElement(cookie);
			}
		}

		// then global cookies
		e = Settings.getGlobalCookies().elements();
		
		while (e.hasMoreElements()) {
			Cookie cookie = (Cookie) e.nextElement();
			
			if (cookie.isActive()) {
				if (active.contains(cookie)) {
					active.removeElement(cookie);
				}
				
				active.addElement(cookie);
			}
		}
		return active;
	}

	public final boolean equals(final Object obj) {
		try {
			final ServerSession other = (ServerSession) obj;
			
			if (this.server.equals(other.server) && (this.namespace == null ? other.namespace == null : this.namespace.equals(other.namespace))) {
				return true;
			} else {
				return false;
			}
		} catch (final Exception e) {
			return false;
		}
	}
	
	public final int hashCode() {
		return server.hashCode() + (namespace == null ? 0 : namespace.hashCode());
	}

	public final String toString() {
		String s = "Server: " + server + "; session=" + (session == null ? "<none>" : session) + " (namespace=" + (namespace == null ? null : namespace.name) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		if (!cookies.isEmpty()) {
			s += "; cookies: " + cookies.toString(); //$NON-NLS-1$
		}
		
		return s;
	}	

}
