import java.util.Enumeration;
import java.util.Vector;

/**
 * Sends "browse" requests for the entries of a channel.
 */
public final class ListingHandler extends AbstractNodeUpdater {
	/**
	 * Entities requested through addCachedItems.
	 */
	private Vector browsedItems = new Vector(); 
	
	/** Progress listener returned by createTask */
	private ProgressListener listener;

	/**
	 * Uses root channel for execution
	 */
	public ListingHandler(ResultListener caller, ProgressListener listener) {
		super(App.getInstance().getRootChannel(), caller);
		this.listener = listener;
	}
	
	/**
	 * Performs entity updates for children of specified channel.
	 */
	public ListingHandler(Channel channel, ResultListener caller, ProgressListener listener) {
		super(channel, caller);
		this.listener = listener;
		
        Vector entries = channel.subCatalogs;
        // two categories: opaque and transparent
        Vector opaque = new Vector();
        Vector transparent = new Vector();
        
        // entries hold entity/flag pairs
        for (int i = 0; i < entries.size(); i += 2) {
            Entity child = (Entity) entries.elementAt(i);
            Boolean transparentFlag = (Boolean) entries.elementAt(i + 1);
            if (transparentFlag.booleanValue()) {
                transparent.addElement(child);
            } else {
                opaque.addElement(child);
            }
        }
		
        addLoadedItems(opaque);
        addCachedItems(transparent);
	}
	
	/**
	 * Requests the given entities.
	 * @param entities
	 */
	public final void addLoadedItems(final Vector entities) {
		sendRequests(entities, 0, 1, false);
	}
	
	/**
	 * Requests the given entities and remembers them.
	 */
	public final void addCachedItems(final Vector entities) {
		sendRequests(entities, 0, 10, true);
		
		for (Enumeration e = entities.elements(); e.hasMoreElements(); ) {
			browsedItems.addElement(e.nextElement());
		}
	}

	/**
	 * Refreshes the received channels and the stale key channel.
	 */
	public final void attachChildren(Channel key, Vector results) {
		if (!results.isEmpty()) {
			// refresh each received node
			for (Enumeration e = results.elements(); e.hasMoreElements(); ) {
				Channel receiver = (Channel) e.nextElement();
				receiver.refresh();
			}
			
			key.loaded = true;
		}
		
		if (key.stale) {
			key.refresh();
			
			if (this.browsedItems.contains(key.entity)) {
				super.node.getChildren().removeElement(key.entity);
			}
		}
	}
	
	public final short getFlags() { return 0; }
	public final boolean isLocal() { return true; }
	public final Location newBody() { return new Location("browse"); } //$NON-NLS-1$
	public final Location newParams() { return null; }
	public final String getTitle() {return null; }
	public final String getProgressText() { return null; }
	
	/**
	 * Marks the node loaded and refreshes it; returns the message of a -2 error, else null.
	 */
	public final String getErrorText(ActionException2 ae, boolean errorWasSent) {
		Channel channel = node;
		channel.loaded = true;
		channel.refresh();
		String text = null;
		
		if (ae != null && ae.errorCode == -2) {
			text = ae.message;
		}
		
		return text;
	}
	
	public final ProgressListener createTask() {
		return listener;
	}
}
