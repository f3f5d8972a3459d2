import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * One input field of a server query, read from a "field" element. It makes the lcdui item that
 * edits it (a TextField, or a ChoiceGroup for type "choice"), keeps the answer committed from it
 * and writes that answer into the queryResponse. Types "sms" (params smsAddress, smsMessage) and
 * "configuration" (a fixed value sent back unseen) are not edited.
 */
public final class FieldDefinitions {
    /** Parameters given in "param" children; an sms field carries smsAddress and smsMessage. */
    public ParameterMap params;
    /** The picture downloaded from the value of a shown field. */
    public Image image;
    /** Shows the picture above the field; made when the field has an icon reference. */
    public ImageItem iconItem;

    private String type;
    private String id;
    private String label;
    private String title;
    private String value;
    private String iconRef;
    /** Text the item starts with. */
    private String text;
    private boolean visible;
    private boolean readOnly;
    private boolean finalField;
    private boolean optional;

    /** ContentInfo records of a choice field's options, each with the fields that follow it. */
    private Vector options;
    /** Fields that follow a text field. */
    private Vector next;

    private Item item;
    /** Text committed from the TextField. */
    private String answer;
    /** Option committed from the ChoiceGroup, -1 when none. */
    private int selected = -1;

    public FieldDefinitions(Hashtable attributes, String text) {
        type = (String) attributes.get("type");
        id = (String) attributes.get("id");
        if (id == null) {
            id = (String) attributes.get("name");
        }
        label = (String) attributes.get("label");
        title = (String) attributes.get("title");
        value = (String) attributes.get("value");
        iconRef = (String) attributes.get("icon");
        this.text = text;
        visible = !"false".equals(attributes.get("visible"));
        readOnly = "true".equals(attributes.get("readOnly"));
        finalField = "true".equals(attributes.get("final"));
        optional = "true".equals(attributes.get("optional"));
        params = new ParameterMap(id, value, null, label);
        if (iconRef != null && !iconRef.equals("")) {
            iconItem = new ImageItem(null, null, Item.LAYOUT_CENTER, iconRef);
        }
    }

    /** Adds an option of a choice field. */
    public void addOption(ContentInfo option) {
        if (options == null) {
            options = new Vector(3);
        }
        options.addElement(option);
    }

    /** Adds a field that follows this text field. */
    public void addNext(FieldDefinitions field) {
        if (next == null) {
            next = new Vector(3);
        }
        next.addElement(field);
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getIconRef() {
        return iconRef;
    }

    public boolean isVisible() {
        return visible && !"configuration".equals(type);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * True when the field ends the query: marked final, or its chosen option breaks the chain.
     */
    public boolean isFinal() {
        if (finalField) {
            return true;
        }
        return selected >= 0 && ((ContentInfo) options.elementAt(selected)).isBreak();
    }

    /** True when the field ends the query and holds its answer. */
    public boolean isComplete() {
        return isFinal() && isFilled();
    }

    /** True when nothing more is needed from the user for this field. */
    public boolean isFilled() {
        if (readOnly || optional) {
            return true;
        }
        if (options != null) {
            return selected >= 0;
        }
        return answer != null && answer.length() > 0;
    }

    /**
     * Returns the item that edits the field, made on first use, and puts the picture into the
     * icon item.
     */
    public Item getItem() {
        if (item == null) {
            if ("choice".equals(type)) {
                ChoiceGroup group = new ChoiceGroup(label, Choice.EXCLUSIVE);
                for (int i = 0; options != null && i < options.size(); i++) {
                    group.append(((ContentInfo) options.elementAt(i)).getName(), null);
                }
                item = group;
            } else {
                int constraints = TextField.ANY;
                if ("number".equals(type)) {
                    constraints = TextField.NUMERIC;
                } else if ("password".equals(type)) {
                    constraints = TextField.PASSWORD;
                }
                if (readOnly) {
                    constraints |= TextField.UNEDITABLE;
                }
                String initial = text == null ? "" : text;
                item = new TextField(label, initial, Math.max(100, initial.length()), constraints);
            }
        }
        if (iconItem != null) {
            iconItem.setImage(image);
        }
        return item;
    }

    /** Takes the user's entry from the item. */
    public void commitValue() {
        if (item instanceof ChoiceGroup) {
            selected = ((ChoiceGroup) item).getSelectedIndex();
        } else if (item instanceof TextField) {
            answer = ((TextField) item).getString();
        }
    }

    public void reset() {
        answer = null;
        selected = -1;
    }

    /**
     * The fields that follow option selectedIndex of a choice field, or with -1 those that follow
     * a text field; null when none.
     */
    public Vector nextFields(int selectedIndex) {
        if (selectedIndex < 0) {
            return next;
        }
        if (options == null || selectedIndex >= options.size()) {
            return null;
        }
        return ((ContentInfo) options.elementAt(selectedIndex)).fields;
    }

    /**
     * Writes &lt;field id="ID" value="ANSWER"/&gt; when the field has an answer, then the fields
     * that followed the answer, up to the one that completes the query.
     */
    public void appendTo(Location response) {
        String result = null;
        if ("configuration".equals(type)) {
            result = value;
        } else if (options != null) {
            if (selected >= 0) {
                result = ((ContentInfo) options.elementAt(selected)).getValue();
            }
        } else if (!"sms".equals(type)) {
            result = answer;
        }
        if (result != null) {
            Location field = new Location("field");
            field.setAttribute("id", id);
            field.setAttribute("value", result);
            response.addChild(field);
        }
        Vector fields = nextFields(selected);
        for (int i = 0; fields != null && i < fields.size(); i++) {
            FieldDefinitions field = (FieldDefinitions) fields.elementAt(i);
            field.appendTo(response);
            if (field.isComplete()) {
                return;
            }
        }
    }
}
