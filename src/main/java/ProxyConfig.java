import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * Downloads the bytes at a URL on the dispatcher thread and reports to its listener: state 0 when
 * it connects, 1 while the data arrives, the progress, then the data or the error.
 */
public final class ProxyConfig extends AppInfo {

    /** The type of the content, as the reply gives it. */
    public String contentType;

    private QueryListener listener;

    public ProxyConfig(String url, QueryListener listener) {
        super(url, null, null);
        this.listener = listener;
    }

    public final void start() {
        if (!begin()) {
            return;
        }
        ActionException2 error = null;
        byte[] data = null;
        HttpConnection connection = null;
        InputStream in = null;
        try {
            listener.onStateChange(this, (short) 0);
            connection = open(HttpConnection.GET);
            in = openReply(connection);
            contentType = connection.getType();
            long total = connection.getLength();
            listener.onStateChange(this, (short) 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                listener.updateProgress(out.size(), total);
            }
            data = out.toByteArray();
        } catch (ActionException2 e) {
            error = e;
        } catch (IOException e) {
            // The server could not be reached.
            error = new ActionException2(-32, serverUri, null, null);
        } finally {
            end(in, connection);
        }
        if (isCancelled()) {
            error = new ActionException2(-10);
        }
        if (error == null) {
            listener.onDataReceived(this, data);
        } else {
            reportFailure(error);
        }
    }

    protected final void reportFailure(ActionException2 error) {
        listener.onError(this, error);
    }
}
