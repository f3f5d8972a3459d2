import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the handlers for replies to requests sent to a content server. It keeps the session id
 * the reply gives, turns an error element below the root into the failure of the request, hands
 * the elements every reply may carry to a ResponseHandler, and delivers inline data blocks to the
 * listeners waiting for them.
 */
public abstract class ServiceSession extends BaseActionHandler implements PageSource {

    /** The namespace name of the request, known once the reply has started. */
    public String sourceName;

    private ResponseHandler responses = null;
    private ErrorParser errorParser = null;
    private ActionException2 reportedError = null;

    /** Data blocks received, by id. */
    private Hashtable dataBlocks = new Hashtable();

    /** Listeners waiting for a data block, by id: a Vector of QueryListener each. */
    private Hashtable dataListeners = new Hashtable();

    /**
     * @param progress the progress listener of the request; the parser reports the progress of
     *        the reply to it directly, so it is not kept here
     */
    public ServiceSession(ProgressListener progress) {
    }

    /**
     * Returns the session of the request's server in its namespace, which keeps the session id,
     * the cookies and the capabilities of that server.
     */
    public ServerSession getServerSession() {
        return Namespace.getServer(sourceName, getXmlRequest().serverUri);
    }

    /**
     * Records an error; it ends the reply once the root element closes.
     */
    public void reportError(ActionException2 error) {
        if (reportedError == null) {
            reportedError = error;
        }
    }

    /**
     * Registers a listener for the data block with the given id; it gets the bytes as soon as
     * the block has arrived.
     */
    public void addDataListener(String dataBlockId, QueryListener listener) {
        Vector listeners = (Vector) dataListeners.get(dataBlockId);
        if (listeners == null) {
            listeners = new Vector();
            dataListeners.put(dataBlockId, listeners);
        }
        listeners.addElement(listener);
        flush();
    }

    /**
     * Hands the data blocks received so far to the listeners waiting for them.
     */
    public void flush() {
        Vector ready = new Vector();
        Enumeration ids = dataListeners.keys();
        while (ids.hasMoreElements()) {
            Object id = ids.nextElement();
            if (dataBlocks.get(id) != null) {
                ready.addElement(id);
            }
        }
        for (int i = 0; i < ready.size(); i++) {
            Object id = ready.elementAt(i);
            byte[] data = (byte[]) dataBlocks.get(id);
            Vector listeners = (Vector) dataListeners.get(id);
            dataListeners.remove(id);
            for (int j = 0; j < listeners.size(); j++) {
                ((QueryListener) listeners.elementAt(j)).onDataReceived(this, data);
            }
        }
    }

    /**
     * Gives the error element below the root its own parser.
     */
    public XmlHandler createChildHandler(String name, int depth, Hashtable attrs, String text) {
        if (name.equals("error") && depth == 2) {
            errorParser = new ErrorParser(this);
            return errorParser;
        }
        return null;
    }

    public void handleStart(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (depth == 1) {
            BaseRequest request = (BaseRequest) getXmlRequest();
            sourceName = request.getNamespace();
            String session = (String) attrs.get("session");
            if (session != null) {
                getServerSession().session = session;
            }
            responses = new ResponseHandler(this);
        } else if (name.equals("dataBlock")) {
            dataBlocks.put(attrs.get("id"), MoshUtil.base64Decode(text));
            flush();
            return;
        }
        responses.startElement(name, depth, attrs, text);
    }

    public void handleEnd(String name, int depth) throws ActionException2 {
        if (errorParser != null && name.equals("error") && depth == 2) {
            PromptMessage message = errorParser.getResultMessage();
            if (message != null) {
                MessageBus.getInstance().deliver(message);
            }
            throw new ActionException2(errorParser.errorCode, getXmlRequest().serverUri, errorParser.errorId, null);
        }
        if (name.equals("dataBlock")) {
            return;
        }
        responses.endElement(name, depth);
        if (depth == 1) {
            flush();
            if (reportedError != null) {
                throw reportedError;
            }
        }
    }
}
