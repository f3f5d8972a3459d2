/*
 * Stands in for the content server: this file is part of the small working replacement of the
 * catalog server that the phone client talks to (plain Java SE, used by the tests and by hand).
 */
package contentserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import contentserver.CatalogData.Rec;
import contentserver.Replies.Refusal;

/**
 * The billing side of the stand-in: purchase offers and confirmations, the subscriptions bought,
 * and the tickets that let bought files be downloaded. It takes no payment: paid confirmations
 * are refused with -3/402 unless a test has switched the server to accept them.
 */
final class Shop {

    /** One purchase in progress. */
    private static final class Transaction {
        String id;
        String ticket;
        Rec item;
        Rec option;
        List<Rec> payments;
    }

    private final ContentServer server;
    private final CatalogData data;
    private int counter = 0;
    private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
    private final List<ContentServer.Entry> subscriptions = new ArrayList<ContentServer.Entry>();
    /** Download tickets of delivered paid items: ticket to item id. */
    private final Map<String, String> tickets = new HashMap<String, String>();

    Shop(ContentServer server, CatalogData data) {
        this.server = server;
        this.data = data;
        for (Rec h : data.all("held")) {
            long started = Long.parseLong(h.get("started", "0"));
            subscriptions.add(held(data.option(h.id).get("item"), h.id, "held",
                    System.currentTimeMillis() - started * 60000));
        }
    }

