/*
 * Stand-in for a player of the phone's media player (JSR-135 javax.microedition.media.Player),
 * created by the stand-in Manager. It does a player's work computed from the content: the states
 * and their transitions, the duration (a WAV file's from its header, other audio and video at
 * BYTES_PER_SECOND, 0 for an image), a media time that runs while started, its events to the
 * listeners in order on the player's own thread, a volume control for audio and video and a video
 * control for video and images. It decodes nothing, gives no sound and draws nothing.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

final class ContentPlayer implements Player, Runnable {

    /** The rate at which audio other than WAV and video play: 64 kbit/s. */
    static final long BYTES_PER_SECOND = 8000;

    private final String contentType;
    private final long duration;
    private final Control volumeControl;
    private final Control videoControl;
    private final Vector listeners = new Vector();
    /** Events not yet delivered, each as Object[] { event, data }. */
    private final Vector events = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    /** The media time in microseconds; while started, the time at startedAt. */
    private long mediaTime;
    private long startedAt;

    ContentPlayer(String contentType, byte[] content) {
        this.contentType = contentType;
        boolean image = contentType.startsWith("image/");
        duration = image ? 0 : lengthOf(content) * 1000000 / bytesPerSecond(content);
        volumeControl = image ? null : new Volume();
        videoControl = contentType.startsWith("audio/") ? null : new Video();
        Thread thread = new Thread(this, "media player");
        thread.setDaemon(true);
        thread.start();
    }

    /** A little-endian number of the content. */
    private static long number(byte[] content, int at, int size) {
        long n = 0;
        for (int i = size - 1; i >= 0; i--) {
            n = (n << 8) | (content[at + i] & 0xff);
        }
        return n;
    }

    /** The offset of the RIFF chunk with this id after the WAVE header, or -1. */
    private static int chunk(byte[] content, String id) {
        if (content.length < 12 || !new String(content, 0, 4).equals("RIFF")
            || !new String(content, 8, 4).equals("WAVE")) {
            return -1;
        }
        for (int at = 12; at + 8 <= content.length;) {
            if (new String(content, at, 4).equals(id)) {
                return at;
            }
            // A chunk of an odd size is followed by a pad byte.
            long size = number(content, at + 4, 4);
            at += 8 + (int) (size + (size & 1));
        }
        return -1;
    }

    /** The bytes that play: a WAV file's data chunk, or the whole content. */
    private static long lengthOf(byte[] content) {
        int data = chunk(content, "data");
        return data == -1 ? content.length : number(content, data + 4, 4);
    }

    private static long bytesPerSecond(byte[] content) {
        int format = chunk(content, "fmt ");
        return format == -1 ? BYTES_PER_SECOND : Math.max(1, number(content, format + 16, 4));
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /** Starts from the media time, or from 0 once the end was reached. */
    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (mediaTime >= duration) {
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        post(PlayerListener.STARTED, new Long(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    /** Moves the media time, kept within 0 and the duration; returns the time set. */
    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        mediaTime = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    /** How often to play: -1 for ever. */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        Vector all = new Vector();
        if (volumeControl != null) {
            all.addElement(volumeControl);
        }
        if (videoControl != null) {
            all.addElement(videoControl);
        }
        Control[] controls = new Control[all.size()];
        all.copyInto(controls);
        return controls;
    }

    /** The control by its name, with or without its package. */
    public Control getControl(String type) {
        String name = type.substring(type.lastIndexOf('.') + 1);
        return name.equals("VolumeControl") ? volumeControl : name.equals("VideoControl") ? videoControl : null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private synchronized void post(String event, Object data) {
        events.addElement(new Object[] { event, data });
        notifyAll();
    }

    /**
     * Delivers the events in order, and ends the media while started: the player is prefetched
     * again at the end, or goes on from 0 while loops are left. Ends once closed and delivered.
     */
    public void run() {
        while (true) {
            Object[] event;
            Vector to;
            synchronized (this) {
                if (events.isEmpty()) {
                    if (state == CLOSED) {
                        return;
                    }
                    long left = state == STARTED ? (duration - getMediaTime() + 999) / 1000 : 0;
                    if (state == STARTED && left <= 0) {
                        mediaTime = duration;
                        if (loopCount == 1) {
                            state = PREFETCHED;
                        } else {
                            loopCount = loopCount > 1 ? loopCount - 1 : loopCount;
                            mediaTime = 0;
                            startedAt = System.currentTimeMillis();
                        }
                        post(PlayerListener.END_OF_MEDIA, new Long(duration));
                        continue;
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                to = (Vector) listeners.clone();
            }
            for (int i = 0; i < to.size(); i++) {
                ((PlayerListener) to.elementAt(i)).playerUpdate(this, (String) event[0], event[1]);
            }
        }
    }

    /** The volume: a level within 0..100 and a mute switch; a change is told as VOLUME_CHANGED. */
    private final class Volume implements VolumeControl {

        private int level = 100;
        private boolean muted;

        public int setLevel(int newLevel) {
            newLevel = Math.max(0, Math.min(newLevel, 100));
            if (newLevel != level) {
                level = newLevel;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }
    }

    /**
     * The video display on a Canvas: keeps the location, size, visibility and full-screen mode it
     * is given, 176x144 (QCIF) until a size is set.
     */
    private final class Video implements VideoControl {

        private Canvas canvas;
        private int x;
        private int y;
        private int width = 176;
        private int height = 144;
        private boolean visible;
        private boolean fullScreen;

        /** Only USE_DIRECT_VIDEO on a Canvas, once. */
        public Object initDisplayMode(int mode, Object arg) {
            if (canvas != null) {
                throw new IllegalStateException("display mode already set");
            }
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("only direct video on a Canvas");
            }
            canvas = (Canvas) arg;
            return null;
        }

        public void setDisplayLocation(int newX, int newY) {
            x = newX;
            y = newY;
        }

        public void setVisible(boolean show) {
            visible = show;
        }

        public void setDisplaySize(int newWidth, int newHeight) {
            if (newWidth < 1 || newHeight < 1) {
                throw new IllegalArgumentException("size " + newWidth + "x" + newHeight);
            }
            width = newWidth;
            height = newHeight;
        }

        public void setDisplayFullScreen(boolean on) {
            fullScreen = on;
        }

        public int getDisplayWidth() {
            return fullScreen ? canvas.getWidth() : width;
        }

        public int getDisplayHeight() {
            return fullScreen ? canvas.getHeight() : height;
        }
    }
}
