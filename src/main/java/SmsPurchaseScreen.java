import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A menu command identified by its code together with its parameters.
 * It allows to:
 * - run the action assigned to the command code
 * - process dynamic or stored parameters for SMS sending
 * - compose SMS for entities or for specified recipients
 */
public final class SmsPurchaseScreen implements BinarySerializable, CommandListener, Runnable, ResultListener {
	/**
	 * Both getTitle and execute switch on this code; an unknown code gets the default title and
	 * does nothing in execute.
	 */
	public int commandCode = -1;
	
	/** Parts of a SMS being sent */
	private String[] smsParts;
	
	/** Entity that supplies default SMS parts */
	public Entity entity;
	
	/** Ids of the entities of this command */
	private Vector entities;
	private Vector searchTargets;
	
	/** Location object holding the entity filter */
	private Location entityFilter;

	/** Params defined for a particular command code */
	private Hashtable params;

	public String statusText;

	public boolean hidden;

	/**
	 * Serialized with the command; code 65300 opens its uri only when this is 1.
	 */
	public int stage = 0;

	// user form support 
	private Displayable pendingScreen;

	private Form form;

	private Vector recipientFields;

	private Vector messageFields;

	private Vector recipients;

	private String messageText;

	private int recipientIndex;

	private Dialog progressScreen;

	private Dialog currentAlert;
	
	/**
	 * -1 before the first prompt; commandAction accepts Back and Cancel on a confirmation dialog
	 * only in the SHOWING_ALERT state.
	 */
	private int commandState = -1;
	private static final int MSCOMMAND_STATE_SHOWING_ALERT = 0;// confirmation alert is shown
	private static final int MSCOMMAND_STATE_SENDING = 1;

	private Dialog activeScreen = null;

	/** Reference to the screen that receives the result of an asynchronous task */
	private ResultListener resultHandler = null;

	/** Task to wait for */
	private TaskNode pendingResult = null;

	/**
	 * Creates a command object.
	 *
	 * @param commandCode code of action for which this object carries attributes
	 */
	public SmsPurchaseScreen(final int commandCode) {
		this.commandCode = commandCode;
		this.hidden = false;
	}

	/**
	 * Returns the title of this command.
	 */
	public final String getTitle() {
		switch	(commandCode) {
			case 65282:
				return Strings.get(376);
			case 65283:
				return Strings.get(377);
			case 65286:
				return Strings.get(379);
			case 65287:
				return Strings.get(6);
			case 65288:
				return Strings.get(5);
			case 65290:
				return Strings.get(26);
			case 65291:
				return Strings.get(290);
			case 65292:
				return MoshUtil.getAppName((short) 30);
			case 65293:
				return Strings.get(74);
			default:
				return Strings.get(317);
		}
	}

	/**
	 * Copies parts[startIndex..3] into the same slots, so setParts(p, 2) copies p[2] and p[3] and
	 * keeps slots 0 and 1. Negative indexes and arrays shorter than 4 are ignored.
	 */
	public final void setParts(String[] parts, int startIndex) {
		if (startIndex < 0)
			return;
		if (parts == null || (parts.length < 4))
			return;
			
		if (smsParts == null)
			smsParts = new String[4];
		for(int i=startIndex; i<4; i++)
			this.smsParts[i] = parts[i];
	}

	/**
	 * Reads the ids of the "entity" children and the first "entityFilter"
	 * child of the specified location.
	 *
	 * @param filter
	 */
	public final void loadEntities(Location filter) {
		if (filter == null)
			return;
		Vector nodes = filter.getChildren("entity");
		// Ids are appended across calls, never replaced; entity children without an id are
		// skipped.
		if (entities == null) entities = new Vector();
		int count = nodes.size();
		for (int i = 0; i < count; i++) {
			String id;
			if ((id = ((Location) nodes.elementAt(i)).getAttribute("id")) != null)
				entities.addElement(id);
		}
		nodes = filter.getChildren("entityFilter");
		
		// ..and search for filter container inside
		if (nodes != null && nodes.size() > 0)
			entityFilter = (Location) nodes.elementAt(0);
	}

	public final void putParam(final String key, final String value) {
		// Created before the null check so later get calls find a table; Hashtable rejects null
		// keys and values, hence the skip.
		if (this.params == null)
			this.params = new Hashtable(3);
		if (key == null || value == null)
			return;
		this.params.put(key, value);
	}

	/**
	 * Fills empty SMS parts with the defaults of the entity.
	 */
	private void fillDefaults() {
		// Requires smsParts and entity to be set. Slot 1 takes the default number and slot 0 the
		// default code; an empty string counts as missing.
		if (smsParts[1] == null || smsParts[1].equals(""))
			smsParts[1] = entity.namespace;
		if (smsParts[0] == null || smsParts[0].equals(""))
			smsParts[0] = entity.url;
	}

