import java.util.Date;
import java.util.Hashtable;

/**
 * Reads the processed element of a purchase reply: the items the purchase delivered, as a
 * PurchaseRecord of the purchased entity that the purchase handler passes on when the reply ends.
 * Each item element gives a Record: its uri is the link, purchaseOptionId the option (field 2),
 * expirationDelta in minutes the expiry time (field 9) and its text the product text (field 17).
 */
public final class ProcessedHandler implements XmlHandler {

    private PurchaseResponseHandler owner;
    private PurchaseRecord record = null;

    public ProcessedHandler(PurchaseResponseHandler owner) {
        this.owner = owner;
    }

    public final void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (name.equals("processed")) {
            record = new PurchaseRecord(((PageLink) owner.getXmlRequest()).owner.entity);
        } else if (name.equals("item")) {
            Record item = new Record((String) attrs.get("uri"));
            item.setAttribute((byte) 2, (String) attrs.get("purchaseOptionId"));
            Date expiry = DateUtil.parseExpiry((String) attrs.get("expirationDelta"));
            if (expiry != null) {
                item.setAttribute((byte) 9, Long.toString(expiry.getTime()));
            }
            item.setAttribute((byte) 17, text);
            record.addElement(item);
        }
    }

    public final void endElement(String name, int depth) throws ActionException2 {
        if (name.equals("processed")) {
            owner.pendingRequest = record;
        }
    }

    public final void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }
}
