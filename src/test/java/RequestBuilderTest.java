/*
 * Checks the XML that RequestBuilder writes by comparing each builder's toString output with an
 * exact expected string, so attribute order and self-closing forms both matter. A helper Entity
 * varies only its timeStamp. This lets the tests show that browse requests drop null, empty,
 * "null" and "-1" stamps, while purchase requests drop only "-1". The envelope tests show that
 * clientInfo goes out when the session has no id, or when the third argument asks for it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RequestBuilder: the request bodies as sent, the timeStamp rules and the preminetRequest envelope. */
class RequestBuilderTest {

    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
        // This MIDlet name is the one the envelope test later expects in clientInfo
        // name="Catalog".
        MidpTestSupport.APP_PROPERTIES.put("MIDlet-Name", "Catalog");
        Settings.load(MidpTestSupport.midlet);
    }

    /**
     * Every entity built here has id e1, and the timeStamp is the only argument that changes
     * between calls.
     */
    private static Entity entity(String timeStamp) {
        return new Entity(0, "e1", "http://127.0.0.1:1/content", (short) 0, timeStamp, "content");
    }

    @Test
    void browseEntityLeavesOutEmptyNullAndMinusOneTimeStamps() {
        // These are the four values that count as no timeStamp for a browse request, and each must
        // give the same element without the attribute.
        String[] none = { null, "", "null", "-1" };
        for (int i = 0; i < none.length; i++) {
            assertEquals("<entity id=\"e1\" includeMetaData=\"true\"/>", RequestBuilder.entityRequest(entity(none[i])).toString());
        }
        // A real stamp such as 7 is written between id and includeMetaData.
        assertEquals("<entity id=\"e1\" timeStamp=\"7\" includeMetaData=\"true\"/>", RequestBuilder.entityRequest(entity("7")).toString());
    }

    @Test
    void responseFilterAttributes() {
        // The exact string fixes all five attributes and their order, including metadataDepth and
        // metadataPerLevel, which this call does not pass by name.
        assertEquals("<responseFilter pageStart=\"2\" pageSize=\"10\" structureDepth=\"1\" metadataDepth=\"1\" metadataPerLevel=\"10\"/>",
            RequestBuilder.responseFilter(2, 10, 1).toString());
    }

    @Test
    void purchaseSendsEmptyAndNullTimeStampsButNotMinusOne() {
        // Unlike browse, the empty and "null" stamps are written out as timeStamp attributes. The
        // two results are joined so that one assertion covers both.
        assertEquals("<purchase><entityDetails id=\"e1\" purchaseOptionId=\"po\" timeStamp=\"\"/></purchase>"
            + "<purchase><entityDetails id=\"e1\" purchaseOptionId=\"po\" timeStamp=\"null\"/></purchase>",
            RequestBuilder.purchaseRequest(new Channel(entity("")), "po").toString()
            + RequestBuilder.purchaseRequest(new Channel(entity("null")), "po"));
        // A -1 stamp leaves timeStamp out, and a null purchase option leaves purchaseOptionId out.
        assertEquals("<purchase><entityDetails id=\"e1\"/></purchase>",
            RequestBuilder.purchaseRequest(new Channel(entity("-1")), null).toString());
    }

    @Test
    void confirmationCarriesTicketTransactionAndChosenPayment() {
        // String slots 10 and 2 of the offer table supply transactionId and the ticket attribute,
        // as the expected XML shows.
        StringTable offer = new StringTable();
        offer.setString((byte) 10, "tx-1");
        offer.setString((byte) 2, "ticket-1");
        // The empty first item puts the payment entry at index 1, which is the index passed to
        // confirmationRequest below. Its slot 0 gives the payment method and slot 3 gives
        // queryResponseId.
        offer.addItem(new StringList());
        StringList payment = new StringList();
        payment.setValue((byte) 0, "CARD");
        payment.setValue((byte) 3, "q-1");
        offer.addItem(payment);
        assertEquals("<purchase transactionId=\"tx-1\"><confirmation queryResponseId=\"q-1\"><entities>"
            + "<entity id=\"e1\" purchaseOptionId=\"po\" ticket=\"ticket-1\" timeStamp=\"3\"><delivery method=\"direct\"/></entity>"
            + "</entities><payment method=\"CARD\"/></confirmation></purchase>",
            RequestBuilder.confirmationRequest(offer, 1, entity("3"), "po").toString());
    }

    @Test
    void subscriptionAndActionBodies() {
        // statusRequest takes a table from entity to a Vector of purchase option ids and writes
        // one status subscription per option, in the vector's order.
        Hashtable asked = new Hashtable();
        Vector options = new Vector();
        options.addElement("po-1");
        options.addElement("po-2");
        asked.put(entity(""), options);
        assertEquals("<manageSubscriptions><subscription operation=\"status\" entityId=\"e1\" purchaseOptionId=\"po-1\"/>"
            + "<subscription operation=\"status\" entityId=\"e1\" purchaseOptionId=\"po-2\"/></manageSubscriptions>",
            RequestBuilder.statusRequest(asked).toString());
        assertEquals("<manageSubscriptions><subscription operation=\"unsubscribe\" entityId=\"e1\" purchaseOptionId=\"po-1\"/>"
            + "</manageSubscriptions>", RequestBuilder.unsubscribeRequest(entity(""), "po-1").toString());
        assertEquals("<action operation=\"bookmark\" entityId=\"e1\"/>", RequestBuilder.actionRequest("bookmark", entity("")).toString());
        // A null entity leaves entityId out of the action element.
        assertEquals("<action operation=\"report\"/>", RequestBuilder.actionRequest("report", null).toString());
    }

    @Test
    void envelopeWithoutSessionCarriesClientInfoAndCookies() {
        ServerSession session = Namespace.getServer("nsA", "http://127.0.0.1:1/content");
        Cookie cookie = new Cookie("k");
        cookie.setValue("v");
        // The cookie stored on the session is what appears later in the cookies element, with its
        // value wrapped in cp:value.
        session.updateCookie(cookie);
        // With no session id set, clientInfo is included even though the third argument is false.
        String xml = RequestBuilder.preminetRequest(new Location("browse"), session, false).toString();
        assertTrue(xml.startsWith("<preminetRequest version=\"2.0\" namespace=\"nsA\" xmlns="), xml);
        assertTrue(xml.indexOf("><clientInfo name=\"Catalog\"") > 0, xml);
        assertTrue(xml.endsWith("<cookies><cookie key=\"k\"><cp:value>v</cp:value></cookie></cookies><browse/></preminetRequest>"), xml);
        // An empty cookie vector gives null rather than an empty cookies element.
        assertNull(RequestBuilder.cookies("cp:", new Vector()));
    }

    @Test
    void envelopeWithSessionCarriesClientInfoOnlyWithSendCookies() {
        ServerSession session = Namespace.getServer("nsB", "http://127.0.0.1:1/content");
        // Setting the session id directly adds session="S1" to the envelope and, with the flag
        // false, drops clientInfo.
        session.session = "S1";
        String xml = RequestBuilder.preminetRequest(new Location("browse"), session, false).toString();
        assertTrue(xml.startsWith("<preminetRequest version=\"2.0\" namespace=\"nsB\" session=\"S1\""), xml);
        assertTrue(xml.indexOf("clientInfo") < 0 && xml.endsWith("><browse/></preminetRequest>"), xml);
        // Passing true as the third argument brings clientInfo back alongside the session
        // attribute.
        xml = RequestBuilder.preminetRequest(new Location("browse"), session, true).toString();
        assertTrue(xml.indexOf("session=\"S1\"") > 0 && xml.indexOf("<clientInfo") > 0, xml);
    }
}
