import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses the reply to a ListRequest (manageSubscriptions: list, status or unsubscribe). Each
 * subscription element becomes a ScheduledItem of the ServerConfig for its entity (namespace,
 * server and entity id); each profile named in the reply replaces the stored one and becomes
 * the profile of the entity's channel when that channel has a catalog. The items to list are
 * kept for getSubscriptions once the reply (its root element) has ended.
 */
public final class Config extends ServiceSession {

    private static Vector subscriptions;

    private ListRequest request;
    /** Profiles of this reply by namespace and entity id */
    private Hashtable profiles = new Hashtable();
    private Vector listed = new Vector();
    private ScheduledItem current;

    public Config(ListRequest request) {
        super(request.context);
        this.request = request;
    }

    /** The subscriptions listed by the last reply; null before any reply. */
    public static Vector getSubscriptions() {
        return subscriptions;
    }

    public final void handleStart(String name, int depth, Hashtable attributes, String value) throws ActionException2 {
        super.handleStart(name, depth, attributes, value);
        if (name.equals("subscription")) {
            current = null;
            String entityId = (String) attributes.get("entityId");
            String option = (String) attributes.get("purchaseOptionId");
            String namespace = (String) attributes.get("namespace");
            if (namespace == null) {
                namespace = sourceName;
            }
            ServerConfig profile = profileFor(namespace, entityId);
            String status = (String) attributes.get("status");
            if ("removed".equals(status)) {
                return;
            }
            current = new ScheduledItem(option, profile);
            current.setCategory((String) attributes.get("category"));
            current.setExpiry((String) attributes.get("expirationDelta"));
            current.setLastRun((String) attributes.get("lastUsed"));
            String number;
            if ((number = (String) attributes.get("downloadsLeft")) != null) {
                current.size = Integer.parseInt(number);
            }
            if ((number = (String) attributes.get("maxDownloads")) != null) {
                current.setMaxSize(Integer.parseInt(number));
            }
            if ((number = (String) attributes.get("creditsLeft")) != null) {
                current.ratio = Double.parseDouble(number);
            }
            if ((number = (String) attributes.get("maxCredits")) != null) {
                current.setMaxRatio(Double.parseDouble(number));
            }
            if ("hidden".equals(status)) {
                profile.hideItem(current);
            } else {
                profile.addItem(current);
                listed.addElement(current);
            }
        } else if (name.equals("description") && current != null && value != null) {
            current.description = value;
        }
    }

    /** The reply's profile for the entity, created empty on first use. */
    private ServerConfig profileFor(String namespace, String entityId) {
        String key = namespace + "\n" + entityId;
        ServerConfig profile = (ServerConfig) profiles.get(key);
        if (profile == null) {
            profile = new ServerConfig();
            profile.setUrl(namespace);
            profile.setUsername(request.serverUri);
            profile.setSessionId(entityId);
            profiles.put(key, profile);
        }
        return profile;
    }

    public final void handleEnd(String name, int depth) throws ActionException2 {
        super.handleEnd(name, depth);
        if (name.equals("subscription")) {
            current = null;
        } else if (depth == 1) {
            for (Enumeration e = profiles.elements(); e.hasMoreElements(); ) {
                ServerConfig profile = (ServerConfig) e.nextElement();
                Channel channel = Channel.find(new Entity(-1, profile.sessionId, profile.username,
                    (short) 0, "", profile.url));
                if (channel != null && channel.catalog != null) {
                    channel.catalog.setConfig(profile);
                }
                ItemStore.save(profile);
            }
            subscriptions = listed;
        }
    }

    public final XmlRequest getXmlRequest() {
        return request;
    }
}
