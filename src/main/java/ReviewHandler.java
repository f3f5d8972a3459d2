import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads the review element of an entity (rating, number of reviews, review text) into the
 * channel's details, under the group "review": attribute a becomes detail "review.a" and the text
 * detail "review.text".
 */
public final class ReviewHandler implements XmlHandler {

    private Channel channel;

    public ReviewHandler(Channel channel) {
        this.channel = channel;
    }

    /**
     * Only the review element itself is read; the elements inside it are passed here too.
     */
    public final void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (name.equals("review")) {
            for (Enumeration e = attrs.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                channel.setDetail("review." + key, (String) attrs.get(key));
            }
            channel.setDetail("review.text", text);
        }
    }

    public final void endElement(String name, int depth) throws ActionException2 {
    }

    public final void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }
}
