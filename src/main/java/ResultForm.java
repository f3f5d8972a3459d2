import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ResultForm extends Form {

    private Vector items;
    // Number of fields placed ahead of the others
    private int fixedCount = 0;
    private boolean showAll;

    public ResultForm(final Vector list, boolean showAll) {
        super("");
        this.showAll = showAll;
        items = new Vector();
        // Keep the visible fields; fields that are not read-only
        // are placed first.
        for (int i = 0; i < list.size(); i++) {
            final FieldDefinitions field = (FieldDefinitions) list.elementAt(i);
            if (field.isVisible()) {
                if (field.isReadOnly()) {
                    // Read-only fields go to the end and editable ones are inserted at fixedCount,
                    // so each group keeps its order. Example: R1, E1, R2, E2 becomes E1, E2, R1,
                    // R2 with fixedCount 2.
                    items.addElement(field);
                } else {
                    items.insertElementAt(field, fixedCount);
                    fixedCount++;
                }
            }
        }

        this.addCommand(CommandBar.back);
        this.addCommand(CommandBar.cancel);

        String message = null;
        // The hint text is prepared only when at least one editable field exists.
        if (fixedCount > 0) {
            message = Strings.get(148);
        }
        for (int i = 0; i < items.size(); i++) {
            final FieldDefinitions field = (FieldDefinitions) items.elementAt(i);
            if (field.getTitle() != null && !"".equals(field.getTitle())) {
                this.append(field.getTitle() + "\n");
            }
            // The icon item is appended only when the field has a non-empty icon reference and an
            // icon item.
            if (field.getIconRef() != null && !field.getIconRef().equals("") && field.iconItem != null) {
                this.append(field.iconItem);
            }
            this.append(field.getItem());
            if (!field.isReadOnly()) {
                // Has item needs input, set the flag to
                // prevent to display help
                showAll = false;
            }
        }
        if (showAll) {
            addCommand(CommandBar.help);
        } else if (message != null) {
            final StringItem nextItem = new StringItem(null, message);
            // MIDP constants: monospace face, plain style, small size.
            nextItem.setFont(Font.getFont(32, 0, 8));
            this.append(nextItem);
        }
        this.setCommandListener(MessageBus.getInstance());
    }

    public final void clearForm() {
        this.deleteAll();
    }

    public final void refreshItems() {
        // Apply the values entered by the user
        for (int i = 0; i < items.size(); i++) {
            ((FieldDefinitions) items.elementAt(i)).commitValue();
        }
    }

    public final ResultForm collectSelection() {
        boolean final_action = false;
        final int len_popup = items.size();
        Vector mapValues = null;

        for (int i = 0; i < len_popup; i++) {
            final FieldDefinitions item = (FieldDefinitions) items.elementAt(i);
            final Item menu = item.getItem();
            // For a choice group, the last selected option decides the next fields.
            if (menu instanceof ChoiceGroup) {
                // Filter the input values selected and put
                // them into a vector
                final boolean[] options = new boolean[((ChoiceGroup) menu).size()];
                ((ChoiceGroup) menu).getSelectedFlags(options);
                for (int j = 0; j < options.length; j++) {
                    if (options[j]) {
                        final Vector list = item.nextFields(j);
                        mapValues = list;
                    }
                }
            } else if (menu instanceof TextField && mapValues == null) {
                // Filter normal input values
                final Vector list = item.nextFields(-1);
                // A text field sets the next fields only when no earlier field did.
                mapValues = list;
            }
            // The first final field ends the scan; fields after it are not read.
            if (item.isFinal()) {
                // No needing to get further
                final_action = true;
                break;
            }
        }
        // Returns null when a final field was reached or nothing chose the next fields.
        if (!final_action && mapValues != null) {
            // No final action found in all popup
            // items, therefore, continue to popup
            // the suitable input field according
            // to the selected keys or inputed
            // strings
            return new ResultForm(mapValues, showAll);
        }
        return null;
    }

    public final Displayable buildErrorForm() {
        final Vector items = new Vector();
        for (int i = 0; i < this.items.size(); i++) {
            final FieldDefinitions item = (FieldDefinitions) this.items.elementAt(i);
            // Unfilled fields are collected up to and including the first final field.
            if (!item.isFilled()) {
                // Field still lacks a value
                items.addElement(item);
            }
            if (item.isFinal()) {
                // This is final action
                break;
            }
        }
        // Pop up an error
        String msgValue = "";
        // Returns null when every checked field has a value, so callers must handle the no-dialog
        // case.
        if (!items.isEmpty()) {
            msgValue += Strings.get(179);
            msgValue += "\n";
            for (int i = 0; i < items.size(); i++) {
                msgValue += ((FieldDefinitions) items.elementAt(i)).getLabel();
                msgValue += "\n";
            }
            return new ConfirmDialog(Strings.get(180), msgValue, 2, MessageBus.getInstance());
        } else {
            return null;
        }
    }
}
