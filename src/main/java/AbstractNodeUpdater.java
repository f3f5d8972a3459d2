import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Builds one request per entity or per server and collects top-level channels and their children
 * from each response. On result or failure it completes, saves and resets them.
 */
public abstract class AbstractNodeUpdater implements ResultListener, ProgressListener, 
		CommandListener {

	public Channel node;

	/**
	 * Source entities that we are going to request.
	 */
	private Vector entries = new Vector();
	
	/**
	 * Current top-level node being processed in the response.
	 */
	private Channel pendingNode = null;
	
	/**
	 * Child nodes of pending node received in the response.
	 */
	private Vector batch = new Vector();
	
	/**
	 * Collection of completed top-level nodes. This vector can contain 
	 * both new nodes and existing nodes (nodes that already have nonzero 
	 * position).
	 */
	private Vector completed = new Vector();
	
	/**
	 * Flag indicating channels that were requested as top-level nodes.
	 * These channels may need to have their position set and be committed.
	 */
	private Hashtable requested = new Hashtable();
	
	/**
	 * Collection of nodes that we created anew or are 
	 * currently committed
	 */
	private Hashtable queued = new Hashtable();
	
	/**
	 * Set once the request has been sent.
	 */
	private boolean running = false;
	
	/** 
	 * Owner of this updater. We call back on it on success 
	 * or error.
	 */
	private ResultListener owner;

	/**
	 * Collects the group nodes received in the response; they are 
	 * processed once the update succeeds.
	 */
	private GroupNodeQueue sink = null;

	/**
	 * Wait screen implementation for this operation.
	 */
	private ProgressListener activeTask;

	/**
	 * Initial request we send.
	 */
	private FormRequest request;
	
	/**
	 * Progress fields. requestShare is each chained request's share of a 1000 scale. round is -1
	 * until the first beginResponse.
	 */
	private double requestShare = 1000.0;
	private double maxProgress = 0.0;
	private int nodeCount = 0;
	private int round = -1;
	private double realTotal;
	private double ratio = 0.0;

	public AbstractNodeUpdater(final Channel node, final ResultListener owner) {
		if( owner == null ) {
			throw new IllegalArgumentException("AbstractNodeUpdater()");
		}
		this.node = node;
		this.owner = owner;
	}
	
	public final void reset() {
		activeTask = null;
		request = null;
		entries.removeAllElements();
		pendingNode = null;
		batch.removeAllElements();
		completed.removeAllElements();
		requested.clear();
		queued.clear();
		running = false;
		sink = null;
		requestShare = 1000.0;
		maxProgress = 0.0;
		nodeCount = 0;
		round = -1;
		realTotal = 0.0;
	}
	
	/**
	 * Entities already requested are skipped. Others become children of node, unless they are
	 * node's own entity.
	 */
	public void addEntry(final EntityStub stub) {
		if( requested.get(stub.entity) == null ) {
			entries.addElement(stub);
			if( node != null && !node.entity.equals(stub.entity) ) {
				node.addChild(stub.entity);
			}
		}
	}
	
	/**
	 * Ignores channels already queued in this response and channels with no matching stub. A stub
	 * without a parent starts a new top-level node and closes the previous one. Stubs with a
	 * parent are batched as children of the pending node.
	 */
	public void visitNode(final Channel channel) {
		if( queued.get(channel.entity) != null ) {
			return;
		}
		EntityStub stub;
		if( (stub = findEntry(channel.entity)) == null ) {
			return;
		}
		channel.position = stub.position;
		channel.date = stub.getDate();
		for( Enumeration e = stub.children.elements(); e.hasMoreElements(); ) {
			channel.addChild(((EntityStub)e.nextElement()).entity);
		}
		if( stub.parent == null ) {
			if( pendingNode == null ) {
				pendingNode = channel;
			}
			else {
				mergeWithExisting(pendingNode);
				attachChildren(pendingNode, batch);
				completed.addElement(pendingNode);
				batch.removeAllElements();
				pendingNode = channel;
			}
		}
		else {
			batch.addElement(channel);
		}
		// Requested child channels are saved at once. Top-level ones are saved in complete().
		if( stub.parent != null && requested.get(channel.entity) != null ) {
			channel.save();
		}
		
		// Group nodes are only queued here. They are processed after onResult, and never after a
		// failure.
		if( channel.isGroup ) {
			if( sink == null ) {
				sink = new GroupNodeQueue();
			}
			sink.add(channel);
		}
		else if( channel.hasCatalog() ) {
			Catalog catalog = channel.catalog;
			ServerConfig config;
			if( (config = ItemStore.load(catalog)) != null ) {
				catalog.setConfig(config);
			}
		}
	}
	
	private void mergeWithExisting(final Channel channel) {
		// Local updates keep the received children unchanged.
		if( !isLocal() ) {
			Channel old;
			if( (old = Channel.find(channel.entity)) != null ) {
				ChildList newList = new ChildList(new Vector());
				newList.addAll(old.getChildList());
				newList.addAll(channel.getChildList());
				channel.getChildList().clear();
				channel.setChildren(newList);
			}
		}
	}

	/**
	 * Prepares for processing the next response.
	 */
	public final void beginResponse() {
		// round starts at -1, so the first response is round 0. Clearing queued lets every channel
		// be visited again in the new response.
		pendingNode = null;
		batch.removeAllElements();
		queued.clear();
		round++;
	}
	
	/**
	 * Should call this when there are no more responses, to terminate 
	 * processing of the last set of entries.
	 */
	public final void flushPending() {
		// Finish processing the pending node if there is one
		if( pendingNode != null ) {
			mergeWithExisting(pendingNode);
			attachChildren(pendingNode, batch);
			completed.addElement(pendingNode);
		}
	}
	
	/**
	 * Marks this entity as requested and queues a request for it.
	 */
	public final void addRequested(final Entity key) {
		// Also marking the key queued makes visitNode skip it until the next beginResponse.
		requested.put(key, key);
		queued.put(key, key);
		Vector vector = new Vector();
		vector.addElement(key);
		sendRequests(vector, 0, 1, false);
	}

	/**
	 * Chains the given request onto the request of this operation.
	 */
	public void addRequest(final FormRequest request) {
		if( this.request == null ) {
			this.request = request;
		}
		else {
			this.request.addChild(request);
		}
		// Example: after 4 chained requests, requestShare is 1000 / 4 = 250.
		nodeCount++;
		requestShare = 1000.0 / nodeCount;
	}

	/**
	 * Generate and enqueue a request for this operation.
	 */
	public final void start() {
		// Runs at most once between resets, and only when a request exists.
		if( request == null || running ) {
			return;
		}
		running = true;
		activeTask = createTask();
		if( activeTask != null ) {
			// Primes the task with the fixed 1000 scale and the starting ratio.
			activeTask.onTotal(1000);
			activeTask.onProgress((long)(1000 * ratio));
			if( activeTask instanceof Dialog ) {
				ScreenManager.getInstance().show((Dialog)activeTask);
			}
		}
		RequestDispatcher.getInstance().enqueue(request);
	}
	
	/*************************************************************************
	 * Request sending
	 *************************************************************************/
	
	public final void cancel() {
		if( request != null ) {
			RequestDispatcher.getInstance().remove(request);
		}
	}
	
	public static void addSourcesTo(final Location location, final Vector entities) {
		Entity entity;
		for( Enumeration e = entities.elements(); e.hasMoreElements(); ) {
			entity = (Entity)e.nextElement();
			location.addChild(RequestBuilder.entityRequest(entity));
		}
	}
	
	/**
	 * @param	entities	A Vector of Entity objects
	 * @return	A Hashtable where the keys are String host+port, 
	 * 			and the entries are Vectors of Entity objects
	 */
	public static Hashtable groupByKey(final Vector entities) {
		Hashtable result = new Hashtable();
		Vector group;
		Entity entity;
		for( Enumeration e = entities.elements(); e.hasMoreElements(); ) {
			entity = (Entity)e.nextElement();
			// Key is host followed by port, e.g. host "a", port 80 gives "a80".
			String key = new StringBuffer().append(entity.url)
				.append(entity.namespace).toString();
			if( (group = (Vector)result.get(key)) == null ) {
				group = new Vector();
				result.put(key, group);
			}
			group.addElement(entity);
		}
		return result;
	}
	
	/*************************************************************************
	 * Request creation methods
	 *************************************************************************/

	/**
	 * Builds requests for the given entities, grouped by server, and 
	 * chains them onto the request of this operation.
	 */
	public void sendRequests(final Vector entities, final int sortOrder, 
			final int sortDirection, final boolean ignorePagePosition) {
		
		Vector group;
		Hashtable groups = groupByKey(entities);
		Entity entity;
		ServerSession srv;
		Location location;
		for( Enumeration e = groups.elements(); e.hasMoreElements(); ) {
			group = (Vector)e.nextElement();
			entity = (Entity)group.firstElement();
			srv = Namespace.getServer(entity.namespace, entity.url);
			// Unless flag 32 is disabled on the server, each entity gets its own request.
			// Otherwise one request carries all of that server's entities.
			if( !srv.isDisabled((short) 32) ) { 
				Vector subList;
				for( Enumeration members = group.elements(); members.hasMoreElements(); ) {
					entity = (Entity)members.nextElement();
					subList = new Vector();
					subList.addElement(entity);
					location = newBody();
					addSourcesTo(location, subList);
					location.addChild(RequestBuilder.responseFilter(sortOrder, 
						sortDirection, (ignorePagePosition ? 1 : 0)));
					location.addChild(newParams());
					addRequest(new FormRequest(location, entity.url, entity.namespace, this));
				}
			}
			else {
				location = newBody();
				addSourcesTo(location, group);
				location.addChild(RequestBuilder.responseFilter(sortOrder, 
					sortDirection, (ignorePagePosition ? 1 : 0)));
				location.addChild(newParams());
				addRequest(new FormRequest(location, entity.url, entity.namespace, this));
			}
		}
	}
	
	/*************************************************************************
	 * Abstract methods
	 *************************************************************************/

	/**
	 * Should return a ProgressListener (generally a Dialog),
	 * or null to not display a progress screen.
	 */
	public ProgressListener createTask() {
		String text;
		if( (text = getProgressText()) != null ) {
			return Dialog.createProgress(text, this, 1);
		}
		return null;
	}
	
	/**
	 * Depth-first over entries and their children. The first match wins.
	 */
	public final EntityStub findEntry(final Entity source) {
		return searchEntries(source, entries);
	}
	
	private EntityStub searchEntries(final Entity source, final Vector list) {
		EntityStub stub;
		for( Enumeration e = list.elements(); e.hasMoreElements(); ) {
			stub = (EntityStub)e.nextElement();
			if( stub.entity.equals(source) ) {
				return stub;
			}
			else if( !stub.children.isEmpty() && (stub = searchEntries(source, stub.children)) != null ) {
				return stub;
			}
		}
		return null;
	}
	
	public String getTitle() { return Strings.get(267); }

	public abstract short getFlags();
	public abstract boolean isLocal();
	public abstract Location newBody();
	public abstract Location newParams();
	public abstract void attachChildren(final Channel parent, final Vector children);
	
	public abstract String getProgressText();
	public abstract String getErrorText(final ActionException2 e, boolean failed);

	/*************************************************************************
	 * ProgressListener implementation
	 *************************************************************************/

	public final void onTotal(final long total) { 
		realTotal = total;
		// The task always gets the 1000 scale. The real total is kept in realTotal.
		if( activeTask != null ) activeTask.onTotal(1000);
	}
	
	public final void onProgress(final long amount) { 
		// Skipped until a total is known, since dividing by zero would give an infinite time.
		if( realTotal > 0 ) {
			final double progress = 
				requestShare * round + requestShare / realTotal * amount;
			if( progress > maxProgress ) {
				maxProgress = progress;
			}
		}
		if( activeTask != null ) {
			// With ratio 0 this is maxProgress. The value blends toward 1000 as ratio rises.
			long value = (long)(1000 * ratio + maxProgress * (1.0 - ratio));
			activeTask.onProgress(value);
		}
	}
	
	public void commandAction(final Command command, 
			final Displayable displayable) { 
		if( command == CommandBar.cancel ) {
			cancel();
		}
	}

	/*************************************************************************
	 * ResultListener implementation
	 *************************************************************************/

	public final void onFailure(final ActionException2 e, final TaskNode task) {
		// Channels are saved and the updater reset before the owner is called back.
		complete(e, false);
		owner.onFailure(e, task);
	}

	public final void onResult(final TaskNode task, final boolean failed) {
		// complete() resets the updater, so the group nodes of this response are taken first.
		GroupNodeQueue groups = sink;
		complete(null, failed);
		owner.onResult(task, failed);
		// Group nodes are processed only after the owner has handled the result.
		if( groups != null ) {
			groups.process();
		}
	}

	/**
	 * Saves the completed channels, shows the error text if there is 
	 * any, and resets this updater.
	 */
	private void complete(final ActionException2 e, boolean failed) {
		// Complete the open channels
		Channel channel;
		for( Enumeration enm = completed.elements(); 
				enm.hasMoreElements(); ) {
			channel = (Channel)enm.nextElement();
			channel.complete();
			channel.save();
		}
		if( node != null ) {
			node.complete();
			node.save();
		}

		String title;
		if( (title = getTitle()) != null ) {
			// Saving runs off the calling thread while the prompt shows. The prompt is dismissed
			// when saving ends.
			final Dialog prompt = Dialog.createModal(title, null, 1, 0);
			ScreenManager.getInstance().show(prompt);
			
			new Thread() { 
				private final Dialog dialog = prompt;
				public final void run() {
					Channel.saveAll(dialog);
					ScreenManager.getInstance().remove(dialog);
				}
			}.start();
		}
		
		String errorText;
		if( (errorText = getErrorText(e, failed)) != null ) {
			Dialog.showMessage(errorText);
		}
		
		// Release the screen if applicable
		if( activeTask != null && activeTask instanceof Dialog ) {
			ScreenManager.getInstance().remove((Dialog)activeTask);
		}
		// Clears all per-operation state so the updater can run again.
		reset();
	}
}
