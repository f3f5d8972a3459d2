/*
 * Form that takes a description of up to 100 characters and, on submit, sends it as the
 * "description" parameter of a user action of the given type against the target Entity.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ReportForm extends Form implements CommandListener {
	public int type;
	public Entity target;
	private TextField descriptionField=null;

	public ReportForm(int type, Entity target) {
		super(UserActionRequest.getOperationName(type));
		this.type=type;
		this.target=target;
		descriptionField=new TextField("Description", null, 100, TextField.ANY);
		super.append(descriptionField);
		super.addCommand(CommandBar.submit);
		super.addCommand(CommandBar.cancel);
		super.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == CommandBar.submit) {
			String description=descriptionField.getString();
			// A blank or whitespace-only description blocks types 2 and 1 with a message and keeps
			// the form open; any other type submits it as is.
			if (description.trim().equals(""))
				switch (type) {
					case 2:
						Dialog.showMessage("Please fill report description");
						return;
					case 1:
						Dialog.showMessage("Please fill the comment text");
						return;
				}
			Hashtable params=new Hashtable();
			params.put("description", description);
			ResultFeedbackHandler.submitUserAction(type, target, params);
		}
		// Both submit and cancel close the form; only the empty-description cases above return
		// first.
		ScreenManager.getInstance().remove(this);
	}
}
