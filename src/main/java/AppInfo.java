import java.io.IOException;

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

    /**
     * Marks the end of a run.
     */
    protected final synchronized void end() {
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
    public final boolean isReady() {
        cancel();
        return false;
    }

    /**
     * All tasks share one priority, so they run in the order they were queued.
     */
    public final int getProgress() {
        return 0;
    }

    /**
     * What a network task brings in is stored, so free space is checked once the queue drains.
     */
    public final boolean isDone() {
        return true;
    }

    public final String toString() {
        return serverUri;
    }
}
