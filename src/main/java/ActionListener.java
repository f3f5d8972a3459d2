/**
 * Receives the end of a skin update started by Resources.storeFlag.
 */
public interface ActionListener {

    /**
     * Called once the update has ended; result carries ok, message and url.
     */
    void onAction(Resources result);
}
