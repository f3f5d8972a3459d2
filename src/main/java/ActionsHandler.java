import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads the user actions the server allows on an entity into the channel's details: for each
 * action element inside actionsAllowed, detail "NAME.allowed" is "true" and each other attribute
 * a becomes "NAME.a", so the share command finds "share.uri".
 */
public final class ActionsHandler implements XmlHandler {

    private Channel channel;

    /** Set between the start and the end of actionsAllowed; later elements are not its part. */
    private boolean inside = false;

    public ActionsHandler(Channel channel) {
        this.channel = channel;
    }

    public final void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (name.equals("actionsAllowed")) {
            inside = true;
        } else if (inside && name.equals("action")) {
            String action = (String) attrs.get("name");
            channel.setDetail(action + ".allowed", "true");
            for (Enumeration e = attrs.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                if (!key.equals("name")) {
                    channel.setDetail(action + "." + key, (String) attrs.get(key));
                }
            }
        }
    }

    public final void endElement(String name, int depth) throws ActionException2 {
        if (name.equals("actionsAllowed")) {
            inside = false;
        }
    }

    public final void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }
}
