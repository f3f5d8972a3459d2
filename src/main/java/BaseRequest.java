import java.util.Vector;

/**
 * A request to a content server in one namespace. Its body element is wrapped in the protocol
 * envelope, with the session and cookies of that server, each time it is sent.
 */
public abstract class BaseRequest extends XmlRequest {

    /** The request element given at construction. */
    public Location baseBody;

    /** Parameters the creator attaches for the reply handlers, e.g. "cancel". */
    public ParameterMap params;

    private String namespace;

    /** What appendBody put into baseBody for the current round. */
    private Vector appended = new Vector();

    /**
     * @param server the server address
     * @param namespace the namespace name
     */
    public BaseRequest(Location body, String server, String namespace, ResultListener listener,
            ProgressListener progress) {
        super(server, listener, progress);
        this.baseBody = body;
        this.namespace = namespace;
        this.xmlBody = body;
        this.params = new ParameterMap(null, null, null, null);
    }

    /**
     * Returns the namespace name.
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Drops what appendBody added; the children baseBody was built with stay.
     */
    public void clearBody() {
        for (int i = 0; i < appended.size(); i++) {
            baseBody.removeChild((Location) appended.elementAt(i));
        }
        appended.removeAllElements();
    }

    public void appendBody(Location part) {
        baseBody.addChild(part);
        appended.addElement(part);
    }

    /**
     * Drops the envelope of an earlier run. Subclasses rebuild their body first.
     */
    public void releaseResources() {
        xmlBody = baseBody;
    }

    protected final Location buildBody() {
        releaseResources();
        xmlBody = RequestBuilder.preminetRequest(baseBody, Namespace.getServer(namespace, serverUri), false);
        return xmlBody;
    }
}
