import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Downloads the entries of a playlist one after another and reports the results.
 */
public final class MediaPlayerController implements QueryListener, CommandListener, Runnable {
	/** The state of the prompt currently shown */
	private short state = 0;
	/** the remembered playlist entries to be played sequentially */
	private PurchaseRecord/*<Record>*/ playlist = null;
	/** the record being played */
	private Record currentItem = null;
	/** The listener for data received callback */
	private QueryListener listener = null;	
	/** The responses */
	private Vector/*<ConnectionOptions>*/ results = new Vector();
	/** The entries to be downloaded */
	private Vector/*<Record>*/ items = new Vector();
	/** The index of the current item being downloaded */
	private short index = 0;
	/** The request */
	private Channel request = null;
	/** The asset display name */
	private String title = "not set";
	/** The thread running the download task */
	private Thread worker = null;
	/** Pending request has been canceled. */
	private boolean cancelled = false;
	/** The last instance of this class */
	private static MediaPlayerController instance = null;
	/** The shared download task */
	private static StreamFactory sharedTask = null;
	/** The on-going alert dialog */
	private Dialog currentAlert = null;
	/** The start time of the current download */
	public Date startTime = null;

	/**
	 * Create an instance of MediaPlayerController
	 * @param purchase the purchase the entry belongs to
	 * @param item the entry record
	 */
	public MediaPlayerController(PurchaseRecord purchase, Record item)
	{
		instance = this;
		this.playlist = purchase;
		this.currentItem = item;	
		items.addElement(item);
		title = purchase.displayName;
		request = Channel.find(purchase.entity);
		Settings.isEnabled((short)39);
		try {
			// Blocks the calling thread for 1.5 seconds before the download starts; an interruption
			// only ends the wait early.
			Thread.sleep(1500);
		}
		catch (InterruptedException e) {
		}
		// Download the entry on the shared task
		if (sharedTask == null)
			sharedTask = new StreamFactory();
		if (sharedTask.prepare(playlist.entity, currentItem, this)) {
			this.startTime = new Date();
			MoshUtil.recordDownload(playlist.entity, currentItem.getUrl());
			new Thread(this).start();
		}
	}

	/**
	 * Handle a state change of the download.
	 * 
	 * @param source the class causing the state change
	 * @param state the new state of <code>source</code>
	 */
	public final void onStateChange(Object source, short state) {
		Dialog alert = null;
		switch (state) {
		case 0:
			// After the first entry, a 1-based counter is shown: index 1 of 3 entries reads "2" of
			// "3".
			if (index != 0)
				alert = Dialog.createProgress(Strings.format(488, new String[]{Integer.toString(index + 1), Integer.toString(items.size())}), this, 0);
			else
				alert = Dialog.createProgress(Strings.get(323), this, 0);
			break;
		case 1:
			if (items.size() == 1) {
				alert = Dialog.createProgress(Strings.format(315, new String[]{MoshUtil.truncateText(title, 15)}), this, 1);
			}
			else {
				alert = Dialog.createProgress(Strings.format(488, new String[]{Integer.toString(index + 1), Integer.toString(items.size())}), this, 1);
			}
			break;
		case 2:
			alert = Dialog.createProgress(Strings.format(333, new String[]{title}), this, 0);
			break;
		}
		// Always show the new alert first so the transition between two alerts is smoother
		ScreenManager.getInstance().show(alert);
		if (currentAlert != null)
			ScreenManager.getInstance().remove(currentAlert);
		// Kept so the next alert can replace it and so updateProgress has a target.
		currentAlert = alert;
	}

	/**
	 * Always returns <code>false</code>.
	 * 
	 * @return <code>false</code>
	 */
	public final boolean isLive() {
		return false;
	}

	/**
	 * Callback method for receiving download progress report.       
	 * 
	 * @param receivedBytes - the total number of received bytes upto 
	 *                       the time of invocation
	 * @param totalBytes    - total bytes of data to be received
	 */
	public final void updateProgress(long receivedBytes, long totalBytes) {
		// Progress reaches only the tracked alert; once a prompt has cleared it, reports are
		// dropped.
		if (currentAlert != null) {
			currentAlert.onTotal(totalBytes);
			currentAlert.onProgress(receivedBytes);
		}
	}

