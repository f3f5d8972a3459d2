/*
 * Settings menu that opens two sub-lists and a reset prompt, all handled by the one commandAction,
 * which branches on the displayable that raised the command. The options checklist writes each
 * row's mark as a boolean setting when it is left with back. The two-row choice list writes
 * setting 46 on select. The reset prompt starts a store cleanup on ok. Before any command on the
 * main list is handled, the sub-lists are re-marked from the stored settings, so they open showing
 * current values.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
 
public final class SettingsMenu extends List implements CommandListener {
    
    private List extrasList = null;
    private List choiceList = null;
    private List optionsList = null;
    /**
     * Static, so it is read once when the class loads, and commandAction compares the selected
     * row's text against it.
     */
    private static final String resetLabel = Strings.get(258);
    private Dialog pendingDialog = null;
    
    public SettingsMenu() {
        super(Strings.get(13), List.IMPLICIT);
        buildLists();
        append(Strings.get(50), null);
        
        // The entry that opens the choice list is offered only while setting 43 is off.
        if (Settings.isEnabled((short) 43) == false) {
            append(Strings.get(55), null);
        }
        
        append(resetLabel, null);
        addCommand(CommandBar.back);
        setSelectCommand(CommandBar.select);
        setCommandListener(this);
    }
    
    /**
     * Row 0 of the checklist mirrors setting 62. In the choice list, row 1 is selected when
     * setting 46 is on, and row 0 otherwise.
     */
    private void syncSelections() { 
        optionsList.setSelectedIndex(0, 
                Settings.isEnabled((short) 62));
        choiceList.setSelectedIndex((Settings.isEnabled(
                (short) 46)) ? 1 : 0, true);
    }
    
    private void buildLists() {
        optionsList = new List(Strings.get(49), 
                List.MULTIPLE);
        optionsList.append(Strings.get(52), null);
        optionsList.addCommand(CommandBar.back);
        optionsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        optionsList.setCommandListener(this);
        
        choiceList = new List(Strings.get(54), 
            List.IMPLICIT, new String[] { Strings.get(14),
            Strings.get(15) }, null);
        choiceList.addCommand(CommandBar.back);
        choiceList.setSelectCommand(CommandBar.select);
        choiceList.setCommandListener(this);
    }
    
    /**
     * Finds the setting key by comparing the row label with localized strings. A label that
     * matches none leaves the key at 0xff, and nothing is written. For example, the checklist row
     * Strings.get(52) marked as checked writes "true" under key 62.
     */
    private static void saveSetting(String name, boolean value) {
        String setting = (value == true) ? "true" : "false";
        short key = (short)0xff;
        
        if (name.equals(Strings.get(47))) {
            key = 37;
        } else if (name.equals(Strings.get(48))) {
            key = 38;
        } else if (name.equals(Strings.get(354))) {
            key = 39;
        } else if (name.equals(Strings.get(355))) {
            key = 40;
        } else if (name.equals(Strings.get(51))) {
            key = 57;
        } else if (name.equals(Strings.get(52))) {
            key = 62;
        }
        if (key < 0xff) {
            Settings.setValue(key, setting);
        }
    }
    
    public final void commandAction(Command command, Displayable display) {
        // Only the reset prompt's answer is handled here. On ok the cleanup starts, and the prompt
        // is closed either way.
        if (display instanceof Dialog) {
            if (Dialog.current == pendingDialog) {
                if (command == CommandBar.ok) {
                    StoreManager.getInstance().startCleanup((short) 0, true);
                }
                ScreenManager.getInstance().remove(pendingDialog);
            }
        } else if (display == this) {
            // Re-marking before the switch means a sub-list opened below always shows the stored
            // values, not marks left from an earlier visit.
            syncSelections();
            String choice = getString(getSelectedIndex());
            if(command == CommandBar.select) {
                if (choice.equals(Strings.get(50))) {
                    ScreenManager.getInstance().show(optionsList);
                } else if (choice.equals(Strings.get(55))) {
                    ScreenManager.getInstance().show(choiceList);
                } else if (choice.equals(resetLabel)) {
                    pendingDialog = Dialog.createPrompt(Strings.get(259), 3, this);
                    ScreenManager.getInstance().show(pendingDialog);
                } else if (choice.equals(Strings.get(65)) == false) {
                    ScreenManager.getInstance().show(extrasList);
                }
            } else if (command == CommandBar.back) {
                // Back writes all settings out before the menu closes, so changes made in the
                // sub-lists persist.
                Settings.save();
                ScreenManager.getInstance().remove(this);
            }
        } else if (display == optionsList) {
            // Only back stores the marks, and every row is written.
            if (command != CommandBar.back) {
                // Catch all but 'back'
                return;
            }
            for (int i = 0; i < optionsList.size(); i++) {
                saveSetting(optionsList.getString(i), optionsList.isSelected(i));
            }
            Settings.save();
            ScreenManager.getInstance().remove(optionsList);
        } else if (display == choiceList) {
            String name = choiceList.getString(choiceList.getSelectedIndex());
            if (command == CommandBar.select) {
                // Row 1 means true and row 0 means false, and the confirmation shown is message 63
                // or 62 to match.
                boolean value = name.equals(Strings.get(15));
                String setting = (value == true) ? "true" : "false";
                Settings.setValue((short) 46, setting);
                int message = (value == true) ? 63 : 62;
                ScreenManager.getInstance().show(Dialog.createMessage(Strings.get(message)));
                Settings.save();
            }
            // Closed on any command, but the setting is saved only on select.
            ScreenManager.getInstance().remove(choiceList);
        }
    }
}
