/*
 * Stand-in for the media API (JSR-135, javax.microedition.media): the full PlayerListener of the
 * specification, whose copy in the MIDP library lacks STOPPED_AT_TIME, BUFFERING_*, SIZE_CHANGED
 * and RECORD_*. Compiled with the application, it takes the place of the library's interface; its
 * constants are compile-time strings, so the library's copy serves at run time.
 */
package javax.microedition.media;

public interface PlayerListener {

    String STARTED = "started";
    String STOPPED = "stopped";
    String STOPPED_AT_TIME = "stoppedAtTime";
    String END_OF_MEDIA = "endOfMedia";
    String DURATION_UPDATED = "durationUpdated";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String DEVICE_AVAILABLE = "deviceAvailable";
    String VOLUME_CHANGED = "volumeChanged";
    String SIZE_CHANGED = "sizeChanged";
    String ERROR = "error";
    String CLOSED = "closed";
    String RECORD_STARTED = "recordStarted";
    String RECORD_STOPPED = "recordStopped";
    String RECORD_ERROR = "recordError";
    String BUFFERING_STARTED = "bufferingStarted";
    String BUFFERING_STOPPED = "bufferingStopped";

    /**
     * Called with one of the events above (or a player's own event name) and its data.
     */
    void playerUpdate(Player player, String event, Object eventData);
}
