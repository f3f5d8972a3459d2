import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * A protocol request: posts its XML body to serverUri and parses the reply with the handler
 * createHandler gives, then reports to its parent.
 */
public abstract class XmlRequest extends AppInfo {

    /** The document that is sent. */
    public Location xmlBody;

    /** Set while the reply is parsed, so a cancel can stop the parser. */
    private XmlParserDriver driver = null;

    public XmlRequest(String serverUri, ResultListener parent, ProgressListener context) {
        super(serverUri, parent, context);
    }

    /**
     * Each call returns a new handler for one reply.
     */
    public abstract XmlHandler createHandler();

    /**
     * Returns the document to send for this run; the body is sent as it is.
     */
    protected Location buildBody() {
        return xmlBody;
    }

    /**
     * Runs on the dispatcher thread.
     */
    public final void start() {
        if (!begin()) {
            return;
        }
        ActionException2 error = null;
        HttpConnection connection = null;
        InputStream in = null;
        try {
            byte[] data = buildBody().toString().getBytes("UTF-8");
            connection = open(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();

            in = openReply(connection);
            long length = connection.getLength();
            if (length > 0 && context != null) {
                context.onTotal(length);
            }
            driver = XmlParserUtil.createDriver(new InputStreamReader(in, "UTF-8"), createHandler(), context);
            if (driver == null) {
                throw new ActionException2(-2);
            }
            if (isCancelled()) {
                driver.cancel();
            }
            driver.parse();
        } catch (ActionException2 e) {
            error = e;
        } catch (IOException e) {
            // The server could not be reached.
            error = new ActionException2(-32, serverUri, null, null);
        } finally {
            driver = null;
            end(in, connection);
        }
        // A cancel wins over whatever the run ended with.
        if (isCancelled()) {
            error = new ActionException2(-10);
        }
        if (error == null) {
            completeIfDone();
        } else {
            reportFailure(error);
        }
    }

    /**
     * Also stops the parser of a running request.
     */
    public final void cancel() {
        super.cancel();
        XmlParserDriver parser = driver;
        if (parser != null) {
            parser.cancel();
        }
    }

    /**
     * A request sent without a listener has nobody to tell.
     */
    protected final void reportFailure(ActionException2 error) {
        if (parent != null) {
            fail(error);
        }
    }
}
