/*
 * Gathers, per source entity, the thumbnails of purchasable items, then sends one status request
 * covering all sources to the server of the first source added. The outcome goes to the delegate,
 * and the wait screen is removed afterwards. The progress and command callbacks do nothing.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Requests a status update for the purchasable items of one or more
 * channels.
 */
public final class SubscriptionUpdater implements ResultListener, 
		ProgressListener, CommandListener {

	/**
	 * Maps each source Entity to a Vector of thumbnail values. The whole table is passed to
	 * RequestBuilder.statusRequest, so every source shares one request.
	 */
	private Hashtable selections = new Hashtable();
	private ResultListener delegate;
	/**
	 * Set only by the first successful addSource. Its url and namespace address the request for
	 * all selections, even ones from other servers.
	 */
	private Entity currentSource = null;
	/**
	 * If this is still null at sendUpdate, a progress dialog is created and shown. onResult and
	 * onFailure remove it.
	 */
	private Dialog waitScreen = null;
	
	/**
	 * With this constructor delegate stays null. onFailure then shows the error itself, and
	 * onResult only removes the wait screen.
	 */
	public SubscriptionUpdater() { }
	
	public SubscriptionUpdater(ResultListener delegate, final Dialog waitScreen) {
		if( delegate == null ) {
			throw new IllegalArgumentException("SubscriptionUpdater");
		}
		this.waitScreen = waitScreen;
		this.delegate = delegate;
	}

	/**
	 * Returns false, adding nothing, when the source has no Channel. Only purchasable items whose
	 * option the channel holds are selected, and repeat calls merge into the same source's list.
	 */
	public final boolean addSource(final Entity source) {
		Channel channel;
		if( (channel = Channel.find(source)) != null ) {
			if( currentSource == null ) {
				currentSource = source;
			}
			ItemData item;
			Vector thumbnails = null;
			// Reusing the stored list lets a second call for the same source extend it. The
			// contains check below keeps each thumbnail once.
			if( (thumbnails = (Vector)selections.get(source)) == null ) {
				thumbnails = new Vector();
			}
			for( int i = 0; i < channel.getOptionCount(); i++ ) {
				item = channel.getOption(i);
				if( item.requiresPurchase() &&
					channel.findItem(item.getThumbnail()) != null &&
						!thumbnails.contains(item.getThumbnail()) ) {
					thumbnails.addElement(item.getThumbnail());
				}
			}
			selections.put(source, thumbnails);
			return true;
		}
		return false;
	}

	public final void sendUpdate() {
		// No request is sent when no source was accepted. Otherwise currentSource would be null
		// below.
		if( !selections.isEmpty() ) {
			if( waitScreen == null ) {
				waitScreen = Dialog.createProgress(Strings.get(387), 
					this, 0);
				ScreenManager.getInstance().show(waitScreen);
			}
			final Location location = RequestBuilder.statusRequest(selections);
			RequestDispatcher.getInstance().enqueue(
				new ListRequest(location,
					currentSource.url,
					currentSource.namespace,
					this, waitScreen, null));
		}
	}

	/*********************************************************************
	 * ResultListener implementation
	 *********************************************************************/

	public final void onResult(final TaskNode node, final boolean failed) {
		if( delegate != null ) {
			delegate.onResult(node, failed);
		}
		ScreenManager.getInstance().remove(waitScreen);
	}

	public final void onFailure(final ActionException2 e, final TaskNode node) { 
		if( delegate != null ) { 
			delegate.onFailure(e, node);
		}
		else { 
			// Reached only when there is no delegate to report to.
			Dialog.showError(e);
		}
		ScreenManager.getInstance().remove(waitScreen);
	}
	
	/*********************************************************************
	 * ProgressListener implementation
	 *********************************************************************/
	 
	public final void onProgress(final long value) {}
	public final void onTotal(final long total) {}

	/*********************************************************************
	 * CommandListener implementation
	 *********************************************************************/

	public final void commandAction(final Command command, 
			final Displayable displayable) {}
}
