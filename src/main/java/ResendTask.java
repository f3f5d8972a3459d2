import java.util.TimerTask;

/**
 * Timer task that queues a request again when a reply asked for it to be resent later.
 */
public final class ResendTask extends TimerTask {

    private BaseRequest request;

    public ResendTask(BaseRequest request) {
        this.request = request;
    }

    public final void run() {
        RequestDispatcher.getInstance().enqueue(request);
    }
}
