/*
 * Builds a StringList for each payment element. The opening payment tag creates it with method in
 * slot 0 and queryId in slot 3, and a name element's text fills slot 1. Each smsDetail element's
 * address and message attributes go into a two-entry array, which the closing smsDetail tag
 * appends as a pair. The closing payment tag hands the list to the PaymentParser when one was
 * given, otherwise to the SubscriptionReport's payment field, and then clears it.
 */
import java.util.Hashtable;

/**
 * PaymentDetailParser is designed to parse payment detail record such as address and message
 *
 */
public final class PaymentDetailParser implements XmlHandler {

	private StringList payment;

	private String[] smsFields;
	private String[] smsFieldNames;

	private PaymentParser paymentHandler;
	private SubscriptionReport infoHandler;

	public PaymentDetailParser(PaymentParser paymentHandler) {
		this.paymentHandler = paymentHandler;
	}

	public PaymentDetailParser(SubscriptionReport infoHandler) {
		this.infoHandler = infoHandler;
	}

	public final void endElement(String qname, int nest) throws ActionException2 {
		if (qname.equals("payment")) {
			if (paymentHandler != null) paymentHandler.forwardToSession(payment);
			else infoHandler.payment = payment;

			payment = null;
		}

		if (qname.equals("smsDetail")) {
			// Depends on payment having been created by an enclosing payment element.
			payment.addPair(smsFields);

			return;
		}
	}

	public final void onError(ActionException2 e) throws ActionException2 {
		throw e;
	}

	public final void startElement(String qname, int nest,
						Hashtable atts, String value)
			throws ActionException2 {
		if (qname.equals("payment")) {
			payment = new StringList();

			payment.setValue((byte) 0, (String)atts.get("method"));
			payment.setValue((byte) 3, (String)atts.get("queryId"));

			return;
		}

		if (qname.equals("name")) {
			if (payment != null)
				payment.setValue((byte) 1, value);

			return;
		}

		if ("smsDetail".equals(qname)) {
			smsFields = new String[2];

			// The key array is built once and reused for every smsDetail element.
			if (smsFieldNames == null)
				smsFieldNames = new String[]{"address", "message"};

			smsFields = DateUtil.fillByKeys(atts,
					smsFieldNames, smsFields, 0);

			return;
		}
	}
}