	/**
	 * Called when a download completes.
	 * 
	 * @param object - the source which received the data
	 * @param bytes - actual byte array of downloaded content
	 */
	public final void onDataReceived(Object object, byte[] bytes) {
		if (listener != null) {
			listener.onDataReceived(listener, null);
		}
		// Start downloading the next entry (if any)
		if (!cancelled && index < items.size() - 1) {
			// index is advanced before the lookup, so it always names the entry now downloading.
			// playlist and items share that index, and the guard above keeps it below
			// items.size().
			currentItem = (Record)playlist.elementAt(++index);
			// A NullPointerException recurses into this method, which advances to the following
			// entry. Each call raises index, so the recursion ends within the remaining entries. A
			// false result from prepare drops to the reporting below.
			try {
				// Start downloading, and check the result
				if (sharedTask.prepare(playlist.entity, currentItem, this)) {
					// Now create a new worker thread and set it running
					(worker = new Thread(sharedTask)).start();
					// Start timing
					this.startTime = new Date();
					// Record this action
					MoshUtil.recordDownload(playlist.entity, currentItem.getUrl());
					return;
				}
			} catch (NullPointerException e) {
				// Go on as if this entry had completed
				onDataReceived(this, null);
				return;
			}
		}
		// Prompt the user when several entries were downloaded
		if (!cancelled && items.size() > 1) {
			Dialog alert = Dialog.createPrompt(Strings.get(489), 3, this);
			// State 4 makes OK dismiss this prompt and show the per-entry summary.
			this.state = 4;
			ScreenManager.getInstance().show(alert);
			if (currentAlert != null) {
				ScreenManager.getInstance().remove(currentAlert);
				currentAlert = null;
			}
			return;
		}
		// Report the result of the first response
		ConnectionOptions response = (ConnectionOptions)results.elementAt(0);
		// resultCode carries the error code here. Zero or negative codes show no prompt and leave the
		// progress alert up.
		int error = response.resultCode;
		if (error > 0 ) {
			Dialog alert = null;
			String storageName = null;
			// Warn on errors
			storageName = Strings.get(response.title != null && response.title.startsWith("E:\\") ? 321 : 320);
			// Any attribute value other than "false", null included, takes the detailed prompts.
			// Only "false" takes the generic prompt, which code 4 suppresses.
			if (!"false".equals(currentItem.getAttribute((byte)16))) {
				// The state chosen decides what OK does in commandAction: 0 does nothing more, 3
				// opens the catalog, and 2 opens it with true.
				switch (error) {
					case 1:
						if (MoshUtil.isThemeContent(request)) {
							alert = Dialog.createPrompt(Strings.format(496, new String[]{storageName}), 2, this);
							this.state = 0;
						}
						else {
							alert = Dialog.createPrompt(Strings.format(326, new String[]{storageName}), 3, this);
							this.state = 3;
						}
						break;
					case 2:
						alert = Dialog.createPrompt(Strings.format(324, new String[]{MoshUtil.truncateText(title, 15)}), 3, this);
						this.state = 2;
						break;
					case 3:
						// Code 3 prompts only for an exact "true"; a null attribute shows nothing.
						if ("true".equals(currentItem.getAttribute((byte)16))) {
							alert = Dialog.createPrompt(Strings.format(325, new String[]{MoshUtil.truncateText(title, 15)}), 3, this);
							this.state = 2;
						}
						break;
					case 4:
						// Do not show anything
						break;
				}
			}
			else if (error != 4){
				alert = Dialog.createPrompt(Strings.format(496, new String[]{storageName}), 2, this);
				this.state = 0;
			}
			// The alert is null for code 3 without "true", for code 4 and for unlisted codes. The
			// progress alert is dismissed in every case.
			if (alert != null)
				ScreenManager.getInstance().show(alert);
			if (currentAlert != null) {
				ScreenManager.getInstance().remove(currentAlert);
				currentAlert = null;
			}
		}
	}
	
