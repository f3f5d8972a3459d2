/**
 * Reads an OMA DRM message ("application/vnd.oma.drm.message"): a MIME multipart body whose first
 * line is its boundary, holding the content and maybe a rights object. The content part goes to
 * the listener's onDataReceived; a message without one goes to onError.
 */
public final class DrmMessageReader implements Runnable {

    private final byte[] message;
    private final QueryListener listener;
    /** CRLF and the boundary line, which ends every part. */
    private final byte[] delimiter;

    /**
     * @param background read the parts on a thread of their own, so the caller returns at once
     * @throws ActionException2 -18 when the data does not start with a boundary line
     */
    public DrmMessageReader(byte[] message, boolean background, QueryListener listener)
            throws ActionException2 {
        int end = indexOf(message, "\r\n".getBytes(), 0);
        if (end < 3 || message[0] != '-' || message[1] != '-') {
            throw new ActionException2(-18);
        }
        this.message = message;
        this.listener = listener;
        delimiter = new byte[end + 2];
        delimiter[0] = '\r';
        delimiter[1] = '\n';
        System.arraycopy(message, 0, delimiter, 2, end);
        if (background) {
            new Thread(this).start();
        } else {
            run();
        }
    }

    public void run() {
        // Each part: headers, an empty line, the body up to the next delimiter; "--" after the
        // delimiter ends the message.
        int start = delimiter.length;
        while (start + 2 <= message.length && message[start - 2] != '-') {
            int headersEnd = indexOf(message, "\r\n\r\n".getBytes(), start);
            int bodyEnd = headersEnd == -1 ? -1 : indexOf(message, delimiter, headersEnd + 4);
            if (bodyEnd == -1) {
                break;
            }
            String headers = new String(message, start, headersEnd - start).toLowerCase();
            if (headers.indexOf("application/vnd.oma.drm.rights") == -1) {
                byte[] body = new byte[bodyEnd - headersEnd - 4];
                System.arraycopy(message, headersEnd + 4, body, 0, body.length);
                if (headers.indexOf("content-transfer-encoding: base64") != -1) {
                    body = MoshUtil.base64Decode(new String(body));
                }
                listener.onDataReceived(this, body);
                return;
            }
            start = bodyEnd + delimiter.length + 2;
        }
        listener.onError(this, new ActionException2(-18));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
