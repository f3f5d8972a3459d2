/*
 * Parses real replies from a ContentServer run in the same JVM. setUp posts the configuration
 * request once and parses its reply, so the settings, global cookies and realm it leaves are what
 * the first test checks. bundleBecomesAChannelOfTheRoot then feeds that result into the chain.
 * Each browse test builds the request ListingHandler would send, posts it, and parses the reply,
 * whole, altered or cut, with the handler that request creates. Failures surface as
 * ActionException2 codes: -2 for a cut reply and -3 for the server's error reply.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import contentserver.ContentServer;

/**
 * The reply handlers on the stand-in's real replies, through XmlParserDriver: ResponseHandler2 and
 * CatalogDataParser on the configuration reply, EntityQueryHandler on browse replies.
 */
class ReplyHandlersTest {

    static ContentServer server;
    static String content;
    static TaskChain chain;
    static CatalogRequest config;
    /**
     * The raw configuration reply is kept so a test can cut it and parse it again.
     */
    static String configReply;
    /**
     * Taken after the post and before the parse; expected expiries are this time plus their
     * lifetime, checked within five seconds.
     */
    static long parsedAt;

    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
        Settings.load(MidpTestSupport.midlet);
        // no skin or client update questions (they wait for the user)
        Settings.setValue((short) 61, "false");
        Settings.setValue((short) 29, Long.toString(System.currentTimeMillis()));
        ScreenManager.init(Display.getDisplay(MidpTestSupport.midlet));
        RequestDispatcher.getInstance().shutdown();
        App.init();
        server = new ContentServer(0, "stubs/server/catalog.txt");
        server.start();
        content = server.getUrl() + ContentServer.CONTENT_PATH;
        // The chain is passed twice to CatalogRequest and then given the request, so
        // chain.onResult(config, ...) in a later test can act on it.
        chain = new TaskChain(new TaskNodeTest.Parent());
        config = new CatalogRequest(server.getCatalogUrl(), chain, chain, null);
        chain.setCatalogRequest(config);
        // Sends the request's own XML body, so the reply is what the app would receive for it.
        configReply = post(server.getCatalogUrl(), config.xmlBody);
        parsedAt = System.currentTimeMillis();
        parse(configReply, config.createHandler());
    }

    /**
     * Sends body's text as UTF-8 and reads the reply byte by byte as UTF-8; the status is not
     * checked, so an HTTP error status surfaces as an IOException from getInputStream.
     */
    static String post(String url, Location body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    static void parse(String reply, XmlHandler handler) throws ActionException2 {
        // The driver reads the whole reply into the handler, and any failure comes out as
        // ActionException2.
        XmlParserUtil.createDriver(new StringReader(reply), handler, null).parse();
    }

    static void assertAbout(long expected, long actual) {
        // Allows 5000 ms either way, since the expected and actual times come from separate clock
        // reads.
        assertEquals(expected, actual, 5000);
    }

    /** A browse of one entity as ListingHandler sends it; the reply goes to reply. */
    static XmlHandler browse(String id, StringBuffer reply) throws Exception {
        Entity entity = new Entity(1, id, content, (short) 0, "", "content");
        Location body = new Location("browse");
        body.addChild(RequestBuilder.entityRequest(entity));
        body.addChild(RequestBuilder.responseFilter(0, 10, 1));
        FormRequest request = new FormRequest(body, content, "content",
            new ListingHandler(Channel.of(entity), new TaskNodeTest.Parent(), null));
        reply.append(post(content, RequestBuilder.preminetRequest(body, Namespace.getServer("content", content), false)));
        // The handler is created after the post but only gets the reply when the caller parses it,
        // so tests can alter or cut the text first.
        return request.createHandler();
    }

    @Test
    void configurationGivesExpiryCookiesCapabilitiesAndRealm() {
        // 1440 minutes after the parse, i.e. 1440 × 60000 = 86,400,000 ms.
        assertAbout(parsedAt + 1440 * 60000L, Settings.getLong((short) 56));
        Cookie cookie = (Cookie) Settings.getGlobalCookies().firstElement();
        assertEquals("client=[standin]", cookie.toString());
        assertAbout(parsedAt + 1440 * 60000L, cookie.expiry.getTime());
        assertTrue(Settings.isKnown((short) 32));
        assertEquals("standin", Namespace.getServer("content", content).realm);
    }

    @Test
    void bundleBecomesAChannelOfTheRoot() {
        // Passes the parsed configuration to the chain; afterwards the root channel must list a
        // bundle equal to an Entity built from the reply's values.
        chain.onResult(config, false);
        Entity bundle = new Entity(4, "extras", server.getCatalogUrl(), (short) 0, "", "extras");
        assertTrue(App.getRootChannel().getChildren().contains(bundle));
        Channel channel = Channel.find(bundle);
        assertEquals("Extras|Picked by the stand-in|3", channel.title + "|" + channel.description + "|" + channel.getChildCount());
        // 10080 minutes after the parse, i.e. 10080 × 60000 = 604,800,000 ms.
        assertAbout(parsedAt + 10080 * 60000L, channel.expiry.getTime());
    }

    @Test
    void configurationCutInsideDetailsFails() {
        // The reply is cut just before the extras detail element, so the parser hits end of input
        // inside the document.
        String cut = configReply.substring(0, configReply.indexOf("<detail id=\"extras\""));
        ActionException2 e = assertThrows(ActionException2.class, () -> parse(cut, config.createHandler()));
        assertEquals(-2, e.errorCode);
    }

    @Test
    void browseReplyKeepsSessionAndCapabilityAndFillsChannels() throws Exception {
        StringBuffer reply = new StringBuffer();
        XmlHandler handler = browse("root", reply);
        parse(reply.toString(), handler);
        // The session value is read from the raw reply: the text after session=" up to the next
        // quote.
        String session = reply.substring(reply.indexOf("session=\"") + 9, reply.indexOf("\"", reply.indexOf("session=\"") + 9));
        ServerSession store = Namespace.getServer("content", content);
        assertEquals(session, store.session);
        // The browse reply leaves capability 32 disabled for this server, although setUp's
        // configuration made it known.
        assertTrue(store.isDisabled((short) 32));
        Channel pictures = Channel.find(new Entity(1, "pictures", content, (short) 0, "", "content"));
        assertEquals("Pictures 0", pictures.title + " " + pictures.position);
    }

    @Test
    void elementsAfterAReviewOrAnUpLevelStillReachTheEntity() throws Exception {
        StringBuffer reply = new StringBuffer();
        XmlHandler handler = browse("root", reply);
        // Inserts a review before the description and an upLevel after it; the icon and share
        // details that follow must still land on pictures.
        String changed = reply.toString().replace("<description>Images to look at</description>",
            "<review rating=\"4\">Nice</review><description>Seen after a review</description><upLevel/>");
        parse(changed, handler);
        Channel pictures = Channel.find(new Entity(1, "pictures", content, (short) 0, "", "content"));
        assertEquals("Seen after a review 4", pictures.description + " " + pictures.getDetail("review", "rating"));
        assertTrue(pictures.iconUri != null && pictures.getDetail("share", "uri") != null, "icon and actions after the upLevel");
    }

    @Test
    void errorReplyFailsWithItsCodeAndDetail() throws Exception {
        StringBuffer reply = new StringBuffer();
        XmlHandler handler = browse("no-such-entity", reply);
        ActionException2 e = assertThrows(ActionException2.class, () -> parse(reply.toString(), handler));
        // The error code, the URL the request went to and the message equal to Strings.get(232)
        // are compared in one string.
        assertEquals(-3 + " " + content + " " + Strings.get(232), e.errorCode + " " + e.url + " " + e.getMessage());
    }

    @Test
    void truncatedBrowseReplyFails() throws Exception {
        StringBuffer reply = new StringBuffer();
        XmlHandler handler = browse("root", reply);
        // Half the reply fails with -2, the same code as the cut configuration.
        ActionException2 e = assertThrows(ActionException2.class, () -> parse(reply.substring(0, reply.length() / 2), handler));
        assertEquals(-2, e.errorCode);
    }
}
