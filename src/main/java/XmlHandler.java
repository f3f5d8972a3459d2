import java.util.Hashtable;

/**
 * A basic XmlHandler has 2 goals: store the data from the parsing, and respond
 * while the parsing is taking place.
 *
 */
public interface XmlHandler {

	/**
	 * Handles a new opening of an element.
	 *
	 * @param name  the element name
	 * @param nest  the nest level
	 * @param attribs the element attributes hashtable
	 * @param value the element value
	 *
	 */
	public void startElement(String name, int nest,
							Hashtable attribs, String value)
			throws ActionException2;

	/**
	 * This method is called when the end of the element occurs.
	 *
	 * @param tag the tag name
	 * @param nest  the nest level
	 */
	public void endElement(String tag, int nest)
			throws ActionException2;

	/**
	 * This method is called automatically when a XmlParser reaches an error.
	 *
	 * @param e the associated action exception
	 */
	public void onError(ActionException2 e) throws ActionException2;

}