	/**
	 * Performs the action of the command code.
	 */
	public final void execute() {
		switch (commandCode) {
			case 65282: {
				fillDefaults();

				// Built only on the first run; later runs reuse these entities, so later changes
				// to the SMS parts do not reach them.
				if (searchTargets == null) {
					// one entity per id, with default code/number of the SMS parts
					searchTargets = new Vector();
					int itemNum = entities.size();
					for (int i = 0; i < itemNum; i++) {
						Entity entity = new Entity(-1, (String) entities.elementAt(i),
							smsParts[0], "-1", smsParts[1]);
						searchTargets.addElement(entity);
					}
				}
				EntitySearchForm form = new EntitySearchForm(App.getRootChannel());
				EntitySearchForm.getOrCreateRoot();
				form.search(searchTargets, entityFilter);
				return;
			}
			case 65283:
				TaskLauncher.startSelect(App.getInstance().getController(), 0);
				return;
			case 65286:
				this.recipientIndex = 0;
				this.messageText = (String) this.params.get("smsMessage");
				// acquire required values from the user...
				if (countPlaceholders((String) params.get("smsMessage")) > 0 |
					countPlaceholders((String) params.get("smsAddress")) > 0) {
					// either recipient address or message are dynamic;
					// call a form so that they are entered
					if (form == null)
						buildForm();
					ScreenManager.getInstance().show(form);		
					return;
				}
				
				// Without placeholders the fixed address is the only recipient and the message is
				// sent unchanged.
				this.recipients = new Vector(2);
				this.recipients.addElement((String) this.params.get("smsAddress"));
				sendNextSms();
				return;
			case 65287:
				ScreenManager.getInstance().show(new SettingsMenu());
				return;
			case 65288:
				MoshUtil.showInfo();
				return;
			case 65290:
				ScreenManager.getInstance().show(new CatalogBrowser(true));
				return;
			case 65291: {
				Channel channel = App.getInstance().getController().state.current;
				ScreenManager.getInstance().show((new EntitySearchForm(channel)).getForm());
				return;
			}
			case 65292:
				MoshUtil.openVendorPage();
				return;
			case 65293: {
				CatalogBrowser browser = new CatalogBrowser(false);
				if (params != null) {
					String address = (String) params.get("address");
					// Only a non-empty address makes the browser use the fixed URL; the address
					// text itself is not passed on.
					if (!"".equals(address) && address != null)
						browser.setUrl("http://catalog.example:9086/ntp-cgw/catalogs");
				}
				browser.load();
				return;
			}
			case 65295:
				ScreenManager.getInstance().show(new EntityHistoryList());
				return;
			case 65296:
				ScreenManager.getInstance().show(new HistoryList());
				return;
			case 65297: {
				SubscriptionList list = new SubscriptionList();
				ScreenManager.getInstance().show(list, list);
				return;
			}
			case 65298:
				App.getInstance().openChannel(ChannelStore.getDefault());
				return;
			case 65299:
				return;
			case 65300:
				if (stage == 1)
					UrlLauncher2.open((String)params.get("uri"));
				break;
			default:
				break;
			}
		}

	/**
	 * Asks the user to confirm sending to the next recipient, or closes all
	 * related screens when every recipient has been served.
	 */
	private void sendNextSms() {

		// Also reached at once when there are no recipients; resets state and closes every related
		// screen.
		if (this.recipientIndex >= this.recipients.size()) {
			resetState();
			releaseScreens();
			return;
		}
		
		commandState = MSCOMMAND_STATE_SHOWING_ALERT;
		String text = Strings.format(380, new String[]{(String) recipients.elementAt(recipientIndex)});

		// Closes the previous prompt so that only one confirmation is on screen.
		ScreenManager.getInstance().remove(this.currentAlert);
		currentAlert = Dialog.createPrompt(text, 1, this);
		ScreenManager.getInstance().show(currentAlert);
	}

