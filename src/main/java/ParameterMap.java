import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The data of one detail element: its id, value, group and label, the key/value pairs of its
 * content elements, and the nested details.
 */
public final class ParameterMap {

    /** The detail id. */
    public String id;

    /** The detail value. */
    public String value;

    /** The group id. */
    public String groupId;

    public String label;

    /** Position of the entry in use; reset to 0 when a collection of details is closed. */
    public int index = 0;

    private Hashtable contents = new Hashtable();
    private Vector details = new Vector();

    public ParameterMap(String id, String value, String groupId, String label) {
        this.id = id;
        this.value = value;
        this.groupId = groupId;
        this.label = label;
    }

    /**
     * A pair with no key or no value is not kept.
     */
    public void addContent(String key, String value) {
        if (key != null && value != null) {
            contents.put(key, value);
        }
    }

    public String getAttribute(String key) {
        return (String) contents.get(key);
    }

    public Enumeration getAttributeNames() {
        return contents.keys();
    }

    public void addDetail(ParameterMap child) {
        details.addElement(child);
    }

    public int getChildCount() {
        return details.size();
    }

    public ParameterMap getChild(int index) {
        return (ParameterMap) details.elementAt(index);
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
