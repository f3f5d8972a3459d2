import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A message screen with a set of commands, which can block until the user
 * answers.
 *
 */
public final class ConfirmDialog extends MessageScreen
		implements CommandListener {

	private Object lock = null;
	private boolean result = false;

	/**
	 * Query user for a confirmation
	 */
	public static boolean confirm(String title, String message, int actions) {
		ConfirmDialog dialog = new ConfirmDialog(title, message, actions, null);

		// Wait on this lock until a command is chosen
		dialog.lock = new Object();

		ScreenManager.getInstance().show(dialog);

		try {
			synchronized (dialog.lock) {
				// Blocks the calling thread until a command arrives; calling this on the thread
				// that delivers commands would never return.
				dialog.lock.wait();
			}
		} catch (InterruptedException ignored) {}

		Thread.currentThread();
		Thread.yield();

		// In blocking use the waiting caller dismisses the dialog, not commandAction.
		ScreenManager.getInstance().remove(dialog);
		return dialog.result;
	}

	/**
	 * Creates a ConfirmDialog object with the specified text and buttons.
	 */
	public ConfirmDialog(String title, String message, int actions,
			CommandListener listener) {
		super(title, null, message, true);

		// With an outside listener, commandAction here is not called and confirm would not wake.
		this.setCommandListener(listener != null ? listener: this);
		// Codes 0 to 5 select a command set; any other value adds no commands.
		if (actions == 0) {
			addCommand(CommandBar.yes);
			addCommand(CommandBar.no);
		} else if (actions == 1) {
			addCommand(CommandBar.proceed);
			addCommand(CommandBar.cancel);
		} else if (actions == 2) {
			addCommand(CommandBar.ok);
		} else if (actions == 3) {
			addCommand(CommandBar.proceed);
		} else if (actions == 4) {
			addCommand(CommandBar.retry);
			addCommand(CommandBar.cancel);
		} else if (actions == 5) {
			addCommand(CommandBar.accept);
			addCommand(CommandBar.proceed);
		}
	}

	/** Notifies this text box that one of its commands has been selected. */
	public final void commandAction(Command selected, Displayable source) {
		// Commands from other displayables are ignored.
		if (source != this) return;

		if (lock != null) {
			synchronized (lock) {
				// Ok, yes, start and accept mean true; no, cancel and back mean false.
				result = (selected == CommandBar.ok ||
						selected == CommandBar.yes ||
						selected == CommandBar.retry ||
						selected == CommandBar.accept);

				lock.notify();
			}
		} else {
			// Without a waiting caller only ok and back close the dialog.
			if (selected == CommandBar.ok || selected == CommandBar.proceed) {
				ScreenManager.getInstance().remove(this);
			}
		}
	}
}
