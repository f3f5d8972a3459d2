/*
 * Builds Location trees describing requests such as purchases, confirmations, entity queries and
 * subscription management, each static method returning a new element with its attributes and
 * children set. buildRequest is the shared helper that turns parallel name and value arrays into
 * attributes, dropping null or empty values, so callers can pass optional values unchecked.
 * preminetRequest wraps any of the other requests in an outer element carrying the namespace, the
 * session or, when needed, client info and cookies. No state is kept between calls.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RequestBuilder {

    // Request to purchase
    public static Location purchaseRequest(Channel channel, String purchaseOptionId) {
        // Produces purchase > entityDetails with id and, when non-empty, purchaseOptionId; a
        // timeStamp of "-1" is treated as absent.
        Location purchase = new Location("purchase");
        Location entityDetails = buildRequest("entityDetails",
                new String[]{"id", "purchaseOptionId"},
                new String[]{channel.entity.id, purchaseOptionId});
        String timeStamp = channel.entity.timeStamp;
        if (timeStamp != null && !timeStamp.equals("-1")) {
            entityDetails.setAttribute("timeStamp", timeStamp);
        }
        purchase.addChild(entityDetails);

        return purchase;
    }

    // Request to get entity metadata
    public static Location entityRequest(Entity entity) {
        Location entDetails;

        String timeStamp = entity.timeStamp;
        // The timeStamp is sent only when it is not null, empty, the text "null" or "-1";
        // includeMetaData is always "true".
        if (timeStamp != null && !timeStamp.equals("") && !timeStamp.equals("null") && !timeStamp.equals("-1")) {
            entDetails = buildRequest("entity",
                    new String[]{"id", "timeStamp", "includeMetaData"},
                    new String[]{entity.id, timeStamp, "true"});
        } else {
            entDetails = buildRequest("entity",
                    new String[]{"id", "includeMetaData"},
                    new String[]{entity.id, "true"});
        }

        return entDetails;
    }

    // responseFilter
    public static Location responseFilter(int pageStart, int pageSize, int depth) {
        Location filter = new Location("responseFilter");
        // depth feeds both structure and metadata depth, and pageSize also sets metadataPerLevel:
        // responseFilter(0, 10, 2) gives pageStart 0, pageSize 10, structureDepth 2, metadataDepth
        // 2 and metadataPerLevel 10.
        filter.setAttribute("pageStart", Integer.toString(pageStart));
        filter.setAttribute("pageSize", Integer.toString(pageSize));
        filter.setAttribute("structureDepth", Integer.toString(depth));
        filter.setAttribute("metadataDepth", Integer.toString(depth));
        filter.setAttribute("metadataPerLevel", Integer.toString(pageSize));

        return filter;
    }

    // Request cookies
    public static Location cookies(String namespace, Vector cookies) {
        // Stays null for a null or empty vector, so the caller gets no cookies element at all.
        Location cookiesLoc = null;

        if (cookies != null && !cookies.isEmpty()) {
            cookiesLoc = new Location("cookies");

            Enumeration ce = cookies.elements();
            while (ce.hasMoreElements()) {
                Cookie cookie = (Cookie)ce.nextElement();

                Location cookieLoc = new Location("cookie");
                cookieLoc.setAttribute("key", cookie.key);

                Enumeration ve = cookie.values.elements();
                while (ve.hasMoreElements()) {
                    // Each value becomes its own child named namespace + "value", for example
                    // cp:value when called from preminetRequest, holding the value's toString().
                    cookieLoc.addChild(new Location(new StringBuffer().append(namespace).append("value").toString(), ve.nextElement().toString()));
                }

                cookiesLoc.addChild(cookieLoc);
            }
        }

        return cookiesLoc;
    }

    public static Location preminetRequest(Location request, ServerSession session, boolean sendCookies) {
        Location wrapper = new Location("preminetRequest");
        wrapper.setAttribute("version", "2.0");
        wrapper.setAttribute("namespace", session.namespace.name);

        boolean hasSession = false;
        if (session.hasSession()) {
            wrapper.setAttribute("session", session.session);
            hasSession = true;
        }
        // Client info and cookies go out when there is no session, and also with a session
        // whenever sendCookies is true.
        if (!hasSession || sendCookies) {
            wrapper.addChild(new ClientInfo().build());
            wrapper.addChild(cookies("cp:", session.collectCookies()));
        }

        // xmlns attributes
        wrapper.setAttribute("xmlns", "http://nokia.com/preminet/protocol/v/2/0");
        wrapper.setAttribute("xmlns:cp", "http://nokia.com/preminet/protocol/configuration/v/1/0");
        wrapper.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        wrapper.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

        // The wrapped request is added last, after any client info and cookies children.
        wrapper.addChild(request);

        return wrapper;
    }

    // Request to confirm purchases
    public static Location confirmationRequest(StringTable transaction, int paymentIndex, Entity entity, String purchaseOptionId) {

        Channel.find(entity);
        // paymentIndex must be a valid index into transaction.entries, otherwise elementAt throws.
        StringList paymentSelection = (StringList) transaction.entries.elementAt(paymentIndex);

        // Start of confirmation
        Location purchaseLoc = buildRequest("purchase",
                new String[]{"transactionId"},
                new String[]{transaction.getString((byte) 10)});
        Location confirmationLoc = new Location("confirmation");
        // queryResponseId is set only when a payment selection exists and has that value.
        if (paymentSelection != null && paymentSelection.getValue((byte) 3) != null) {
            confirmationLoc.setAttribute("queryResponseId", paymentSelection.getValue((byte) 3));
        }

        // Entities
        Location entitiesLoc = new Location("entities");

        // The entity element carries id, purchaseOptionId and a string from the transaction, each
        // dropped by buildRequest when null or empty, plus a timeStamp unless it is "-1", and one
        // delivery child with method direct.
        Location entityLoc = buildRequest("entity",
                new String[]{"id", "purchaseOptionId", "ticket"},
                new String[]{entity.id, purchaseOptionId, transaction.getString((byte) 2)});
        String timeStamp = entity.timeStamp;
        if (timeStamp != null && !timeStamp.equals("-1")) {
            entityLoc.setAttribute("timeStamp", timeStamp);
        }

        Location deliveryLoc = buildRequest("delivery", new String[]{"method"}, new String[]{"direct"});
        entityLoc.addChild(deliveryLoc);

        entitiesLoc.addChild(entityLoc);
        confirmationLoc.addChild(entitiesLoc);

        // Payment
        Location paymentLoc = buildRequest("payment",
                new String[]{"method"},
                new String[]{paymentSelection == null ? null : paymentSelection.getValue((byte) 0)});
        confirmationLoc.addChild(paymentLoc);

        // Resulting tree: purchase(transactionId) > confirmation > entities > entity > delivery,
        // with payment as a second child of confirmation.
        purchaseLoc.addChild(confirmationLoc);

        return purchaseLoc;
    }

    public static Location unsubscribeRequest(Entity entity, String purchaseOptionId) {
        // Wraps the single entity and option id in one-element vectors, giving manageSubscriptions
        // with one subscription whose operation is unsubscribe.
        Vector entities = new Vector();
        entities.addElement(entity);

        Vector purchaseOptionIds = new Vector();
        purchaseOptionIds.addElement(purchaseOptionId);

        return subscriptionRequests(entities, purchaseOptionIds, "unsubscribe");
    }

    /**
     * purchaseOptionIds, when not null, is read by the same index as entities, so it needs at
     * least as many elements; a null entity leaves entityId out.
     */
    private static Location subscriptionRequests(Vector entities, Vector purchaseOptionIds, String operation) {
        Location manager = new Location("manageSubscriptions");

        int size = entities.size();
        // One subscription element per entities index, in vector order.
        for (int i = 0; i < size; i++) {
            Location subscription = new Location("subscription");
            subscription.setAttribute("operation", operation);

            Entity entity = (Entity)entities.elementAt(i);
            if (entity != null) {
                subscription.setAttribute("entityId", entity.id);
            }

            if (purchaseOptionIds != null) {
                subscription.setAttribute("purchaseOptionId", (String)purchaseOptionIds.elementAt(i));
            }

            manager.addChild(subscription);
        }

        return manager;
    }

    // Request to invoke status
    public static Location statusRequest(Hashtable entityIds) {
        Location manageLoc = new Location("manageSubscriptions");
        Location subLoc = null;

        // Each Entity key yields one status subscription per purchase option id in its Vector, so
        // {A: [p1, p2], B: [p3]} gives three elements; keys mapped to null add none, and key order
        // follows the Hashtable enumeration, which is unspecified.
        Enumeration keys = entityIds.keys();
        Entity key = null;
        while (keys.hasMoreElements()) {
            key = (Entity)keys.nextElement();

            Vector values = (Vector)entityIds.get(key);
            if (values != null) {
                int j = 0;
                int size = values.size();

                while (j < size) {
                    subLoc = new Location("subscription");
                    subLoc.setAttribute("operation", "status");

                    subLoc.setAttribute("entityId", key.id);

                    subLoc.setAttribute("purchaseOptionId", values.elementAt(j).toString());

                    manageLoc.addChild(subLoc);

                    j++;
                }
            }
        }

        return manageLoc;
    }

    // Request to set an action
    public static Location actionRequest(String actionId, Entity entity) {
        Location action = new Location("action");
        action.setAttribute("operation", actionId);
        // A null entity leaves out entityId, so only the operation is sent.
        if (entity != null) {
            action.setAttribute("entityId", entity.id);
        }
        return action;
    }

    /**
     * attributes and values are parallel arrays read by the same index, so values must be at least
     * as long as attributes.
     */
    private static Location buildRequest(String name, String[] attributes, String[] values) {
        Location node = new Location(name);
        for (int i = 0; i < attributes.length; i++) {
            // Empty values are left out
            if (values[i] == null || values[i].equals(""))
                continue;
            node.setAttribute(attributes[i], values[i]);
        }
        return node;
    }
}
