/*
 * Parses a purchase response into a StringTable session for the PurchaseResponseHandler. An
 * opening information tag creates the session. While it is open, delivery, entity, priceText,
 * bodyText and redirectedEntity fill numbered slots. A payment element and everything inside it
 * goes to a PaymentDetailParser created with this object, which calls forwardToSession to add each
 * finished payment list. The closing information tag stores the handler's transactionId and checks
 * the required slots, then publishes the session as pendingAction.
 */
import java.util.Hashtable;

/**
 * Parses payment session information.
 *
 */
public final class PaymentParser implements XmlHandler {

	private PurchaseResponseHandler source;
	private StringTable session;
	private XmlHandler delegate;

	private boolean sessionOpen = false;

	public PaymentParser(PurchaseResponseHandler source) {
		this.source = source;
	}

	public final void forwardToSession(StringList payment) {
		if (session != null) session.addItem(payment);
	}

	public final void startElement(String name, int nest,
			Hashtable atts, String value) throws ActionException2 {
		// Every element between the opening and closing payment tags goes to the detail parser, so
		// none of them is read as a session field here.
		if (delegate != null) {
			delegate.startElement(name, nest, atts, value);
			return;
		}

		if (name.equals("payment")) {
			delegate = new PaymentDetailParser(this);
			delegate.startElement(name, nest, atts, value);

			return;
		}

		if (name.equals("information")) {
			session = new StringTable();
			sessionOpen = true;

			String attr = (String)atts.get("initiateSession");
			if (attr != null) session.setString((byte) 4, attr);

			attr = (String)atts.get("uri");
			if (attr != null) session.setString((byte) 3, attr);
			return;
		}

		// Elements outside an information element are ignored.
		if (!sessionOpen) return;

		if ("delivery".equals(name))
			session.setString((byte) 9,
					(String)atts.get("method"));

		if ("entity".equals(name)) {
			session.setString((byte) 1,
					(String)atts.get("id"));
			session.setString((byte) 2,
					(String)atts.get("ticket"));

			String id = (String)atts.get("purchaseOptionId");
			if (id != null) session.setString((byte) 5, id);
			return;
		}

		if ("priceText".equals(name))
			session.setString((byte) 6, value);

		if ("bodyText".equals(name))
			session.setString((byte) 8, value);

		// Slot 5 may already hold the entity's purchaseOptionId; a later redirectedEntity replaces
		// it.
		if ("redirectedEntity".equals(name))
			session.setString((byte) 5,
					(String)atts.get("purchaseOptionId"));
	}

	public final void endElement(String name, int nest) throws ActionException2 {
		// The closing payment tag is passed on first, so the detail parser forwards its list
		// before the delegate is dropped.
		if (delegate != null) delegate.endElement(name, nest);

		if (name.equals("information")) {
			session.setString((byte) 10,
					source.transactionId);

			sessionOpen = false;

			// Throws ActionException2(-2) before pendingAction is assigned, so an incomplete
			// session is not handed to the source.
			validateSession(session);

			source.pendingAction = session;
		}

		if (name.equals("payment")) delegate = null;
	}

	public final void onError(ActionException2 e) throws ActionException2 {
		throw e;
	}

	// The entity id, delivery method and ticket are required
	private static void validateSession(StringTable session)
			throws ActionException2 {
		if (session.getString((byte) 1) == null)
			throw new ActionException2(-2);

		if (session.getString((byte) 9) == null)
			throw new ActionException2(-2);

		if (session.getString((byte) 2) == null)
			throw new ActionException2(-2);
	}

}
