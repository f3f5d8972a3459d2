/**
 * User action request.
 *
 */
public final class UserActionRequest extends FormRequest {
	public int operationType;

	private Location request = null;
	/**
	 * Indexes 0 to 2 select bookmark, comment or report. The same table names the action in the
	 * request body and in getOperationName.
	 */
	private static final String[] operationNames =
		{ "bookmark", "comment", "report" };

	public UserActionRequest(int operation, Entity entity,
			AbstractNodeUpdater updater) {
		// Builds the body from the operation name and entity, addressed to the entity's url and
		// namespace through FormRequest.
		this(RequestBuilder.actionRequest(operationNames[operation], entity),
			entity.url, entity.namespace, updater);

		if (operation < 0 || operation > 2)
			throw new IllegalArgumentException
					("Operation " + operation + " not supported");

		this.operationType = operation;
	}

	private UserActionRequest(Location request,
			String server, String type, AbstractNodeUpdater updater) {
		super(request, server, type, updater);

		this.request = request;
	}

	/**
	 * Each call appends a value element with the given id and the XML-escaped value, so repeating
	 * a name adds another element.
	 */
	public final void sendValue(String name, String value) {
		Location tag = new Location("value", MoshUtil.escapeXml(value));
		tag.setAttribute("id", name);

		request.addChild(tag);
	}

	/**
	 * Returns the canonical name of a user action operation.
	 *
	 * @param operation
	 *		An index of a user action operation, from 0 to 2.
	 */
	public static String getOperationName(int operation) {
		return operationNames[operation];
	}

	public final XmlHandler createHandler() {
		// Responses are parsed by an EntityQueryHandler bound to this request.
		return new EntityQueryHandler(this);
	}

}
