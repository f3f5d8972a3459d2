import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Base of the tasks that talk to one address over HTTP on the dispatcher thread. It keeps the
 * address and the listeners given at construction, opens the connection and handles cancelling.
 */
public abstract class AppInfo extends TaskNode {

    /** The address this task talks to. */
    public String serverUri;

    private boolean running = false;
    private boolean finished = false;
    private boolean cancelled = false;

    public AppInfo(String serverUri, ResultListener parent, ProgressListener context) {
        this.serverUri = serverUri;
        this.parent = parent;
        this.context = context;
    }

    /**
     * Reports a failure or a cancel to whoever waits for this task.
     */
    protected abstract void reportFailure(ActionException2 error);

    /**
     * Marks the start of a run; false means the task was cancelled and must not run.
     */
    protected final synchronized boolean begin() {
        if (cancelled) {
            return false;
        }
        running = true;
        finished = false;
        return true;
    }

    private synchronized void end() {
        running = false;
        finished = true;
    }

    protected final synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Opens an HTTP connection to serverUri; an address stored without a scheme gets "http://".
     */
    protected final HttpConnection open(String method) throws IOException {
        String url = serverUri.indexOf("://") == -1 ? "http://" + serverUri : serverUri;
        HttpConnection connection = (HttpConnection) Connector.open(url,
            HttpConnection.POST.equals(method) ? Connector.READ_WRITE : Connector.READ);
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * Opens the reply of the connection. The status is read first, since some platforms throw
     * from openInputStream on an error status: anything but 200 is error -3 with the status.
     */
    protected final InputStream openReply(HttpConnection connection) throws IOException, ActionException2 {
        int status = connection.getResponseCode();
        if (status != HttpConnection.HTTP_OK) {
            throw new ActionException2(-3, serverUri, Integer.toString(status), null);
        }
        return connection.openInputStream();
    }

    /**
     * Ends a run: closes what is open and marks the end.
     */
    protected final void end(InputStream in, HttpConnection connection) {
        try {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        end();
    }

    /**
     * A running task notices the cancel and reports it itself. A task that has not run yet, or
     * whose chained children are still waiting, reports -10 here, so its owner hears of it even
     * when it was taken out of the queue.
     */
    public void cancel() {
        boolean report;
        synchronized (this) {
            cancelled = true;
            report = !running && (!finished || !children.isEmpty());
        }
        if (report) {
            reportFailure(new ActionException2(-10));
        }
    }

    /**
     * The dispatcher's cancel hook.
     */
    public final boolean abort() {
        cancel();
        return false;
    }

    /**
     * All tasks share one priority, so they run in the order they were queued.
     */
    public final int getPriority() {
        return 0;
    }

    /**
     * What a network task brings in is stored, so free space is checked once the queue drains.
     */
    public final boolean storesData() {
        return true;
    }

    public final String toString() {
        return serverUri;
    }
}
