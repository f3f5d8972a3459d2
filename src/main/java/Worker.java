/**
 * Runs one job of a PurchaseScreen on its own thread, off the event thread: the purchase step
 * blocks on confirmations and text messages, and the requests report back through the screen's
 * ProcessListener methods. The mode numbers are the ones PurchaseScreen starts.
 */
public final class Worker extends Thread {
    private short mode;
    private PurchaseScreen screen;

    public Worker(short mode, PurchaseScreen screen) {
        this.mode = mode;
        this.screen = screen;
    }

    public void run() {
        switch (mode) {
            case 0:
                // The confirmed purchase: payment by text message if chosen, then the confirmation.
                screen.purchase();
                break;
            case 1:
                // The dismissed or failed offer is replaced by a new one.
                screen.app.requestOffer();
                break;
            case 2:
                // Retry after the server could not be reached.
                screen.app.resend();
                break;
            case 3:
                // The payment chosen in the list.
                screen.startItem();
                break;
            case 4:
                // A payment without warning or query, or one whose warning was accepted.
                screen.checkPurchase();
                break;
            case 5:
                // The offer that replaced a failed one failed too.
                screen.onFailure(new ActionException2(-31));
                break;
            default:
                break;
        }
    }
}
