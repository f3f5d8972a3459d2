/**
 * Linked page.
 */
public final class PageLink extends BaseRequest {	
	public Application owner;

	/**
	 * @param file
	 * @param link
	 * @param title
	 * @param app
	 * @param progressListener
	 */
	public PageLink(Location file, String link, String title, Application app, ProgressListener progressListener) {
		super(file, title, link, app, progressListener);
		owner = app;
	}
	
	public final void navigateTo(String link) {
		Location l = MessageBus.getInstance().resolve(link);
		((XmlRequest) this).xmlBody.navigate(l, 0);
	}
	
	public final XmlHandler createHandler() {
		return new PurchaseResponseHandler(this);
	} 
}
