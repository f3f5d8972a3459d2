/*
 * Stands in for the content server: this file is part of the small working replacement of the
 * catalog server that the phone client talks to (plain Java SE, used by the tests and by hand).
 */
package contentserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import contentserver.CatalogData.Rec;

/**
 * Computes the answer to each request from the request and the catalog, and keeps the state a
 * server keeps: sessions, answered queries and the cookies learnt from them; the billing side
 * (purchases, subscriptions, download tickets) is the Shop's.
 */
final class Replies {

    /** A refusal answered as an error element: code and detail id. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String id;

        Refusal(int code, String id, String why) {
            super(why);
            this.code = code;
            this.id = id;
        }
    }

    private final ContentServer server;
    private final CatalogData data;
    private final String namespace;
    private int counter = 0;
    private final Set<String> sessions = new HashSet<String>();
    final Shop shop;
    private final Set<String> answeredQueries = new HashSet<String>();
    private final Map<String, String> learnedCookies = new LinkedHashMap<String, String>();
    /** Cached copies (id@timeStamp) the client was told have expired. */
    private final Set<String> toldExpired = new HashSet<String>();

    Replies(ContentServer server, CatalogData data) {
        this.server = server;
        this.data = data;
        Rec source = data.first("source");
        this.namespace = source == null ? "content" : source.get("namespace", "content");
        this.shop = new Shop(server, data);
    }

    /**
     * The reply text for a request body; fills key with what gets recorded ("element" names the
     * request). Throws for a body that is no request at all (answered with HTTP 400).
     */
    synchronized String answer(Element root, String path, String base, Map<String, String> key) throws Exception {
        String rootName = Xml.local(root);
        if (rootName.equals("configurationRequest")) {
            key.put("element", rootName);
            return configuration(root, path, base, key).toString();
        }
        List<Element> parts = Xml.kids(root, null);
        if (!rootName.equals("preminetRequest") || parts.isEmpty()) {
            throw new IllegalArgumentException("not a request: " + rootName);
        }
        Element request = parts.get(parts.size() - 1);
        String name = Xml.local(request);
        key.put("element", name);
        putIf(key, "namespace", Xml.attr(root, "namespace"));
        putIf(key, "session", Xml.attr(root, "session"));
        Element cookies = Xml.first(root, "cookies");
        for (Element c : cookies == null ? new ArrayList<Element>() : Xml.kids(cookies, "cookie")) {
            StringBuilder v = new StringBuilder();
            for (Element value : Xml.kids(c, "value")) {
                v.append(v.length() > 0 ? "," : "").append(value.getTextContent());
            }
            key.put("cookie." + c.getAttribute("key"), v.toString());
        }
        String session = Xml.attr(root, "session");
        boolean fresh = session == null || !sessions.contains(session);
        if (fresh) {
            session = newSession();
        }
        Xml reply = new Xml("preminetResponse").attr("version", "2.0").attr("session", session)
                .attr("xmlns", "http://nokia.com/preminet/protocol/v/2/0")
                .attr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        if (fresh && !data.all("capability").isEmpty()) {
            // what this server can do, told once per session
            Xml details = reply.child("serverDetails").attr("version", "1");
            for (Rec c : data.all("capability")) {
                details.leaf("capability", c.id);
            }
        }
        try {
            if (name.equals("browse") || name.equals("search")) {
                reply.add(name.equals("browse") ? expired(request, key) : null);
                reply.add(entities(request, base, key, name.equals("search")));
            } else if (name.equals("action")) {
                action(request, key);
            } else if (name.equals("manageSubscriptions")) {
                reply.add(shop.manageSubscriptions(request, namespace, key));
            } else if (name.equals("purchase")) {
                reply.add(shop.purchase(request, base, key));
            } else if (name.equals("installationReport")) {
                installationReport(request, key);
            } else {
                throw new Refusal(-3, "400", "unknown request " + name);
            }
        } catch (Refusal r) {
            key.put("refused", r.code + "/" + r.id + " " + r.getMessage());
            reply.add(new Xml("error").attr("code", r.code).attr("id", r.id));
        }
        return reply.toString();
    }

