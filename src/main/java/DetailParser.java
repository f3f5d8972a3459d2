import java.util.Hashtable;

/**
 * Parses detail elements into a ParameterMap.
 *
 */
public final class DetailParser implements XmlHandler {

	/** Nest level where details we want to parse exist */
	public int depth = -1;

	public ParameterMap detail;

	private DetailParser childHandler = null;

	/**
	 * This method is called when a XmlParser finds an element.
	 *
	 * @param tag   the tag name
	 * @param nest  the nest level
	 * @param atts  the element attributes hashtable
	 * @param value the element value
	 *
	 */

	public final void startElement(String tag, int nest,
							Hashtable atts, String value)
			throws ActionException2 {

		// The first element seen fixes the level at which this parser's details live.
		if (depth == -1) depth = nest;

		// A detail at that level starts a new map, replacing any earlier one.
		if ((tag.equals("detail") || tag.equals("details")) && nest == depth) {
			String id = (String)atts.get("id");
			String val = (String)atts.get("value");
			String groupId = (String)atts.get("groupId");
			String label = (String)atts.get("label");

			detail = new ParameterMap(id, val, groupId, label);
		}

		// A detail one level deeper goes to a fresh parser; that parser receives this same element
		// below and takes this nest as its own depth.
		if (tag.equals("detail") && nest == depth + 1) {
			childHandler = new DetailParser();
		}

		// While no nested detail is open, content goes to the current map; a value attribute wins
		// over the element text. A detail must have been started first.
		if (childHandler == null) {
			if (tag.equals("content")) {
				String key = (String)atts.get("key");

				String val = (String)atts.get("value");
				if (val == null) val = value;

				detail.addContent(key, val);
			}
		} else if (childHandler != null) {
			childHandler.startElement(tag, nest, atts, value);
		}

	}

	/**
	 * This method is called when a XmlParser reaches the ending tag.
	 *
	 * @param tag the tag name
	 * @param nest  the nest level
	 */
	public final void endElement(String tag, int nest)
			throws ActionException2 {

		// Forwarded first so deeper levels fold into the child's map before it is collected.
		if (tag.equals("detail") && childHandler != null) {
			childHandler.endElement(tag, nest);
		}

		// The finished nested map is added to this one and the child parser is dropped.
		if (tag.equals("detail") && nest == depth + 1) {
			detail.addDetail(childHandler.detail);
			childHandler = null;
		}
	}

	/**
	 * This method is called automatically when a XmlParser reaches an error.
	 *
	 * @param e the associated action exception
	 */
	public final void onError(ActionException2 e) throws ActionException2 {
		throw e;
	}

}