	private void buildForm() {
		this.form = new Form("");
		form.setCommandListener(this);
        // Address fields are labelled by params "%0" to "%(addressCount-1)" and message fields
        // continue from "%addressCount". With 2 address and 1 message placeholders, the labels come
        // from %0, %1 and %2.
        int addressCount = SmsPurchaseScreen.countPlaceholders((String) this.params.get("smsAddress"));
        // With address placeholders, recipients are collected from the fields when the user
        // presses Back.
        if (addressCount == 0) {
			this.recipients = new Vector(2);
			this.recipients.addElement((String) this.params.get("smsAddress"));
        }
        for(int i=0; i<addressCount; i++) {
        	if (this.recipientFields == null)
        		this.recipientFields = new Vector(addressCount);
			// Each entry is limited to 100 characters.
			TextField field = new TextField(SmsPurchaseScreen.localizeLabel((String) this.params.get("%" + i)), "", 100, TextField.PHONENUMBER);
			this.recipientFields.addElement(field);
			form.append(field);
        }
        int messageCount = SmsPurchaseScreen.countPlaceholders((String) this.params.get("smsMessage"));
        for(int i=0; i<messageCount; i++) {
        	if (this.messageFields == null)
        		this.messageFields = new Vector(messageCount);
			TextField field = new TextField(SmsPurchaseScreen.localizeLabel((String) this.params.get("%" + (i+addressCount))), "", 100, TextField.ANY);
			this.messageFields.addElement(field);
			form.append(field);
        }
        form.addCommand(CommandBar.proceed);
        form.addCommand(CommandBar.cancel);
	}
	/**
	 * Closes all screens related to SMS sending task.
	 */
	private void releaseScreens() {
		ScreenManager.getInstance().remove(this.form);
		ScreenManager.getInstance().remove(this.pendingScreen);
		ScreenManager.getInstance().remove(this.progressScreen);
		ScreenManager.getInstance().remove(this.currentAlert);
    }

	/**
	 * Counts the '%' placeholders of a SMS part.
	 *
	 * @param smsPart part of the message
	 * @return count of '%' characters, zero for <code>null</code>
	 */
	private static int countPlaceholders(String smsPart) {
		// "a%b%" gives 2.
		if (smsPart == null) return 0;
		int count = 0;
		for(int i=0; i<smsPart.length(); i++)
			if (smsPart.charAt(i) == '%')
				count++;
		return count;
	}
	private void resetState() {
		// Form data is cleared only when a form exists; the recipient index is always reset.
		if (this.form != null) {
			recipients = null;
			messageFields = null;
			recipientFields = null;
			form = null;
		}
		recipientIndex = 0;
	}
	
	/**
	 * NAMES and LABEL_IDS are parallel arrays. An unmatched label is returned unchanged, and a
	 * null label comes back as null.
	 */
	private static String localizeLabel(String label) {
		for(int i=0; i<FieldLabels.NAMES.length; i++)
			if (FieldLabels.NAMES[i].equals(label))
				return Strings.get(FieldLabels.LABEL_IDS[i]);
		return label;
	}
    /**
     * Dispatches the commands of the form and of the dialogs of this object.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
		try {
        // Back on the form acts as the send action once every field is filled.
        if (displayable == this.form && command == CommandBar.proceed) { // recipients are known, let's send SMS
        	pendingScreen = validateFields();
        	if (pendingScreen != null)
        		ScreenManager.getInstance().show(pendingScreen);
        	else {
        		// client filled every message part; combine message and recipients, do sending
        		int addressCount = SmsPurchaseScreen.countPlaceholders((String) this.params.get("smsAddress"));
        		for(int i=0; i<addressCount; i++) {
        			if (this.recipients == null)
        				this.recipients = new Vector();
        			this.recipients.addElement(((TextField)this.recipientFields.elementAt(i)).getString());
        		}
        		// The count is taken before any replacement; message field i fills
        		// "%" + (i+addressCount), so with one address field the first message field fills %1.
        		int messageCount = countPlaceholders(messageText);
        		for(int i=0; i<messageCount; i++) {
   					messageText = Strings.replace(messageText, "%" + (i+addressCount),
   							((TextField)this.messageFields.elementAt(i)).getString());
       			}
       			sendNextSms();
        		ScreenManager.getInstance().remove(displayable);
        		}
        } else if (command == CommandBar.cancel && displayable == form) {
        	ScreenManager.getInstance().remove(this.form);
        	this.resetState();
        } else if (command == CommandBar.proceed && (displayable instanceof Dialog) &&
        		commandState == MSCOMMAND_STATE_SHOWING_ALERT) {
			// Sending runs in run() on its own thread; the state change keeps another Back on a
			// dialog from counting as a new confirmation.
	        commandState = MSCOMMAND_STATE_SENDING;
			new Thread(this).start();
   			ScreenManager.getInstance().remove(displayable);
        } else if (command == CommandBar.cancel && (displayable instanceof Dialog) &&
        		commandState == MSCOMMAND_STATE_SHOWING_ALERT) {
        	this.resetState();
   			ScreenManager.getInstance().remove(this.currentAlert);
        } else if (command == CommandBar.proceed && displayable == pendingScreen) {
   			ScreenManager.getInstance().remove(displayable);
		} else if ((displayable instanceof Dialog) &&
				command == CommandBar.cancel) {
			if (Dialog.lastCancelled == activeScreen)
				RequestDispatcher.getInstance().remove(this.pendingResult);
			}

		} catch (Exception e) {}
		}

	/**
	 * Scans the displayed form to determine that all fields have content.
	 *
	 * @return a dialog listing the empty fields, or <code>null</code>
	 */
	private Displayable validateFields() {
        Vector unfilled = new Vector(3);
        // Only TextField items are checked; the dialog lists the labels of the empty ones, one per
        // line.
        for (int i = 0; i < form.size(); i++)
        	if (form.get(i) instanceof TextField) {
        		TextField field = (TextField) (form.get(i));
        		String value = field.getString();
        		if (value == null || "".equals(value))
        			unfilled.addElement(field.getLabel());
        	}
        if (!unfilled.isEmpty()) {
			String text = Strings.get(179);
			text += "\n";
			for (int i=0; i<unfilled.size(); i++)
				text += (String)unfilled.elementAt(i)+"\n";
			return new ConfirmDialog(Strings.get(180), text, 3, this);
        } else
        	return null; 
       	}