	/**
	 * Handle errors of the download (including client-side user cancel).
	 * 
	 * @param source the source which encountered the error
	 * @param exception - the exception instance
	 */
	public final boolean onError(Object source, ActionException2 exception)
	{
		// Start downloading the next entry (if any)
		if (!cancelled && index < items.size() - 1) {
			currentItem = (Record)playlist.elementAt(++index);
			// A NullPointerException recurses with the same exception and moves on to the
			// following entry in the same way.
			try {
				// Start downloading, and check the result
				if (sharedTask.prepare(playlist.entity, currentItem, this)) {
					// Now create a new worker thread and set it running
					(worker = new Thread(sharedTask)).start();
					// Start timing
					this.startTime = new Date();
					// Record this action
					MoshUtil.recordDownload(playlist.entity, currentItem.getUrl());
					return true;
				}
			} catch (NullPointerException e) {
				// Go on as if this entry had failed as well
				return onError(this, exception);
			}
		}
		// Prompt the user when several entries were downloaded
		if (!cancelled && items.size() > 1) {
			Dialog alert = Dialog.createPrompt(Strings.get(489), 3, this);
			this.state = 4;
			ScreenManager.getInstance().show(alert);
			if (currentAlert != null) {
				ScreenManager.getInstance().remove(currentAlert);
				currentAlert = null;
			}
		}
		else {
		Dialog alert = null;
		// Errors report the last response, while completions report the first.
		ConnectionOptions response = (ConnectionOptions)results.lastElement();
		ActionException2 responseError = new ActionException2(response.resultCode, response.title, response.title, null);
		switch (response.resultCode) {
		// These codes and -105 show the rebuilt exception unchanged. Unlisted codes are shown as
		// -108 carrying only the title.
		case -125:
		case -116:
		case -112:
		case -106:
		case -104:
		case -103:
		case -102:
		case -101:
		case -24:
		case -22:
		case -9:
		case -8:
		case -5:
		case -3:
			alert = Dialog.createError(responseError);
			break;
		// Returns without an error dialog when navigation succeeds. A NullPointerException ends
		// the switch with no alert created.
		case -124:
			// Do not show secondary errors, make the next operation modal
			if (currentAlert != null) {
				ScreenManager.getInstance().remove(currentAlert);
				currentAlert = null;
			}
			try {
				Navigator.open(request, true);
				return true;
			} catch (NullPointerException nullLocation) {
				break;
			}
		// A fresh thread runs run() again, which may ask for confirmation before restarting the
		// shared task.
		case -109:
			// Ignore local cancellation
			if (!cancelled) {
				new Thread(this).start();
			}
			break;
		case -108:
			alert = Dialog.createError(new ActionException2(-108));
			break;
		case -107:
			if (currentAlert != null) {
				ScreenManager.getInstance().remove(currentAlert);
				currentAlert = null;
			}
			UrlLauncher2.open(currentItem.getUrl());
			return true;
		case -105:
			alert = Dialog.createError(responseError);
			break;
		default:
			alert = Dialog.createError(new ActionException2(-108, response.title, null, null));
		}
		ScreenManager.getInstance().show(alert);
		if (currentAlert != null) {
			ScreenManager.getInstance().remove(currentAlert);
			currentAlert = null;
		}
		}
	    return true;
	}
	
	/**
	 * Add another event to the event log.
	 * 
	 * @param e the event instance
	 */
	public final void addEvent(ConnectionOptions e) {
		// Added before handleMessage so results keeps arrival order, which showSummary matches to
		// items by position.
		results.addElement(e);
		if (e.description != null) {
			handleMessage(e.description);
		}
		MoshUtil.sendInstallReport(e.statusCode, startTime != null ? startTime.getTime() : 0);
		// A -108 response marks the run cancelled, so no further entry starts and the multi-entry
		// prompt is skipped.
		if (e.resultCode == -108)
		{
			cancelled = true;
		}
	}
	
	/**
	 * Store the description message into the record associated with this controller
	 * , so the information can be persisted correctly.
	 * @param desc the server response information about the download
	 */
	public static void handleMessage(String desc)
	{
		// This is static and acts on the stored instance. It does nothing for a null or empty
		// message, or while no instance or current record exists.
		if (desc != null && !"".equals(desc) && instance != null && instance.currentItem != null) {
			// A comma stores the message under attribute 13 and ":\" under 14. A message with both
			// sets both, and showSummary checks 13 first.
			if (desc.indexOf(",") != -1) {
				instance.currentItem.setAttribute((byte)13, desc);
			}
			if (desc.indexOf(":\\") != -1) {
				instance.currentItem.setAttribute((byte)14, desc);
			}
			if (instance.playlist.entity != null) {
				PurchaseCache.save(instance.playlist);
				App.getInstance().getMainView().refreshAfterUpdate();
			}
		}
	}