    private static ContentServer.Entry held(String entityId, String optionId, String transactionId, long since) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("entityId", entityId);
        s.put("purchaseOptionId", optionId);
        s.put("transactionId", transactionId);
        s.put("since", Long.toString(since));
        return new ContentServer.Entry("subscription", s);
    }

    /** True while the customer holds the subscription option (or its upgrade) and it has not run out. */
    private boolean holds(String optionId) {
        for (ContentServer.Entry s : subscriptions) {
            Rec held = data.option(s.get("purchaseOptionId"));
            long validity = Long.parseLong(held.get("validity", "-1"));
            long used = (System.currentTimeMillis() - Long.parseLong(s.get("since"))) / 60000;
            if ((held.id.equals(optionId) || optionId.equals(held.get("upgrades"))) && (validity < 0 || used < validity)) {
                return true;
            }
        }
        return false;
    }

    synchronized List<ContentServer.Entry> subscriptions() {
        return new ArrayList<ContentServer.Entry>(subscriptions);
    }

    // ---- subscriptions (R6) ----

    /**
     * List (no subscription element), status (the asked ones the customer holds) or unsubscribe
     * (answered "removed" whether or not it was held).
     */
    synchronized Xml manageSubscriptions(Element request, String namespace, Map<String, String> key) throws Refusal {
        Xml out = new Xml("subscriptions");
        List<Element> asked = Xml.kids(request, "subscription");
        if (asked.isEmpty()) {
            key.put("operation", "list");
            for (ContentServer.Entry s : subscriptions) {
                out.add(subscription(s, namespace, "active"));
            }
        }
        for (Element a : asked) {
            String op = a.getAttribute("operation");
            String entityId = a.getAttribute("entityId");
            String optionId = a.getAttribute("purchaseOptionId");
            Replies.append(key, "operation", op);
            Replies.append(key, "entityId", entityId);
            Replies.append(key, "purchaseOptionId", optionId);
            ContentServer.Entry found = null;
            for (ContentServer.Entry s : subscriptions) {
                if (s.get("entityId").equals(entityId) && s.get("purchaseOptionId").equals(optionId)) {
                    found = s;
                }
            }
            if (op.equals("status")) {
                if (found != null) {
                    out.add(subscription(found, namespace, "active"));
                }
            } else if (op.equals("unsubscribe")) {
                subscriptions.remove(found);
                out.add(new Xml("subscription").attr("entityId", entityId).attr("purchaseOptionId", optionId)
                        .attr("namespace", namespace).attr("status", "removed"));
            } else {
                throw new Refusal(-3, "400", "unknown operation " + op);
            }
        }
        return out;
    }

    /** One held subscription: minutes and downloads left, the option's description. */
    private Xml subscription(ContentServer.Entry s, String namespace, String status) {
        Rec option = data.option(s.get("purchaseOptionId"));
        Xml x = new Xml("subscription").attr("entityId", s.get("entityId"))
                .attr("purchaseOptionId", s.get("purchaseOptionId")).attr("namespace", namespace).attr("status", status);
        long validity = Long.parseLong(option.get("validity", "-1"));
        long used = (System.currentTimeMillis() - Long.parseLong(s.get("since"))) / 60000;
        x.attr("expirationDelta", validity < 0 ? "-1" : Long.toString(Math.max(0, validity - used)));
        // a subscription that has run out has no downloads left either
        String left = validity >= 0 && used >= validity && option.get("downloads") != null ? "0" : option.get("downloads");
        x.attr("downloadsLeft", left).attr("maxDownloads", option.get("downloads"));
        x.leaf("description", option.get("description", option.get("name")));
        return x;
    }

    // ---- purchase (R7) ----

    synchronized Xml purchase(Element request, String base, Map<String, String> key) throws Refusal {
        Element confirmation = Xml.first(request, "confirmation");
        if (confirmation == null) {
            Element details = Xml.first(request, "entityDetails");
            if (details == null) {
                throw new Refusal(-3, "400", "purchase without entityDetails");
            }
            String id = details.getAttribute("id");
            String optionId = Xml.attr(details, "purchaseOptionId");
            key.put("entityId", id);
            Replies.putIf(key, "purchaseOptionId", optionId);
            Transaction t = new Transaction();
            t.item = data.node(id);
            if (t.item == null || !t.item.is("item")) {
                throw new Refusal(-3, "404", "no item " + id);
            }
            // an item without options has one free option; without an option id the first is meant
            t.option = optionId == null && !t.item.options.isEmpty() ? t.item.options.get(0) : data.option(optionId);
            boolean known = t.item.options.isEmpty() ? optionId == null || optionId.equals(id + "-free")
                    : t.item.options.contains(t.option);
            if (!known) {
                throw new Refusal(-3, "404", "no purchase option " + id + "/" + optionId);
            }
            t.id = "tx-" + (++counter);
            t.ticket = "tk-" + counter;
            t.payments = payments(t.option);
            transactions.put(t.id, t);
            key.put("transactionId", t.id);
            return new Xml("purchase").attr("transactionId", t.id).add(information(t));
        }
        String txId = request.getAttribute("transactionId");
        Transaction t = transactions.get(txId);
        key.put("transactionId", txId);
        Element entities = Xml.first(confirmation, "entities");
        Element entity = entities == null ? null : Xml.first(entities, "entity");
        Element payment = Xml.first(confirmation, "payment");
        String method = payment == null ? null : payment.getAttribute("method");
        key.put("confirmation", "true");
        Replies.putIf(key, "payment", method);
        if (t == null || entity == null || !t.ticket.equals(entity.getAttribute("ticket"))
                || !t.item.id.equals(entity.getAttribute("id"))) {
            throw new Refusal(-3, "400", "unknown transaction or ticket");
        }
        key.put("entityId", t.item.id);
        boolean offered = false;
        for (Rec p : t.payments) {
            offered |= p.id.equals(method);
        }
        if (!offered) {
            throw new Refusal(-3, "400", "payment method not offered: " + method);
        }
        boolean free = t.option == null || CatalogData.isFree(t.option);
        String within = t.option == null ? null : t.option.get("within");
        if (within != null && !holds(within)) {
            // a part of a subscription goes only to its holder
            throw new Refusal(-3, "402", "subscription required");
        }
        if (!free && !server.isPaymentAccepted()) {
            // billing: the stand-in takes no payment
            throw new Refusal(-3, "402", "payment required");
        }
        String ticket = null;
        if (!free || within != null) {
            ticket = "dl-" + t.ticket;
            tickets.put(ticket, t.item.id);
            String upgrades = t.option.get("upgrades");
            if ("subscription".equals(t.option.get("purchase")) || upgrades != null) {
                for (ContentServer.Entry held : subscriptions()) {
                    String o = held.get("purchaseOptionId");
                    if (held.get("entityId").equals(t.item.id) && (o.equals(t.option.id) || o.equals(upgrades))) {
                        subscriptions.remove(held); // bought again it starts anew; an upgrade replaces it
                    }
                }
                subscriptions.add(held(t.item.id, t.option.id, t.id, System.currentTimeMillis()));
            }
        }
        transactions.remove(txId);
        key.put("delivered", t.item.id);
        return new Xml("purchase").attr("transactionId", t.id).add(processed(t, base, ticket));
    }

    /** The payment methods offered: "free" for a free option, else the data file's payments. */
    private List<Rec> payments(Rec option) {
        List<Rec> list = new ArrayList<Rec>();
        if (option == null || CatalogData.isFree(option)) {
            list.add(new Rec("payment", "free", new HashMap<String, String>(), 0));
            list.get(0).a.put("name", "Free");
        } else {
            list.addAll(data.all("payment"));
        }
        return list;
    }

    private Xml information(Transaction t) {
        Xml info = new Xml("information");
        info.child("entity").attr("id", t.item.id).attr("ticket", t.ticket).attr("purchaseOptionId", optionId(t));
        info.child("delivery").attr("method", "direct");
        info.leaf("priceText", t.option == null ? null : t.option.get("price"));
        if (t.option != null) {
            info.leaf("bodyText", t.option.get("offer"));
        }
        for (Rec p : t.payments) {
            info.child("payment").attr("method", p.id).leaf("name", p.get("name", p.id));
        }
        return info;
    }

    private static String optionId(Transaction t) {
        return t.option == null ? t.item.id + "-free" : t.option.id;
    }

    /** The delivery of a purchase: one item, the link the bought content is fetched from. */
    private Xml processed(Transaction t, String base, String ticket) {
        Xml p = new Xml("processed");
        p.child("item").attr("uri", downloadUri(t.item, base, ticket)).attr("purchaseOptionId", optionId(t))
                .attr("expirationDelta", t.option == null ? null : t.option.get("validity"))
                .text(t.item.get("title", t.item.id));
        return p;
    }

    // ---- downloads ----

    /**
     * A file of an item that is sold only may be fetched with a ticket issued at its delivery;
     * every other file freely.
     */
    synchronized boolean mayDownload(String name, String query) {
        for (Rec item : data.all("item")) {
            if ((name.equals(item.get("file")) || name.equals(item.get("jar"))) && !item.options.isEmpty()) {
                boolean sold = true;
                for (Rec o : item.options) {
                    sold &= !CatalogData.isFree(o) || o.get("within") != null;
                }
                String ticket = query != null && query.startsWith("ticket=") ? query.substring(7) : null;
                if (sold && !item.id.equals(tickets.get(ticket))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A JAD as served: MIDlet-Jar-URL made absolute (keeping the ticket of the request) and
     * MIDlet-Jar-Size set to the JAR's real size.
     */
    static byte[] completeJad(byte[] jad, String base, File jadFile, String query) throws java.io.IOException {
        StringBuilder out = new StringBuilder();
        String jar = null;
        for (String line : new String(jad, "UTF-8").split("\r?\n")) {
            if (line.startsWith("MIDlet-Jar-URL:")) {
                jar = line.substring(15).trim();
            } else if (!line.startsWith("MIDlet-Jar-Size:") && line.trim().length() > 0) {
                out.append(line).append("\n");
            }
        }
        if (jar != null) {
            File jarFile = new File(jadFile.getParentFile(), jar);
            out.append("MIDlet-Jar-URL: ").append(jar.contains("://") ? jar : base + ContentServer.DOWNLOAD_PATH + jar)
                    .append(query == null ? "" : "?" + query).append("\n");
            out.append("MIDlet-Jar-Size: ").append(jarFile.length()).append("\n");
        }
        return out.toString().getBytes("UTF-8");
    }

    /** Where an item's content is fetched: its file under /dl/ (with a ticket when paid), or its url. */
    static String downloadUri(Rec item, String base, String ticket) {
        String url = item.get("url");
        if (url != null && item.get("file") == null) {
            return url.startsWith("/") ? base + url : url;
        }
        return base + ContentServer.DOWNLOAD_PATH + item.get("file") + (ticket == null ? "" : "?ticket=" + ticket);
    }
}
