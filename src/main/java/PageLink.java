/**
 * Linked page.
 */
public final class PageLink extends BaseRequest {	
	public Application owner;

	/**
	 * @param body
	 * @param namespace
	 * @param server
	 * @param app
	 * @param progressListener
	 */
	public PageLink(Location body, String namespace, String server, Application app, ProgressListener progressListener) {
		super(body, server, namespace, app, progressListener);
		owner = app;
	}
	
	public final void navigateTo(String link) {
		Location l = MessageBus.getInstance().resolve(link);
		xmlBody.insertChild(l, 0);
	}
	
	public final XmlHandler createHandler() {
		return new PurchaseResponseHandler(this);
	} 
}