	/**
	 * The field order and the -1 absence markers must match readFrom exactly. Null SMS parts are
	 * written as "", so they read back as empty strings, which fillDefaults treats like null.
	 */
	public final void writeTo(final DataOutputStream out) throws IOException {
		if (smsParts != null) {
			out.writeInt(smsParts.length);
			for(int i=0; i<smsParts.length; i++)
				out.writeUTF((smsParts[i] == null) ? "" : smsParts[i]);
		} else
			out.writeInt(-1);
		if (entityFilter != null) {
			out.writeInt(0);
			out.writeUTF(entityFilter.name);
			entityFilter.writeTo(out);
		} else
			out.writeInt(-1);
		// serialize entities, if any
		if (entities != null) {
			out.writeInt(entities.size());
			for(int i=0, nc = entities.size(); i<nc; i++)
				out.writeUTF((String)entities.elementAt(i));
		} else
			out.writeInt(-1);
		// The search targets are Entities, built again from the ids on the next run.
		out.writeInt(-1);
			
		// store params as key/value pairs
		out.writeInt((this.params == null) ? 0 : this.params.size());
		if (this.params != null) {
			Enumeration keys = this.params.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String)this.params.get(key));
			}
		}
		
		// These three come after params, so readers must consume every pair first.
		out.writeInt(commandCode);
		out.writeBoolean(hidden);
		out.writeInt(stage);
	}

	public final void readFrom(DataInputStream in) throws IOException {
		int count = in.readInt();
		// -1 marks an absent value, and the field keeps its current value.
		if (count > -1) {
			this.smsParts = new String[count];
			for(int i=0; i<count; i++)
				this.smsParts[i] = in.readUTF();
		}
		// read Location object corresponding to entity filter
		if ((count = in.readInt()) > -1) {
			this.entityFilter = new Location(in.readUTF());
			this.entityFilter.readFrom(in);
		}
		// an array of entity id's
		if ((count = in.readInt()) > -1) {
			entities = new Vector(count);
			for(int i=0; i<count; i++)
				entities.addElement(in.readUTF());
		}
		if ((count = in.readInt()) > -1) {
			this.searchTargets = new Vector(count);
			for(int i=0; i<count; i++)
				this.searchTargets.addElement(in.readUTF());
			}
		// read params stored as key/value pairs
		count = in.readInt();
		// Zero pairs leaves params unchanged, which matches writeTo storing 0 for a null table.
		if (count > 0) {
			this.params = new Hashtable(count);
			String key, value;
			for(int i=0; i<count; i++) {
				key = in.readUTF();
				value = in.readUTF();
				this.params.put(key, value);
				}
			}
		
		this.commandCode = in.readInt();
		this.hidden = in.readBoolean();
		this.stage = in.readInt();
		}
	
	/**
	 * Sends the SMS to the current recipient while a progress screen is shown,
	 * reports the outcome and continues with the next recipient.
	 */
	public final void run() {
		// Created once and reused for every recipient.
		if (this.progressScreen == null)
			this.progressScreen = Dialog.createProgress(Strings.get(383), this, 0);
		ScreenManager.getInstance().show(this.progressScreen);
		ActionException2 error;
		// The index advances before the outcome is shown, so the next prompt moves on even after a
		// failed send.
		if ((error = MoshUtil.sendSms(
				(String) this.recipients.elementAt(this.recipientIndex++), this.messageText)) != null)
			Dialog.showError(error);
		else
			Dialog.showMessage(Strings.get(384));
		// Shows the next prompt, or closes everything, before the progress screen is closed.
		this.sendNextSms();
		ScreenManager.getInstance().remove(this.progressScreen);
	}

	public final void onFailure(ActionException2 e, TaskNode task) {
		Dialog info = Dialog.createMessage(Strings.get(519));
		ScreenManager.getInstance().show(info);
        ScreenManager.getInstance().remove(activeScreen);
		}

	public final void onResult(TaskNode task, boolean failed) {
		this.resultHandler.onResult(task, failed);
        ScreenManager.getInstance().show((Displayable)this.resultHandler);
        ScreenManager.getInstance().remove(activeScreen);
    }
}
