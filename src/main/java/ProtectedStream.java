import java.io.IOException;
import java.io.InputStream;

/**
 * The stream of a download that the user can interrupt. Reading it reports the progress to the
 * download's listener; once interrupted, every read fails, and isInterrupted() tells the installer
 * that the failure was the user's cancel.
 */
public final class ProtectedStream extends InputStream {

    private final InputStream in;
    private final long total;
    private final QueryListener listener;
    private long received = 0;
    private boolean interrupted = false;

    /**
     * @param total the length of the download, -1 when unknown
     */
    public ProtectedStream(InputStream in, long total, QueryListener listener) {
        this.in = in;
        this.total = total;
        this.listener = listener;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (interrupted) {
            throw new IOException("interrupted");
        }
        int count = in.read(b, off, len);
        if (count > 0) {
            received += count;
            listener.updateProgress(received, total);
        }
        return count;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * Stops the download: a read waiting for data ends, since the stream under it is closed.
     */
    public void interrupt() {
        interrupted = true;
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    public boolean isInterrupted() {
        return interrupted;
    }
}
