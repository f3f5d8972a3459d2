/*
 * Drives a catalog load: the constructor shows a progress dialog and enqueues a CatalogRequest,
 * whose reply is expected to feed addItem and addPayload. When the request succeeds, the collected
 * items and payloads become ListingHandler steps that are all started, and each step's result or
 * failure raises completedSteps. When that count reaches the step count the parent listener hears
 * the outcome and the loader closes. onProgress maps request and step progress onto one bar.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class TaskChain implements ResultListener, CommandListener, ProgressListener {
	private static final String TITLE=Strings.get(116);
	private Dialog loader=null;
	private CatalogRequest catalogRequest;
	private boolean started=false;
	private Vector steps=new Vector();
	private int completedSteps=0;
	private Vector singleItems=new Vector();
	private Vector subscriptionItems=new Vector();
	private String accountId=null;
	private String sessionTag;
	private Vector payloads=new Vector();
	private long total=0;
	private ResultListener parent;

	public TaskChain(ResultListener parent) {
		this(null, parent);
	}

	public TaskChain(String accountId, ResultListener parent) {
		this.accountId=accountId;
		this.parent=parent;
		// Snapshot of setting 0, compared on a -11 failure to tell whether it changed while the
		// request ran.
		sessionTag=Settings.getString((short)0);
		loader=Dialog.createProgress(TITLE, this, 0);
		ScreenManager.getInstance().show(loader);
		catalogRequest=new CatalogRequest(sessionTag, this, this, accountId);
		RequestDispatcher.getInstance().enqueue(catalogRequest);
	}

	private void disposeSteps() {
		RequestDispatcher.getInstance().remove(catalogRequest);
		Enumeration enumeration=steps.elements();
		while (enumeration.hasMoreElements()) {
			ListingHandler step=(ListingHandler) enumeration.nextElement();
			step.cancel();
		}
		steps.removeAllElements();
	}

	public final void addItem(String title, String subtitle, String offerSelector, boolean listed) {
		// listed items go to subscriptionItems, which runSteps passes to addCachedItems; the rest
		// go to addLoadedItems.
		Entity entity=new Entity(2, title, subtitle, (short)0, "", offerSelector);
		(listed ? subscriptionItems : singleItems).addElement(entity);
	}

	public final void addPayload(Channel payload) {
		// Payloads without children are dropped and get no step.
		if (payload.getChildren().isEmpty())
			return;
		payloads.addElement(payload);
	}

	/**
	 * completedSteps is not reset here; runSteps zeroes it when the new request succeeds.
	 */
	public final void setCatalogRequest(CatalogRequest request) {
		this.catalogRequest=request;
		// A follow-up request starts a new round: its reply lists the items and payloads anew.
		steps.removeAllElements();
		singleItems.removeAllElements();
		subscriptionItems.removeAllElements();
		payloads.removeAllElements();
		ScreenManager.getInstance().show(loader);
		RequestDispatcher.getInstance().enqueue(request);
	}

	private boolean hasItems() {
		if (singleItems.isEmpty() && subscriptionItems.isEmpty())
			return false;
		return true;
	}

	private void runSteps() {
		completedSteps=0;
		Channel channel=App.getRootChannel();
		// Without an accountId the root channel is cleared before this round's steps run.
		if (accountId == null)
			channel.clear();
		// All items share one step, while each payload gets its own step after being saved.
		if (hasItems()) {
			ListingHandler step=new ListingHandler(this, this);
			step.addLoadedItems(singleItems);
			step.addCachedItems(subscriptionItems);
			steps.addElement(step);
		}
		if (!payloads.isEmpty()) {
			Enumeration enumeration=payloads.elements();
			while (enumeration.hasMoreElements()) {
				Channel payload=(Channel) enumeration.nextElement();
				payload.save();
				ListingHandler step=new ListingHandler(payload, this, this);
				steps.addElement(step);
			}
		}
		// Every step is added before any starts, so steps.size() is final when the first
		// completion is counted.
		Enumeration enumeration=steps.elements();
		while (enumeration.hasMoreElements()) {
			ListingHandler step=(ListingHandler) enumeration.nextElement();
			step.start();
		}
	}

	private void mergePayloads() {
		Channel channel=App.getRootChannel();
		Enumeration enumeration=payloads.elements();
		while (enumeration.hasMoreElements()) {
			Channel payload=(Channel) enumeration.nextElement();
			// Runs after runSteps, attaching each payload's entity to the root channel and saving
			// both.
			channel.addChild(payload.entity);
			payload.save();
		}
		channel.save();
	}

	private void closeLoader() {
		ScreenManager.getInstance().remove(loader);
	}

	public final void onFailure(ActionException2 error, TaskNode node) {
		// Error -10 notifies the parent, shows the error and closes the loader at once, whatever
		// steps remain.
		if (error.errorCode == -10) {
			if (parent != null)
				parent.onFailure(error, node);
			Dialog.showError(error);
			closeLoader();
			return;
		}
		// A -11 error on the catalog request shows no dialog; if the stored value is unchanged, it goes
		// straight to the parent.
		if (node == catalogRequest) {
			if (error.errorCode != -11)
				Dialog.showError(error);
			else if (!sessionTag.equals(Settings.getString((short)0))) {
				// the stored value changed while the request ran: start over
				closeLoader();
				// The restarted chain keeps the parent but is created without this chain's
				// accountId.
				new TaskChain(parent);
				return;
			}
			if (parent != null)
				parent.onFailure(error, node);
		} else {
			completedSteps++;
		}
		// Before runSteps the step list is empty, so a catalog request failure reaches this check
		// with 0 >= 0; its parent was told above.
		if (completedSteps >= steps.size()) {
			// The catalog request's parent call was already made above, so this skips a second
			// one.
			if (parent != null && node != catalogRequest)
				parent.onFailure(error, node);
			closeLoader();
		}
	}

	public final void onResult(TaskNode node, boolean failed) {
		if (node == catalogRequest) {
			PageView pageView=(PageView) App.getInstance().getController();
			short viewType=Settings.getViewType();
			pageView.setViewType(viewType);
			// A maximum item count applies only in list view; other views get 0.
			pageView.maxItems=viewType == PageView.VIEW_LIST ? Settings.getMaxItems() : 0;
			started=true;
			runSteps();
			mergePayloads();
		} else {
			completedSteps++;
		}
		// With no items and no payloads, no steps exist, so the parent is notified right after the
		// catalog request result.
		if (completedSteps >= steps.size()) {
			if (parent != null)
				parent.onResult(node, failed);
			closeLoader();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Cancel only removes the request and cancels the steps; the loader is left to the failure
		// and result paths.
		if (command == CommandBar.cancel)
			disposeSteps();
	}

	public final void onTotal(long total) {
		this.total=total;
		loader.onTotal(total);
	}

	public final void onProgress(long progress) {
		if (started) {
			// Each step is worth 1000 plus a fifth extra: with 3 steps the total is 3600, and one
			// step done with progress 250 shows 1000+600+250=1850.
			double totalTime=steps.size() * 1000.0;
			double delta=totalTime * 0.2;
			loader.onTotal((long)(totalTime + delta));
			loader.onProgress((long)(completedSteps * 1000.0 + delta + progress));
			return;
		}
		loader.onTotal(total);
		// Before the catalog request completes, progress fills only a fifth of total.
		loader.onProgress((long) ((double) progress * 0.2));
	}
}