	/**
	 * Display a dialog indicating the download summary
	 */
	private void showSummary()
	{
		// Display an alert with each request status
		StringBuffer message = new StringBuffer();
		for (int count = 0; count < items.size(); count++)
		{
			ConnectionOptions result = null;
			// Fewer responses than entries leave result null; the out-of-range lookup is absorbed
			// below.
			try
			{
				result = (ConnectionOptions)results.elementAt(count);
			} catch (Exception e)
			{
				// Do nothing
			
			}
			Record item = (Record)items.elementAt(count);
			// Attribute 13 wins over 14, which wins over the played flag. Positions are 1-based,
			// so the third entry prints 3.
			if (item.getAttribute((byte)13) != null) {
				message.append(Strings.format(491, new String[]{item.toString()})).append("\n");
			}
			else if (item.getAttribute((byte)14) != null) {
				message.append(Strings.format(492, new String[]{Integer.toString(count + 1)})).append("\n");
			}
			else if (item.isPlayed()) {
				message.append(Strings.format(494, new String[]{Integer.toString(count + 1)})).append("\n");
			}
			else {
				message.append(Strings.format(493, new String[]{count + 1 + "", result != null && result.title != null && !result.title.equals("") ? result.title : ""})).append("\n");
			}
		}
		// Set the dialog metaphor based on result
		int type = 3;
		// This local hides the items field, so from here on items means the playlist.
		Enumeration items = playlist.elements();
		while (items.hasMoreElements())
		{
			Record item = (Record)items.nextElement();
			// One entry whose attribute 16 is not "false" and that passes checkItem switches the
			// dialog to type 5.
			if (!"false".equals(item.getAttribute((byte)16)) && MoshUtil.checkItem(false, item))
				type = 5;
		}
		// Display the results
		ConfirmDialog alert = new ConfirmDialog(Strings.get(490), message.toString(), type, this);
		ScreenManager.getInstance().show(alert);
	}

	/**
	 * Response to user command.
	 * 
	 * @param c the command selected
	 * @param d the screen on which the command was selected
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == CommandBar.ok) {
			if (state == 1) {
				currentAlert = Dialog.createProgress(Strings.get(323), this, 0);
				ScreenManager.getInstance().show(currentAlert);
				ScreenManager.getInstance().remove(d);
				(worker = new Thread(sharedTask)).start();
			}
			else if (state == 3) {
				MoshUtil.openCatalog(false, this.playlist.entity);
				ScreenManager.getInstance().remove(d);
			}
			else if (state == 2) {
				ScreenManager.getInstance().remove(d);
				MoshUtil.openCatalog(true, this.playlist.entity);
			}
			else if (state == 4) {
				ScreenManager.getInstance().remove(d);
				showSummary();
			}
			else if (state == 5) {
				ScreenManager.getInstance().remove(d);
				UrlLauncher2.open(currentItem.getUrl());
			}
			// Every OK clears the state, so a prompt's action runs once.
			state = 0;
		}
		else if (c == CommandBar.done) {
			ScreenManager.getInstance().remove(d);
			if (state == 1) {
				ScreenManager.getInstance().show(Dialog.createMessage(Strings.get(331)));
				// Report the cancellation with the elapsed time
				if (startTime != null && playlist != null && playlist.entity != null)
				{
					MoshUtil.sendInstallReport(902, startTime != null ? startTime.getTime() : 0);
				}
			}
			state = 0;
		}
		else if (c == CommandBar.back || c == CommandBar.proceed) {
			ScreenManager.getInstance().remove(d);
		}
		else if (c == CommandBar.cancel) {
			// Cancel stops the worker and the shared task and sets cancelled, but leaves the
			// dialogs up.
			if (worker != null && worker.isAlive())
				try {
					worker.interrupt();
				} catch (Throwable t) {
					// Ignore Java errors
				}
			if (sharedTask != null)
				sharedTask.cancel();
			cancelled = true;
		}
		else if (c == CommandBar.exit) {
			MoshUtil.startShutdownThread();
		}
		else if (c == CommandBar.decline) {
			MoshUtil.openCatalog(false, this.playlist.entity);
			ScreenManager.getInstance().remove(d);
		}
	}

	/**
	 * Ask for confirmation if required, then start the download worker.
	 */
	public final void run() {
		if (Settings.isEnabled((short)40)) {
			// Ask the user if this is acceptable
			boolean confirm;
			// Dialog.confirm returns the user's answer, so this thread waits for it.
			if ((confirm = Dialog.confirm(Strings.get(316), 3)) == false) {
				ScreenManager.getInstance().remove(currentAlert);
				// Replace the last response with a cancellation
				ConnectionOptions response = new ConnectionOptions(false, 902, -108, "", "");
				try {
					// When there is no response yet, removal fails silently and the cancellation
					// becomes the only one.
					results.removeElementAt(results.size() - 1);
				}
				catch (Exception e) {
				}
				results.addElement(response);
				onDataReceived(this, null);
				return;
			}
			Dialog alert = Dialog.createProgress(Strings.get(323), this, 0);
			ScreenManager.getInstance().show(alert);
			// The new progress alert is shown before the old one is dismissed, as in
			// onStateChange.
			ScreenManager.getInstance().remove(currentAlert);
			currentAlert = alert;
			// Now create a new worker thread and set it running
			(worker = new Thread(sharedTask)).start();
		}
		else {
			// Now create a new worker thread and set it running
			(worker = new Thread(sharedTask)).start();
		}
	}
}