    private String newSession() {
        String s = "S" + (++counter);
        sessions.add(s);
        return s;
    }

    /** Puts a value, or adds it to the one already there after a comma. */
    static void append(Map<String, String> key, String k, String v) {
        key.put(k, key.containsKey(k) ? key.get(k) + "," + v : v);
    }

    static void putIf(Map<String, String> key, String k, String v) {
        if (v != null) {
            key.put(k, v);
        }
    }

    // ---- configuration (R1, R9) ----

    private Xml configuration(Element root, String path, String base, Map<String, String> key) {
        key.putAll(Xml.attrs(root));
        Element info = Xml.first(root, "clientInfo");
        String clientVersion = info == null ? null : Xml.attr(info, "version");
        putIf(key, "clientVersion", clientVersion);
        Element details = Xml.first(root, "details");
        for (Element d : details == null ? new ArrayList<Element>() : Xml.kids(details, "detail")) {
            if ("catalogRequest".equals(d.getAttribute("id"))) {
                key.put("account", d.getAttribute("value"));
            }
        }
        for (Element q : Xml.kids(root, "queryResponse")) {
            queryResponse(q, key);
        }
        Rec config = data.first("config");
        Xml reply = new Xml("configurationResponse").attr("version", "2.0")
                .attr("expirationDelta", config == null ? "1440" : config.get("expirationDelta", "1440"))
                .attr("session", newSession());
        if (!path.equals(ContentServer.CATALOG_PATH)) {
            // asked at an old address: tell the client where the configuration server is now
            key.put("moved", base + ContentServer.CATALOG_PATH);
            return reply.add(update("masterServerUri", null, null, base + ContentServer.CATALOG_PATH, "true"));
        }
        reply.add(clientConfiguration(base));
        for (Rec u : data.all("update")) {
            if (u.id.equals("client") && !isNewer(u.get("version", ""), clientVersion)) {
                continue; // the client runs this version or a newer one
            }
            String file = u.get("file");
            reply.add(update(u.id, u.get("id"), u.get("version"),
                    file == null ? null : base + ContentServer.DOWNLOAD_PATH + file, u.get("force", "false")));
        }
        // a pending query last: an undelivered message ends the client's parsing
        for (Rec m : data.all("message")) {
            if (!answeredQueries.contains(m.id) && !isDisclaimer(m)) {
                reply.add(message(m, "message", base));
                break;
            }
        }
        return reply;
    }

