/*
 * Welcome screen showing the MIDlet icon when it can load, a text and Register and Continue
 * commands. waitForClose shows it and blocks the calling thread until a command sets closed, then
 * removes it; Register also opens the registration page before releasing the waiter.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class WelcomeScreen extends MessageScreen implements CommandListener {
	/**
	 * By MIDP constants, type 4 is OK and type 2 is BACK.
	 */
	private Command registerCommand=new Command("Register", 4, 1);
	private Command continueCommand=new Command("Continue", 2, 2);
	/** Set under the lock by a command, so one given before waitForClose waits is not lost. */
	private boolean closed=false;

	public WelcomeScreen() {
		super("MOSH", false);
		Container container=super.content;
		try {
			String iconResource=Settings.getMidlet().getAppProperty("MIDlet-Icon");
			Image image;
			// Without the property, or with an IOException (no such resource), the screen shows
			// without an icon.
			if (iconResource != null && (image=Image.createImage(iconResource)) != null) {
				container.add(ImageSource.create(image).currentScreen);
			}
		} catch (IOException ex) {
		}
		MessageScreen.appendText(container, "MOSH - Your stuff. Any phone. " + "Everywhere. With MOSH you can find and share content for your mobile " + "including games. applications, images and more. " + "Need an account? Register at http://portal.example");
		super.setCommandListener(this);
		super.addCommand(registerCommand);
		super.addCommand(continueCommand);
	}

	/**
	 * Blocks its caller, so it has to run on a thread other than the one delivering commandAction,
	 * which must still get through to set closed.
	 */
	public final void waitForClose() {
		ScreenManager.getInstance().show(this);
		synchronized(this) {
			try {
				while (!closed)
					super.wait();
			}
			catch (InterruptedException exception) {
			}
		}
		ScreenManager.getInstance().remove(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands from other displayables are ignored and do not release the waiter.
		if (displayable.equals(this)) {
			if (command.equals(registerCommand))
				UrlLauncher2.open("http://portal.example/register");
			synchronized (this) {
				closed=true;
				super.notify();
			}
		}
	}
}
