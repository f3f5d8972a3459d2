/*
 * Shows two implicit lists for a Navigator: a main menu of purchase actions chosen from option
 * keys, and a list of ItemData rows. One commandAction serves both, routing a main-menu choice to
 * the matching Navigator action and a list choice to open, then removing the shown list through
 * ScreenManager. Main-menu rows are recognised by comparing their text with the same localized
 * strings used when appending them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuController implements CommandListener {
	private Navigator owner;
	public List mainMenu=null;
	public List listMenu=null;
	private Vector listItems;

	public MenuController(Navigator owner) {
		this.owner=owner;
	}

	public final void showMainMenu(Vector options) {
		mainMenu=new List(Strings.get(133), Choice.IMPLICIT);
		mainMenu.setCommandListener(this);
		mainMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
		mainMenu.addCommand(CommandBar.cancel);
		mainMenu.setSelectCommand(CommandBar.select);
		// Options are matched by fixed English keys, while the rows show localized text from
		// Strings.get.
		if (options.contains("Buy"))
			mainMenu.append(Strings.get(82), null);
		if (options.contains("Upgrade"))
			mainMenu.append(Strings.get(392), null);
		if (options.contains("Renew"))
			mainMenu.append(Strings.get(391), null);
		if (options.contains("Subscribe"))
			mainMenu.append(Strings.get(389), null);
		if (options.contains("Use subscription"))
			mainMenu.append(Strings.get(429), null);
		ScreenManager.getInstance().show(mainMenu);
	}

	public final void showItemList(Vector items) {
		listMenu=new List(Strings.get(133), Choice.IMPLICIT);
		listMenu.setCommandListener(this);
		listMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
		listMenu.setSelectCommand(CommandBar.select);
		listMenu.addCommand(CommandBar.back);
		// Rows are appended in vector order, so a list index maps straight back to its ItemData in
		// commandAction.
		listItems=items;
		if (items != null) {
			Enumeration enumeration=items.elements();
			while (enumeration.hasMoreElements()) {
				ItemData itemData=(ItemData) enumeration.nextElement();
				// With a non-empty title the row is formatted by string 134 from subtitle and
				// title; otherwise the subtitle alone is shown.
				if (itemData.getTitle() != null && !itemData.getTitle().equals(""))
					listMenu.append(Strings.format(134, new String[]{itemData.getSubtitle(),itemData.getTitle()}), null);
				else
					listMenu.append(itemData.getSubtitle(), null);
			}
			// A null vector shows nothing, leaving listItems null.
			ScreenManager.getInstance().show(listMenu);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == mainMenu) {
			if (command == CommandBar.cancel) {
				ScreenManager.getInstance().remove(mainMenu);
				return;
			}
			// The action is found by row text, so each main-menu row must be a distinct string.
			String actionName=mainMenu.getString(mainMenu.getSelectedIndex());
			if (actionName.equals(Strings.get(429)))
				owner.useSubscription();
			else if (actionName.equals(Strings.get(82)))
				owner.buy();
			else if (actionName.equals(Strings.get(392)))
				owner.upgrade();
			else if (actionName.equals(Strings.get(389)))
				owner.subscribe();
			ScreenManager.getInstance().remove(mainMenu);
		} else if (displayable == listMenu) {
			if (command == CommandBar.cancel) {
				ScreenManager.getInstance().remove(listMenu);
				return;
			}
			if (command == CommandBar.select) {
				int index=listMenu.getSelectedIndex();
				// Reads the ItemData at the selected position in the vector kept by showItemList.
				ItemData itemData=(ItemData) listItems.elementAt(index);
				owner.open(itemData);
			}
			// Any other command, such as back, closes the list without selecting.
			ScreenManager.getInstance().remove(listMenu);
		}
	}
}
