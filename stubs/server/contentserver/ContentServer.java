/*
 * Stands in for the content server: this file is part of the small working replacement of the
 * catalog server that the phone client talks to (plain Java SE, used by the tests and by hand).
 */
package contentserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The content server stand-in: an HTTP server on 127.0.0.1 that answers the client's
 * configuration request (POST /catalog), its preminetRequests (POST /content), the catalog list
 * (GET /catalog), downloads (GET /dl/NAME) and share pages (GET /share/ID) from the catalog in a
 * data file, and records everything it receives.
 *
 * Start: java -cp target/classes contentserver.ContentServer PORT stubs/server/catalog.txt
 * (PORT 0 picks a free port; the URL is printed). Tests use the constructor, start(), stop(),
 * getUrl() and the get... lists.
 */
public class ContentServer {

    /** Path of the configuration server (setting 0, "Catalog-Server"). */
    public static final String CATALOG_PATH = "/catalog";
    /** Path of the content sources and sub-catalogs. */
    public static final String CONTENT_PATH = "/content";
    /** Path prefix of downloads. */
    public static final String DOWNLOAD_PATH = "/dl/";
    /** Path prefix of the pages the share links point at. */
    public static final String SHARE_PATH = "/share/";

    /** One recorded thing: a name and its key values in order. */
    public static final class Entry {
        public final String name;
        public final Map<String, String> attrs;

        Entry(String name, Map<String, String> attrs) {
            this.name = name;
            this.attrs = Collections.unmodifiableMap(new LinkedHashMap<String, String>(attrs));
        }

        public String get(String key) {
            return attrs.get(key);
        }

        public String toString() {
            return name + " " + attrs;
        }
    }

    private final int requestedPort;
    private final CatalogData data;
    private final Replies replies;
    private HttpServer server;
    private ExecutorService executor;

    private final List<Entry> requests = Collections.synchronizedList(new ArrayList<Entry>());
    private final List<Entry> actions = Collections.synchronizedList(new ArrayList<Entry>());
    private final List<Entry> installations = Collections.synchronizedList(new ArrayList<Entry>());
    private final List<Entry> queryResponses = Collections.synchronizedList(new ArrayList<Entry>());

    /** Reads the data file; port 0 picks a free port at start(). */
    public ContentServer(int port, File dataFile) throws IOException {
        this.requestedPort = port;
        this.data = new CatalogData(dataFile);
        this.replies = new Replies(this, data);
    }

    public ContentServer(int port, String dataFile) throws IOException {
        this(port, new File(dataFile));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The base URL, e.g. http://127.0.0.1:8080 (the port is known once started). */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The configuration server URL to give the client as setting 0. */
    public String getCatalogUrl() {
        return getUrl() + CATALOG_PATH;
    }

    /**
     * The billing's answer to a paid confirmation: always unpaid, so paid purchases are refused
     * with error -3/402. Only a test may override it (in a subclass among the tests) to take the
     * payment.
     */
    protected boolean isPaymentAccepted() {
        return false;
    }

    /** Every request received, in order: element name (or GET) and key attributes. */
    public List<Entry> getRequests() {
        return copy(requests);
    }

    /** bookmark/comment/report actions: operation, entityId and the value texts by id. */
    public List<Entry> getActions() {
        return copy(actions);
    }

    /** The subscriptions the server keeps now (entityId, purchaseOptionId, ...). */
    public List<Entry> getSubscriptions() {
        return replies.shop.subscriptions();
    }

    /** Installation reports: entityId, statusCode, elapsedTime, contentUri. */
    public List<Entry> getInstallations() {
        return copy(installations);
    }

    /** Query responses: id, responseUri, cancel, and the field values by name. */
    public List<Entry> getQueryResponses() {
        return copy(queryResponses);
    }

    private static List<Entry> copy(List<Entry> list) {
        synchronized (list) {
            return new ArrayList<Entry>(list);
        }
    }

    void record(List<Entry> list, String name, Map<String, String> attrs) {
        list.add(new Entry(name, attrs));
    }

    void recordAction(Map<String, String> attrs) {
        record(actions, "action", attrs);
    }

    void recordInstallation(Map<String, String> attrs) {
        record(installations, "installation", attrs);
    }

    void recordQueryResponse(Map<String, String> attrs) {
        record(queryResponses, "queryResponse", attrs);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                Map<String, String> key = new LinkedHashMap<String, String>();
                key.put("path", path);
                String reply;
                try {
                    reply = replies.answer(Xml.parse(body), path, base, key);
                } catch (Exception e) {
                    reply = null;
                    key.put("error", String.valueOf(e.getMessage()));
                }
                String name = key.remove("element");
                record(requests, name == null ? "POST" : name, key);
                log("POST " + path + " " + (name == null ? "" : name + " ") + key);
                if (reply == null) {
                    send(ex, 400, "text/plain; charset=utf-8", "bad request\n".getBytes("UTF-8"));
                } else {
                    send(ex, 200, "text/xml; charset=utf-8", reply.getBytes("UTF-8"));
                }
            } else if ("GET".equals(ex.getRequestMethod())) {
                Map<String, String> key = new LinkedHashMap<String, String>();
                key.put("path", path);
                String query = ex.getRequestURI().getQuery();
                if (query != null) {
                    key.put("query", query);
                }
                int status = download(ex, path, query, base);
                key.put("status", Integer.toString(status));
                record(requests, "GET", key);
                log("GET " + path + (query == null ? "" : "?" + query) + " " + status);
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Serves the catalog list (GET of the configuration address), a share page, a media file, or
     * an error status; returns the status.
     */
    private int download(HttpExchange ex, String path, String query, String base) throws IOException {
        if (path.equals(CATALOG_PATH)) {
            send(ex, 200, "text/xml; charset=utf-8", replies.catalogList(base).getBytes("UTF-8"));
            return 200;
        }
        if (path.startsWith(SHARE_PATH) && replies.sharePage(path.substring(SHARE_PATH.length())) != null) {
            String page = replies.sharePage(path.substring(SHARE_PATH.length()));
            send(ex, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
            return 200;
        }
        String name = path.startsWith(DOWNLOAD_PATH) ? path.substring(DOWNLOAD_PATH.length()) : null;
        File file = data.media(name);
        if (file == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return 404;
        }
        if (!replies.shop.mayDownload(name, query)) {
            send(ex, 402, "text/plain; charset=utf-8", "payment required\n".getBytes("UTF-8"));
            return 402;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (name.endsWith(".jad")) {
            bytes = Shop.completeJad(bytes, base, file, query);
        }
        send(ex, 200, CatalogData.mime(name), bytes);
        return 200;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void log(String line) {
        System.out.println("[content-server] " + line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java contentserver.ContentServer PORT DATA-FILE   (PORT 0 = any free port)");
            System.exit(2);
        }
        final ContentServer s = new ContentServer(Integer.parseInt(args[0]), args[1]);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.stop();
            }
        });
        System.out.println("content server stand-in at " + s.getUrl() + "  (catalog: " + s.getCatalogUrl() + ")");
    }
}
