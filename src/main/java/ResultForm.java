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

    public ResultForm(final Vector fields, boolean showAll) {
        super("");
        this.showAll = showAll;
        items = new Vector();
        // Keep the visible fields; fields that are not read-only
        // are placed first.
        for (int i = 0; i < fields.size(); i++) {
            final FieldDefinitions field = (FieldDefinitions) fields.elementAt(i);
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

        this.addCommand(CommandBar.proceed);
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
            final StringItem hint = new StringItem(null, message);
            // MIDP constants: monospace face, plain style, small size.
            hint.setFont(Font.getFont(32, 0, 8));
            this.append(hint);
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
        boolean reachedFinal = false;
        final int count = items.size();
        Vector nextFields = null;

        for (int i = 0; i < count; i++) {
            final FieldDefinitions item = (FieldDefinitions) items.elementAt(i);
            final Item input = item.getItem();
            // For a choice group, the last selected option decides the next fields.
            if (input instanceof ChoiceGroup) {
                // Filter the input values selected and put
                // them into a vector
                final boolean[] options = new boolean[((ChoiceGroup) input).size()];
                ((ChoiceGroup) input).getSelectedFlags(options);
                for (int j = 0; j < options.length; j++) {
                    if (options[j]) {
                        nextFields = item.nextFields(j);
                    }
                }
            } else if (input instanceof TextField && nextFields == null) {
                // Filter normal input values
                // A text field sets the next fields only when no earlier field did.
                nextFields = item.nextFields(-1);
            }
            // The first final field ends the scan; fields after it are not read.
            if (item.isFinal()) {
                // No needing to get further
                reachedFinal = true;
                break;
            }
        }
        // Returns null when a final field was reached or nothing chose the next fields.
        if (!reachedFinal && nextFields != null) {
            // No final action found in all popup
            // items, therefore, continue to popup
            // the suitable input field according
            // to the selected keys or inputed
            // strings
            return new ResultForm(nextFields, showAll);
        }
        return null;
    }

    public final Displayable buildErrorForm() {
        final Vector unfilled = new Vector();
        for (int i = 0; i < this.items.size(); i++) {
            final FieldDefinitions item = (FieldDefinitions) this.items.elementAt(i);
            // Unfilled fields are collected up to and including the first final field.
            if (!item.isFilled()) {
                // Field still lacks a value
                unfilled.addElement(item);
            }
            if (item.isFinal()) {
                // This is final action
                break;
            }
        }
        // Pop up an error
        String message = "";
        // Returns null when every checked field has a value, so callers must handle the no-dialog
        // case.
        if (!unfilled.isEmpty()) {
            message += Strings.get(179);
            message += "\n";
            for (int i = 0; i < unfilled.size(); i++) {
                message += ((FieldDefinitions) unfilled.elementAt(i)).getLabel();
                message += "\n";
            }
            return new ConfirmDialog(Strings.get(180), message, 2, MessageBus.getInstance());
        } else {
            return null;
        }
    }
}
