/**
 * Receives the outcome of a message put on screen by MessageBus: the queryResponse Location that
 * answers it.
 */
public interface ResponseListener {
    /** The user cancelled the message, or it failed. */
    void onError(Location response);

    /** The user answered the message. */
    void onDone(Location response);
}
