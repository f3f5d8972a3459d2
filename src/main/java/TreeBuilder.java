import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * This handler creates an instance of <code>Location</code> for each
 * element in the XML document and organizes a tree structure by building
 * parent/child relation.
 * 
 * At the end of the XML document, the single <code>root</code> property of
 * this class points to an instance of <code>Location</code> holding child
 * elements assigned to it.
 * 
 * To use this parser, create an instance of <code>TreeBuilder</code> and
 * pass it as listener to a parser that calls event methods defined in the
 * <code>XmlHandler</code> interface. At the end of parsing, read
 * <code>root</code> property of the object.
 */
public final class TreeBuilder implements XmlHandler {
	/**
	 * Open elements, innermost on top; each end event pops the top and attaches it to the new top,
	 * which is its parent. Assumes start and end events are properly nested.
	 */
	private Stack nodeStack = new Stack();
	
	/**
	 * Stays null until an element at root depth ends; if several elements end at that depth, the
	 * last one wins.
	 */
	public Location root = null;

	/**
	 * -1 means no element seen yet; the first start event sets it, so depths need only be
	 * consistent and need not start at zero.
	 */
	private int rootDepth = -1;

	/**
	 * Creates location objects for each element name, puts all passed
	 * parameters into <code>Location</code>, and records such filled instance
	 * with others in a stack.
	 * 
	 * @see XmlHandler#startElement(java.lang.String, int, java.util.Hashtable,
	 *      java.lang.String)
	 */
	public final void startElement(String name, int depth, Hashtable params, String text) throws ActionException2 {
		// remember root element's depth:
		if (rootDepth == -1) rootDepth = depth;
		// create an instance of the tag for storing XML element...
		Location target = new Location(name);
		// ...filling with attributes specified in the item element...
		Enumeration keys = params.keys();
		// Attribute order follows Hashtable enumeration, which need not match document order.
		while (keys.hasMoreElements()) {
			String attrName = (String) keys.nextElement();
			// Values are cast to String, so a non-String value in params throws
			// ClassCastException.
			target.setAttribute(attrName, (String) params.get(attrName));
		}
		// ...and with a text value within this XML element:
		target.text = text;
		// place the current element into the stack:
		nodeStack.addElement(target);
	}

	/**
	 * Takes a just recorded element from the stack. If the element lies deeper
	 * than the root element, the next node below in the stack becomes its
	 * parent. Otherwise it is assigned to <code>root</code>.
	 * 
	 * @see XmlHandler#endElement(java.lang.String, int)
	 */
	public final void endElement(String name, int depth) throws ActionException2 {
		// get the current node in order to attach it to its parent or make
		// document root:
		Location child = (Location) nodeStack.pop();
		// an element deeper than the root element is a child of another element
		if (depth > rootDepth) {
			// there is a parent below peeking the stack...
			Location parent = (Location) nodeStack.peek();
			// ...and just recorded document object is recorded as its child
			parent.addChild(child);
		} else // this is the root element; there is no parent below
			root = child;
	}

	/**
	 * Ignores errors.
	 * 
	 * @see XmlHandler#onError(ActionException2)
	 */
	public final void onError(ActionException2 error) throws ActionException2 {
	}
}
