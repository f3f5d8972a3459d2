import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One delivered item of a purchase: its link (http, rtsp, rtp or tel:) and text fields keyed by
 * byte. Keys: 2 the purchase option id, 9 expiry time in ms, 13 a download result message with
 * ",", 14 the path the item was saved to, 16 "true"/"false" for the prompts after a download,
 * 17 a text block for the product screen.
 */
public final class Record {

    private String url;
    private Hashtable attributes = new Hashtable();
    private boolean played = false;

    public Record(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }

    public final String getAttribute(byte key) {
        return (String) attributes.get(new Byte(key));
    }

    /** A null value removes the field. */
    public final void setAttribute(byte key, String value) {
        if (value == null) {
            attributes.remove(new Byte(key));
        } else {
            attributes.put(new Byte(key), value);
        }
    }

    /** Marks the item as opened once. */
    public final void markUsed() {
        played = true;
    }

    public final boolean isPlayed() {
        return played;
    }

    /** The file name part of the link. */
    public final String toString() {
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    final void writeTo(DataOutputStream out) throws IOException {
        MoshUtil.writeOptionalString(url, out);
        out.writeBoolean(played);
        out.writeInt(attributes.size());
        for (Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
            Byte key = (Byte) e.nextElement();
            out.writeByte(key.byteValue());
            out.writeUTF((String) attributes.get(key));
        }
    }

    static Record read(DataInputStream in) throws IOException {
        Record record = new Record(MoshUtil.readOptionalString(in));
        record.played = in.readBoolean();
        for (int n = in.readInt(); n > 0; n--) {
            byte key = in.readByte();
            record.attributes.put(new Byte(key), in.readUTF());
        }
        return record;
    }
}
