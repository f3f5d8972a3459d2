/*
 * Keeps four fixed string slots addressed by a byte key, plus two parallel vectors of keys and
 * values built from pairs.
 */
import java.util.Vector;

public final class StringList {

    public String[] values;
    public Vector keyList;
    public Vector valueList;

    public StringList() {
        this.values = new String[4];
    }

    /**
     * Keys outside 0 to 3 return null here and are ignored by setValue.
     */
    public final String getValue(byte key) {
        if (key >= 0 && key < 4)
            return this.values[key];
        return null;
    }

    public final void setValue(byte key, String value) {
        if (key >= 0 && key < 4)
            this.values[key] = value;
    }

    /**
     * A null key, or a null value after its key was appended, discards both vectors by setting
     * them to null, so the lists stay the same length or both vanish and the next pair starts
     * fresh ones. Arrays not of length two are ignored.
     */
    public final void addPair(String[] keyValue) {
        if (keyValue != null && keyValue.length == 2) {
            if (this.keyList == null)
                this.keyList = new Vector();
            if (keyValue[0] == null) {
                this.keyList = null;
                this.valueList = null;
            }
            else {
                this.keyList.addElement(keyValue[0]);
                if (this.valueList == null)
                    this.valueList = new Vector();
                if (keyValue[1] != null)
                    this.valueList.addElement(keyValue[1]);
                else {
                    this.keyList = null;
                    this.valueList = null;
                }
            }
        }
    }
}
