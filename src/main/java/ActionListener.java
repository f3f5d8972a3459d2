/**
 * Receives the end of a skin update started by Resources.startSkinUpdate.
 */
public interface ActionListener {

    /**
     * Called once the update has ended; result carries ok, url and, when ok, message.
     */
    void onAction(Resources result);
}
