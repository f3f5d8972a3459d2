import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One XML element: a name, attributes in the order they were set, text and child elements. Request
 * bodies are built from these trees and toString gives their XML text; parsed fragments are held
 * in them too.
 */
public final class Location implements BinarySerializable {

    public String name;

    /**
     * Written as stored: a caller that puts reserved characters here escapes them itself.
     */
    public String text;

    private Vector attributeNames = new Vector();
    private Vector attributeValues = new Vector();
    private Vector children = new Vector();

    public Location(String name) {
        this.name = name;
    }

    public Location(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /**
     * Replaces the value of an attribute already set; a null value leaves the attribute out of
     * the XML text.
     */
    public void setAttribute(String name, String value) {
        int index = attributeNames.indexOf(name);
        if (index == -1) {
            attributeNames.addElement(name);
            attributeValues.addElement(value);
        } else {
            attributeValues.setElementAt(value, index);
        }
    }

    public String getAttribute(String name) {
        int index = attributeNames.indexOf(name);
        return index == -1 ? null : (String) attributeValues.elementAt(index);
    }

    /**
     * A null child is ignored, so optional parts can be added without a check.
     */
    public void addChild(Location child) {
        if (child != null) {
            children.addElement(child);
        }
    }

    public void removeChild(Location child) {
        children.removeElement(child);
    }

    /**
     * Puts the node a link resolved to among the children, at the given position.
     */
    public void insertChild(Location target, int index) {
        if (target != null) {
            children.insertElementAt(target, index);
        }
    }

    /**
     * Returns the children with the given element name, in order; empty when there are none.
     */
    public Vector getChildren(String name) {
        Vector result = new Vector();
        for (int i = 0; i < children.size(); i++) {
            Location child = (Location) children.elementAt(i);
            if (child.name.equals(name)) {
                result.addElement(child);
            }
        }
        return result;
    }

    /**
     * Returns the XML text of this element and everything below it. Attribute values are
     * escaped, element text is not.
     */
    public String toString() {
        StringBuffer xml = new StringBuffer();
        append(xml);
        return xml.toString();
    }

    private void append(StringBuffer xml) {
        xml.append('<').append(name);
        for (int i = 0; i < attributeNames.size(); i++) {
            String value = (String) attributeValues.elementAt(i);
            if (value != null) {
                xml.append(' ').append((String) attributeNames.elementAt(i)).append("=\"")
                    .append(MoshUtil.escapeXml(value)).append('"');
            }
        }
        if (children.isEmpty() && (text == null || text.length() == 0)) {
            xml.append("/>");
            return;
        }
        xml.append('>');
        if (text != null) {
            xml.append(text);
        }
        for (int i = 0; i < children.size(); i++) {
            ((Location) children.elementAt(i)).append(xml);
        }
        xml.append("</").append(name).append('>');
    }

    /**
     * Writes everything but this node's own name, which the caller stores itself; children are
     * written with their names.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        MoshUtil.writeOptionalString(text, out);
        out.writeInt(attributeNames.size());
        for (int i = 0; i < attributeNames.size(); i++) {
            out.writeUTF((String) attributeNames.elementAt(i));
            MoshUtil.writeOptionalString((String) attributeValues.elementAt(i), out);
        }
        out.writeInt(children.size());
        for (int i = 0; i < children.size(); i++) {
            Location child = (Location) children.elementAt(i);
            out.writeUTF(child.name);
            child.writeTo(out);
        }
    }

    public void readFrom(DataInputStream in) throws IOException {
        text = MoshUtil.readOptionalString(in);
        attributeNames.removeAllElements();
        attributeValues.removeAllElements();
        children.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            attributeNames.addElement(in.readUTF());
            attributeValues.addElement(MoshUtil.readOptionalString(in));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            Location child = new Location(in.readUTF());
            child.readFrom(in);
            children.addElement(child);
        }
    }
}
