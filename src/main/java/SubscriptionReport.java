import java.util.Hashtable;

/**
 * Reads the payment element given for a subscription (method, name, query id and the address
 * and text of each message to send); payment holds it once the element has ended.
 */
public final class SubscriptionReport implements XmlHandler {

    public StringList payment;

    private PaymentDetailParser delegate = null;

    public SubscriptionReport() {
    }

    public final void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (delegate == null && name.equals("payment")) {
            delegate = new PaymentDetailParser(this);
        }
        if (delegate != null) {
            delegate.startElement(name, depth, attrs, text);
        }
    }

    public final void endElement(String name, int depth) throws ActionException2 {
        if (delegate != null) {
            delegate.endElement(name, depth);
            if (name.equals("payment")) {
                delegate = null;
            }
        }
    }

    public final void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }
}