    /** True when version a is newer than b, comparing dotted numbers; true when b is unknown. */
    static boolean isNewer(String a, String b) {
        if (b == null) {
            return true;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static int part(String[] v, int i) {
        try {
            return i < v.length ? Integer.parseInt(v[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void queryResponse(Element q, Map<String, String> key) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        String id = Xml.value(q, "id");
        r.put("id", id);
        putIf(r, "responseUri", Xml.value(q, "responseUri"));
        boolean cancel = "true".equals(Xml.value(q, "cancel"));
        r.put("cancel", Boolean.toString(cancel));
        for (Element f : Xml.kids(q, null)) {
            String n = Xml.local(f);
            if (!n.equals("id") && !n.equals("responseUri") && !n.equals("cancel")) {
                String fieldName = f.hasAttribute("id") ? f.getAttribute("id") : f.hasAttribute("key") ? f.getAttribute("key") : n;
                String v = f.hasAttribute("value") ? f.getAttribute("value") : f.getTextContent();
                r.put(fieldName, v);
            }
        }
        server.recordQueryResponse(r);
        key.put("queryResponse", id);
        if (id != null) {
            answeredQueries.add(id);
            Rec m = messageRec(id);
            if (m != null && !cancel && m.get("cookie") != null && r.get(m.get("field", "")) != null) {
                learnedCookies.put(m.get("cookie"), r.get(m.get("field")));
            }
        }
    }

    private Rec messageRec(String id) {
        for (Rec m : data.all("message")) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    private boolean isDisclaimer(Rec m) {
        for (Rec f : data.all("folder")) {
            if (m.id.equals(f.get("message"))) {
                return true;
            }
        }
        return false;
    }

    private Xml clientConfiguration(String base) {
        Xml cc = new Xml("clientConfiguration");
        for (Rec c : data.all("cookie")) {
            cc.add(cookie(c.id, c.get("value", ""), c.get("expirationDelta"), c.get("type"), c.get("scope")));
        }
        for (Map.Entry<String, String> c : learnedCookies.entrySet()) {
            cc.add(cookie(c.getKey(), c.getValue(), null, null, null));
        }
        for (Rec c : data.all("capability")) {
            cc.leaf("capability", c.id);
        }
        String contentUri = base + ContentServer.CONTENT_PATH;
        Xml list = cc.child("details").child("detail").attr("id", "contentSources");
        for (Rec s : data.all("source")) {
            Xml d = list.child("detail").attr("id", s.id).attr("value", s.get("namespace", namespace));
            content(d, "id", s.get("root", data.root().id));
            content(d, "provider", s.get("provider"));
            content(d, "transparent", s.get("transparent"));
            d.child("detail").attr("id", "uri").attr("value", contentUri);
        }
        for (Rec b : data.all("bundle")) {
            Xml d = list.child("detail").attr("id", b.id).attr("value", b.get("namespace", namespace))
                    .attr("groupId", "catalogBundle");
            content(d, "id", b.id);
            content(d, "name", b.get("name"));
            content(d, "description", b.get("description"));
            content(d, "validUntil", b.get("validUntil"));
            content(d, "disclaimer", b.get("disclaimer"));
            if (b.get("icon") != null) {
                Xml icon = d.child("detail").attr("id", "icon");
                content(icon, "id", "icon-" + b.id);
                content(icon, "uri", base + ContentServer.DOWNLOAD_PATH + b.get("icon"));
            }
            for (Rec sc : data.all("subcatalog")) {
                if (b.id.equals(sc.get("bundle"))) {
                    Xml s = d.child("detail").attr("id", sc.id).attr("value", sc.get("namespace", namespace))
                            .attr("groupId", "subCatalogs");
                    content(s, "id", sc.id);
                    content(s, "transparent", sc.get("transparent"));
                    s.child("detail").attr("id", "uri").attr("value", contentUri);
                }
            }
        }
        return cc;
    }

    private static void content(Xml detail, String k, String v) {
        if (v != null) {
            detail.child("content").attr("key", k).attr("value", v);
        }
    }

    private static Xml cookie(String k, String value, String delta, String type, String scope) {
        Xml c = new Xml("cookie").attr("key", k).attr("type", type).attr("scope", scope).attr("expirationDelta", delta);
        return c.add(new Xml("value").text(value));
    }

    private static Xml update(String target, String id, String version, String uri, String force) {
        Xml a = new Xml("actionRequest").attr("type", "update").attr("target", target).attr("force", force);
        return a.add(new Xml("updateDetails").attr("id", id).attr("version", version).attr("uri", uri));
    }

    /**
     * A server message (query) as the client's QueryHandler reads it, under the given root name:
     * attributes id, semantics, optional, responseUri, titleKey (the title text), trigger (kept by
     * the client until a reply names it in a query element); a bodyText child;
     * a field child (id, type, label, optional) whose answer comes back as field id= value=.
     */
    private Xml message(Rec m, String rootName, String base) {
        Xml x = new Xml(rootName).attr("id", m.id).attr("semantics", m.get("semantics"))
                .attr("optional", m.get("optional")).attr("responseUri", base + ContentServer.CATALOG_PATH)
                .attr("titleKey", m.get("title")).attr("trigger", m.get("trigger"));
        x.leaf("bodyText", m.get("text"));
        if (m.get("field") != null) {
            x.child("field").attr("id", m.get("field")).attr("type", m.get("fieldType", "text"))
                    .attr("label", m.get("label")).attr("optional", m.get("optional"));
        }
        return x;
    }

    /** The catalog list a GET of the configuration address gives: this server's one catalog. */
    String catalogList(String base) {
        Xml list = new Xml("catalogs");
        list.child("catalog").attr("name", data.root().get("title", data.root().id))
                .attr("uri", base + ContentServer.CATALOG_PATH);
        return list.toString();
    }

    /** The page a share link of a node points at, or null for an unknown id. */
    String sharePage(String id) {
        Rec n = data.node(id);
        if (n == null) {
            return null;
        }
        return "<html><head><title>" + Xml.escape(n.get("title", id)) + "</title></head><body><h1>"
                + Xml.escape(n.get("title", id)) + "</h1><p>" + Xml.escape(n.get("description", "")) + "</p></body></html>\n";
    }

    // ---- browse and search (R2, R3, R4) ----

    /**
     * The entities the client asks for with a timeStamp other than the server's: its cached copy
     * has expired and is to be loaded again (told once for each copy).
     */
    private Xml expired(Element request, Map<String, String> key) {
        Xml x = null;
        for (Element e : Xml.kids(request, "entity")) {
            Rec n = data.node(e.getAttribute("id"));
            String ts = e.getAttribute("timeStamp");
            if (n != null && ts.length() > 0 && !ts.equals(timeStamp(n)) && toldExpired.add(n.id + "@" + ts)) {
                x = x == null ? new Xml("expiredCachedData") : x;
                x.child("expiredEntity").attr("entityId", n.id).attr("recursive", "true").attr("forceUpdate", "true");
                append(key, "expired", n.id);
            }
        }
        return x;
    }

    private Xml entities(Element request, String base, Map<String, String> key, boolean search) throws Refusal {
        Element f = Xml.first(request, "responseFilter");
        int[] filter = {number(f, "pageStart", 0), number(f, "pageSize", 10), number(f, "structureDepth", 1), 0};
        filter[3] = number(f, "metadataDepth", filter[2]);
        key.put("pageStart", Integer.toString(filter[0]));
        key.put("pageSize", Integer.toString(filter[1]));
        key.put("depth", Integer.toString(filter[2]));
        List<String> words = new ArrayList<String>();
        if (search) {
            Element ef = Xml.first(request, "entityFilter");
            Element kw = ef == null ? null : Xml.first(ef, "keywords");
            for (Element w : kw == null ? new ArrayList<Element>() : Xml.kids(kw, "keyword")) {
                String word = w.getTextContent().trim().toLowerCase(Locale.ROOT);
                if (word.length() > 0) {
                    words.add(word);
                }
            }
            key.put("keywords", String.join(" ", words));
            filter[2] = Math.max(filter[2], 1);
            filter[3] = Math.max(filter[3], 1);
        }
        Xml out = new Xml("entities");
        Xml query = null;
        List<Xml> meta = new ArrayList<Xml>();
        StringBuilder ids = new StringBuilder();
        Set<String> answered = new HashSet<String>();
        for (Element e : Xml.kids(request, "entity")) {
            String id = e.getAttribute("id");
            ids.append(ids.length() > 0 ? "," : "").append(id);
            if (!answered.add(id)) {
                continue; // asked twice in one request: answered once
            }
            Rec n = data.node(id);
            if (n == null) {
                throw new Refusal(-3, "404", "no entity " + id);
            }
            String q = n.get("query");
            if (!search && q != null && filter[2] > 0 && !answeredQueries.contains(q)) {
                // a folder opened that carries a query: the client shows the query it was given
                // with the configuration (kept there by its trigger)
                query = new Xml("query").attr("id", q);
                key.put("query", q);
            }
            List<Rec> kids = search ? data.search(n, words, new ArrayList<Rec>()) : null;
            out.add(tree(n, id, 0, -1, filter, kids, meta, base));
        }
        key.put("entity", ids.toString());
        if (ids.length() == 0) {
            throw new Refusal(-3, "400", "no entity in " + Xml.local(request));
        }
        for (Xml m : meta) {
            out.add(m);
        }
        return query == null ? out : query.add(out);
    }

    private static int number(Element e, String k, int def) {
        try {
            return Integer.parseInt(e.getAttribute(k));
        } catch (Exception x) {
            return def;
        }
    }

    /**
     * The entity structure of n down to the filter's depth (the first level paged from pageStart,
     * every level at most pageSize long); the metadata of every entity down to metadataDepth goes
     * to meta, parents before children.
     */
    private Xml tree(Rec n, String id, int level, int position, int[] filter, List<Rec> kids, List<Xml> meta, String base) {
        Xml e = new Xml("entity").attr("id", id).attr("xsi:type", kind(n)).attr("namespace", namespace)
                .attr("timeStamp", timeStamp(n)).attr("position", position < 0 ? null : Integer.toString(position));
        if (level <= filter[3]) {
            meta.add(dataEntity(n, id, base));
        }
        if (level < filter[2]) {
            List<Rec> list = kids != null ? kids : n.children;
            int from = level == 0 ? filter[0] : 0;
            for (int i = from; i < list.size() && i < from + filter[1]; i++) {
                e.add(tree(list.get(i), list.get(i).id, level + 1, i, filter, null, meta, base));
            }
        }
        return e;
    }

    private static String kind(Rec n) {
        return n.is("folder") ? "Folder" : n.is("item") ? "Item" : "Action";
    }

    private String timeStamp(Rec n) {
        return n.get("timeStamp", data.first("config") == null ? "1" : data.first("config").get("version", "1"));
    }

    private Xml dataEntity(Rec n, String id, String base) {
        String ts = timeStamp(n);
        Xml d = new Xml(n.is("action") ? "actionEntity" : "dataEntity").attr("xsi:type", kind(n)).attr("id", id)
                .attr("namespace", namespace).attr("timestamp", ts).attr("timeStamp", ts);
        d.leaf("name", n.get("title", n.id));
        d.leaf("description", n.get("description"));
        if ("link".equals(n.get("kind"))) {
            d.child("moreInfo").attr("uri", Shop.downloadUri(n, base, null));
        }
        if (n.get("icon") != null) {
            d.child("icon").attr("id", "icon-" + n.id).attr("uri", base + ContentServer.DOWNLOAD_PATH + n.get("icon"));
        }
        if (n.get("screenshot") != null) {
            d.child("screenshot").attr("uri", base + ContentServer.DOWNLOAD_PATH + n.get("screenshot"));
        }
        if (n.get("preview") != null) {
            d.child("preview").attr("uri", base + ContentServer.DOWNLOAD_PATH + n.get("preview"))
                    .attr("mime", CatalogData.mime(n.get("preview")));
        }
        String file = n.get("file");
        File media = data.media(file);
        if (n.is("item") && (file != null || n.get("url") != null)) {
            Xml dc = d.child("downloadableContent").attr("id", n.id).attr("version", n.get("version", "1.0"))
                    .attr("mime", n.get("mime", file == null ? "text/html" : CatalogData.mime(file).split(";")[0]))
                    .attr("size", media == null ? null : Long.toString(media.length()));
            dc.leaf("contentPurpose", n.get("kind"));
        }
        if (n.is("item")) {
            if (n.options.isEmpty()) {
                d.add(purchaseOption(null, n, base));
            }
            for (Rec o : n.options) {
                d.add(purchaseOption(o, n, base));
            }
        }
        if (n.get("subscription") != null) {
            Xml s = d.child("subscribableContent").attr("version", "1").attr("type", n.get("subscription"));
            s.child("childAccesibility").attr("viewable", "true").attr("separatelyPurchasable", "true");
            s.child("validUntil").attr("delta", n.get("validUntil", "-1"));
        }
        Rec m = messageRec(n.get("message", ""));
        if (m != null) {
            d.add(message(m, "disclaimer", base));
        }
        // at most one of clientAction, review, actionsAllowed, last in the entity
        if (n.is("action") && "upLevel".equals(n.get("type"))) {
            d.child("upLevel");
        } else if (n.is("action") && n.get("entities") != null) {
            // a search the server set up: its targets and keywords
            Xml search = d.child("search");
            for (String target : n.get("entities").split(",")) {
                search.child("entity").attr("id", target);
            }
            Xml keywords = search.child("entityFilter").child("keywords");
            for (String word : n.get("keywords", "").split(" ")) {
                keywords.leaf("keyword", word);
            }
        } else if (n.is("action")) {
            Xml ca = d.child("clientAction").attr("type", n.get("type"));
            if ("search".equals(n.get("type"))) {
                ca.child("actionName").attr("key", "search");
            }
            if (n.get("application") != null) {
                ca.child("applicationDetails").attr("application", n.get("application"));
            }
            for (Map.Entry<String, String> p : n.a.entrySet()) {
                if (p.getKey().startsWith("param.")) {
                    String v = p.getValue();
                    ca.child("parameter").attr("key", p.getKey().substring(6)).text(v.startsWith("/") ? base + v : v);
                }
            }
        } else if (n.get("rating") != null) {
            d.child("review").attr("rating", n.get("rating")).attr("count", n.get("reviews")).text(n.get("review"));
        } else {
            Xml allowed = d.child("actionsAllowed");
            allowed.child("action").attr("name", "bookmark");
            allowed.child("action").attr("name", "comment");
            allowed.child("action").attr("name", "report");
            allowed.child("action").attr("name", "share").attr("uri", base + ContentServer.SHARE_PATH + n.id);
        }
        return d;
    }

    private Xml purchaseOption(Rec o, Rec item, String base) {
        boolean free = o == null || CatalogData.isFree(o);
        Xml p = new Xml("purchaseOption").attr("id", o == null ? item.id + "-free" : o.id)
                .attr("name", o == null ? "Download" : o.get("name", o.id))
                .attr("content", o == null ? "content" : o.get("purchase", "content"))
                .attr("free", Boolean.toString(free)).attr("requirePurchaseProcess", Boolean.toString(!free));
        if (o != null) {
            p.leaf("description", o.get("description"));
            p.leaf("priceText", o.get("price"));
        }
        String within = o == null ? null : o.get("within");
        if (within != null) {
            p.child("parentSubscription").attr("entityId", data.option(within).get("item")).attr("purchaseOptionId", within);
        } else if (free) {
            p.child("downloadDetails").attr("uri", Shop.downloadUri(item, base, null))
                    .attr("launchable", Boolean.toString("application".equals(item.get("kind"))));
        }
        if (o != null && o.get("upgrades") != null) {
            // an upgrade names the subscription option it replaces
            p.child("downloadDetails").attr("uri", o.get("upgrades"));
        }
        if (o != null && "subscription".equals(o.get("purchase"))) {
            Xml sd = p.child("subscriptionDetails");
            sd.child("validity").attr("delta", o.get("validity", "-1"));
            sd.leaf("numberOfDownloads", o.get("downloads"));
        }
        return p;
    }

    // ---- user actions (R5) and installation reports (R8) ----

    private void action(Element request, Map<String, String> key) throws Refusal {
        Map<String, String> a = new LinkedHashMap<String, String>();
        String op = request.getAttribute("operation");
        a.put("operation", op);
        a.put("entityId", request.getAttribute("entityId"));
        for (Element v : Xml.kids(request, "value")) {
            a.put(v.getAttribute("id"), v.getTextContent());
        }
        key.putAll(a);
        if (!op.equals("bookmark") && !op.equals("comment") && !op.equals("report")) {
            throw new Refusal(-3, "400", "unknown operation " + op);
        }
        if (data.node(request.getAttribute("entityId")) == null) {
            throw new Refusal(-3, "404", "no entity " + request.getAttribute("entityId"));
        }
        server.recordAction(a);
    }

    private void installationReport(Element request, Map<String, String> key) throws Refusal {
        List<Element> list = Xml.kids(request, "installation");
        if (list.isEmpty()) {
            throw new Refusal(-3, "400", "no installation");
        }
        for (Element i : list) {
            Map<String, String> r = new LinkedHashMap<String, String>();
            Element entity = Xml.first(i, "entity");
            r.put("entityId", entity == null ? null : entity.getAttribute("id"));
            r.put("statusCode", i.getAttribute("statusCode"));
            r.put("elapsedTime", i.getAttribute("elapsedTime"));
            Element uri = Xml.first(i, "contentUri");
            r.put("contentUri", uri == null ? null : uri.getTextContent());
            server.recordInstallation(r);
            key.putAll(r);
        }
    }
}
