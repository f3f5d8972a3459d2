import java.util.Hashtable;

/**
 * Processes the server response to a purchase request.
 */
public final class PurchaseResponseHandler extends ServiceSession {
	private PageLink session;

	public StringTable pendingAction;

	public String transactionId = "";

	public PurchaseRecord pendingRequest;

	private boolean resendFlag = false;

	/**
	 * handleResult passes REMOVE, CANCEL or UPGRADE to record; IDLE is not used by this class.
	 */
	public static short MODE_IDLE = 0;

	public static short MODE_REMOVE = 1;

	public static short MODE_CANCEL = 2;

	public static short MODE_UPGRADE = 3;
	/**
	 * Sets specified context for this processor.
	 */
	public PurchaseResponseHandler(PageLink session) {
		super(session.context);
		this.session = session;
	}

	private void handleResult(ItemData data, Channel entries, Application controller) {
		// nothing is done for a cancelled request
		String cancel = session.params.getAttribute("cancel");
		// Only the exact string "true" cancels.
		if (cancel != null && cancel.equals("true"))
			return;

		// A request that is already recorded is not processed again, so cached records are not
		// updated twice.
		if (controller.isRecorded(pendingRequest))
			return;

		// check if item is an upgrade
		short mode;
		// Upgrades are looked up by URL and the other cases by thumbnail.
		if (data.getContentType().equals("upgrade")) {
			
			// if a record already exists for this upgrade item, then update the version
			ScheduledItem item = entries.findScheduled(data.getUrl());
			Entity ent = item == null ? null : item.getEntity();
			PurchaseRecord pr;
			if (ent != null && (pr = PurchaseCache.get(ent)) != null) {
				pr.setItemName(data.getThumbnail());
				PurchaseCache.save(pr);
			}
			mode = MODE_UPGRADE;
		} else if (controller.autoRenew) {
			// if a cached record exists, update its code
			ScheduledItem item = entries.findScheduled(data.getThumbnail());
			if (item != null) {
				Entity ent = item.getEntity();
				PurchaseRecord pr;
				if (ent != null && (pr = PurchaseCache.get(ent)) != null) {
					pr.setItemName(data.getThumbnail());
					PurchaseCache.save(pr);
				}
			}
			mode = MODE_CANCEL;
		} else {
			ScheduledItem item = entries.findScheduled(data.getThumbnail());
			if (item != null)
				ItemStore.save(item.source);
			mode = MODE_REMOVE;
		}
		// record the request with the resulting mode
		controller.record(pendingRequest, mode);
	}

	private void sendPending(Application processor) throws ActionException2 {
		processor.record(pendingRequest, resendFlag);
	}

	public final XmlRequest getXmlRequest() {
		return session;
	}
	
    public final XmlHandler createChildHandler(String qName, int depth, Hashtable atts, String text) {
		XmlHandler target = super.createChildHandler(qName, depth, atts, text);
		// "information" gets its own parser only at level 3, "processed" at any level; both
		// replace the base handler.
		if (qName.equals("information") && depth == 3)
			target = new PaymentParser(this);
		else if (qName.equals("processed"))
			target = new ProcessedHandler(this);
		return target;
	}

	public final void startElement(String name, int depth, Hashtable params, String text) throws ActionException2 {
		// call base parser to get general server result code
		super.startElement(name, depth, params, text);
		// get the transaction id of the purchase
		if (name.equals("purchase")) {
			// A missing id keeps the previous value, which starts as "".
			String id = (String)params.get("transactionId");
			if (id != null)
				transactionId = id;
		} else if (name.equals("resendAfter"))
			resendFlag = true;
	}

	public final void onError(ActionException2 error) throws ActionException2 {
		// Rethrows, so any parse error aborts handling of the response.
		throw error;
	}
	
	public final void endElement(String qName, int depth) throws ActionException2 {
		// call base parser to get general server result code
		super.endElement(qName, depth);

		if (qName.equals("preminetResponse")) {
			// A pending action takes precedence over a pending request. Both are cleared after use
			// so a later response does not repeat them.
			if (pendingAction != null) {
				session.owner.showPending(pendingAction);
				pendingAction = null;
			} 			// a payment response record is waiting for processing
			else if (pendingRequest != null) {
				Application processor = session.owner;
				Channel entries = processor.channel;
				ItemData data;
				// retrieve the item associated with the purchased product
				data = entries.findItem(processor.pendingKey);

				// Purchasable items go through handleResult; subscription parts and all other
				// items record the request directly with the resend flag.
				if (data.requiresPurchase())
					handleResult(data, entries, processor);
				else if (data.getContentType().equals("partOfSubscription"))
					sendPending(processor);
				else
					processor.record(pendingRequest, resendFlag);
				pendingRequest = null;
			} // pendingRequest != null 
		}
	}
}
