import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task that queues a request again when a reply asked for it to be resent later.
 */
public final class ResendTask extends TimerTask {

    private BaseRequest request;
    private Timer timer;

    public ResendTask(BaseRequest request, Timer timer) {
        this.request = request;
        this.timer = timer;
    }

    /** Runs once; cancelling its timer ends the timer's thread. */
    public final void run() {
        RequestDispatcher.getInstance().enqueue(request);
        timer.cancel();
    }
}
