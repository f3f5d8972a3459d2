import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stores information about subscriptions for particular server/username
 */
public final class ServerConfig implements BinarySerializable {
	/** Ordered collection for displayed ScheduledItems */
	public Vector items;
	/** Ordered collection for "hidden" ScheduledItems. */
	public Vector hiddenItems;
	public Catalog owner;
	/** Namespace name of the entity */
	public String url = ""; //$NON-NLS-1$
	/** Server address of the entity */
	public String username = ""; //$NON-NLS-1$
	/** Id of the entity the subscriptions belong to */
	public String sessionId = ""; //$NON-NLS-1$
	/** Secret key */
	private String secret = ""; //$NON-NLS-1$

	public ServerConfig() {
		// for serialization
	}
	
	public ServerConfig(Catalog owner) {
		if (owner != null) {
			this.owner = owner;
			Entity e = owner.channel.entity;
			this.url = e.namespace;
			this.username = e.url;
			this.sessionId = e.id;
			this.secret = owner.channel.secret;
		}
	}

	/**
	 * Returns item number i
	 */
	public final ScheduledItem getItem(int i) {
		return items == null || i < 0 || i >= items.size() ? null : (ScheduledItem) items.elementAt(i);
	}
	
	/**
	 * Adds a ScheduledItem to user catalog.
	 */
	public final void addItem(ScheduledItem item) {
		if (item != null) {
			if (items == null) {
				items = new Vector();
			}
			if (!items.contains(item)) {
				items.addElement(item);
			}
			// in case it was hidden previously
			if (hiddenItems != null && hiddenItems.contains(item)) {
				hiddenItems.removeElement(item);
			}
		}
	}

	/**
	 * Changes item type to "hidden". Hidden items can still have state, but aren't shown in listing.
	 */
	public final void hideItem(ScheduledItem item) {
		if (item != null) {
			unregisterItem(item);
			if (hiddenItems == null) {
				hiddenItems = new Vector();
			}
			if (!hiddenItems.contains(item)) {
				hiddenItems.addElement(item);
			}
			// remove item from the displayed list
			if (items != null && items.contains(item)) {
				items.removeElement(item);
			}
		}
	}
	
	/**
	 * Removes item completely
	 * 
	 * @param item
	 */
	public final void removeItem(ScheduledItem item) {
		unregisterItem(item);

		if (items != null) {
			items.removeElement(item);
		}
		if (hiddenItems != null) {
			hiddenItems.removeElement(item);
		}
		// let interested listeners know that this channel is empty
		if (items != null && items.size() == 0) {
			items = null;
			owner.notifyEmpty();
		}
	}
	
	/**
	 * Updates the purchase record of this profile's entity with the item name.
	 * 
	 * @param item
	 */
	private void unregisterItem(ScheduledItem item) {
		if (item != null) {
			Channel channel = getProfile();
			if (channel != null) {				
				PurchaseRecord record = PurchaseCache.get(channel.entity);
				if (record != null) {
					record.setItemName(item.name);
					PurchaseCache.save(record);
				}
			}
		}
	}
	
	/** 
	 * Changes server URL assigned for this profile.
	 */	
	public final void setUrl(String url) {
		if (url != null)
			this.url = url;
	}
	
	/** 
	 * Changes user ID assigned for this profile.
	 */	
	public final void setUsername(String username) {
		if (username != null)
			this.username = username;
	}
	
	/** 
	 * Assigns new session ID for this profile.
	 */	
	public final void setSessionId(String sessionId) {
		if (sessionId != null)
			this.sessionId = sessionId;
	}
	
	/** 
	 * Assigns new secret for this profile.
	 */	
	public final void setSecret(String secret) {
		if (secret != null)
			this.secret = secret;
	}
	
	/**
	 * Returns the first hidden item that matches name.
	 */
	public final ScheduledItem findByName(String name) {		
		if (hiddenItems != null) {
			for (int i = 0, j = hiddenItems.size(); i < j; i++) {
				ScheduledItem item = (ScheduledItem) hiddenItems.elementAt(i);
				if (item.name.equals(name)) {
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns profile this catalog belongs to
	 */
	public final Channel getProfile() {
		return owner != null ? owner.channel : null;
	}
	
	/**
	 * Returns number of ScheduledItems based in this Profile.
	 */
	public final int size() {
		return items == null ? 0 : items.size();
	}
	
	/**
	 * Reads ServerConfig profile from file
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		int n = in.readInt();
		
		if (n > -1) {			
			items = new Vector(n);
			
			for (int i = 0; i < n; i++) {
				String name = in.readUTF();				
				ScheduledItem item = new ScheduledItem(name, this);
				item.readFrom(in);
				items.addElement(item);
			}
		}
		
		int m = in.readInt();
		
		if (m > -1) {
			hiddenItems = new Vector(m);
			
			for (int i = 0; i < m; i++) {
				String name = in.readUTF();				
				ScheduledItem item = new ScheduledItem(name, this);
				item.readFrom(in);
				hiddenItems.addElement(item);
			}
		}
		
		url = in.readUTF();
		username = in.readUTF();
		secret = in.readUTF();
		sessionId = MoshUtil.readOptionalString(in);
	}
	
	/**
	 * Writes ServerConfig profile to file
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		// items in this profile
		if (items != null) {
			out.writeInt(items.size());
			
			for (int i = 0, n = items.size(); i < n; i++) {
				ScheduledItem item = (ScheduledItem) items.elementAt(i);
				out.writeUTF(item.name);
				item.writeTo(out);
			}
		} else {
			out.writeInt(-1);
		}
		
		// hidden items
		if (hiddenItems != null) {
			out.writeInt(hiddenItems.size());
			
			for (int i = 0, n = hiddenItems.size(); i < n; i++) {
				ScheduledItem item = (ScheduledItem) hiddenItems.elementAt(i);
				out.writeUTF(item.name);
				item.writeTo(out);
			}
		} else {
			out.writeInt(-1);
		}
		
		out.writeUTF(url != null ? url : ""); //$NON-NLS-1$
		out.writeUTF(username != null ? username : ""); //$NON-NLS-1$
		out.writeUTF(secret != null ? secret : ""); //$NON-NLS-1$
		MoshUtil.writeOptionalString(sessionId, out);
	}
}
