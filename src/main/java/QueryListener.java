/**
 * Callback of a binary download (ProxyConfig and the media downloaders): state changes, progress,
 * the received data, failures and connection events.
 */
public interface QueryListener {
    void onStateChange(Object source, short state);

    boolean isLive();

    void updateProgress(long received, long total);

    void onDataReceived(Object source, byte[] data);

    boolean onError(Object source, ActionException2 error);

    void addEvent(ConnectionOptions event);
}
