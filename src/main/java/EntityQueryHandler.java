import java.util.Hashtable;

public final class EntityQueryHandler extends ServiceSession {
	public FormRequest source;
	private String queryId;

	public EntityQueryHandler(FormRequest source) {
		super(source.context);
		this.source = source;
	}

	public final AbstractNodeUpdater getUpdater() {
		return source.callback;
	}

	/**
	 * Creates handlers for entity elements not handled by the base class.
	 */
	public final XmlHandler createChildHandler(String qName, int treeLevel, Hashtable attributes, String cdata) {
		XmlHandler handler = super.createChildHandler(qName, treeLevel, attributes, cdata);
		// Handlers from the base class take precedence; entity handlers are created only for names
		// it returns null for.
		if (handler != null) return handler;
		if (qName.equals("entity"))
			handler = new EntityHandler(this);
		else if (qName.equals("dataEntity") || qName.equals("actionEntity"))
			handler = new ContentElementParser(this);
		return handler;
	}

	/**
	 * Remembers the id of the query.
	 */
	public final void startElement(String qName, int treeLevel, Hashtable attributes, String cdata) throws ActionException2 {
		super.startElement(qName, treeLevel, attributes, cdata);
		if (qName.equals("query"))
			queryId = (String) attributes.get("id");
	}

	/**
	 * Flushes the result set at the end of the entities and posts the query id
	 * at the end of the query.
	 */
	public final void endElement(String qName, int treeLevel) throws ActionException2 {
		super.endElement(qName, treeLevel);
		if (qName.equals("entities")) {
			// Flushed when the entities element closes, which comes before the end of the query.
			getUpdater().flushPending();
		} else if (qName.equals("query") && queryId != null) {
			MessageBus.getInstance().post(queryId);
		}
	}

	public final void onError(ActionException2 error) throws ActionException2 {
		// Rethrows, so parsing stops at the first error.
		throw error;
	}

	public final XmlRequest getXmlRequest() {
		return source;
	}
}
