/*
 * Hands a URI to the platform through the MIDlet's platformRequest. If the platform needs the
 * application to exit first, a shutdown thread is started. When no handler is found, a prompt is
 * shown whose OK also shuts down and whose other command cancels pending platform requests.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class UrlLauncher2 implements CommandListener {

	private Dialog waitScreen = null;
	
	private UrlLauncher2() {}
	
	public static void open(final String uri) {
		final UrlLauncher2 launcher = new UrlLauncher2();
		Dialog dialog = null;
		try { 
			// A null URI or one without a colon gets the same prompt as an unhandled one.
			if( uri == null || uri.indexOf(":") == -1 ) {
				throw new ConnectionNotFoundException("");
			}
			// A true result means the MIDlet must exit before the request is carried out.
			if( Settings.getMidlet().platformRequest(uri) ) {
				MoshUtil.startShutdownThread();
			}
		}
		catch( final ConnectionNotFoundException e ) {
			String msg = e.getMessage();
			dialog = Dialog.createPrompt(
			Strings.get((msg != null && 
				msg.indexOf("browser connectivity") != -1 ? 225 : 221)),
			2, launcher);
		}
		finally { 
			if( dialog != null ) {
				ScreenManager.getInstance().show(dialog);
				ScreenManager.getInstance().remove(launcher.waitScreen);
				launcher.waitScreen = dialog;
			}
		}
	}
	
	public final void commandAction(final Command command, 
			final Displayable displayable) {
		ScreenManager.getInstance().remove(displayable);
		if( command == CommandBar.ok ) {
			MoshUtil.startShutdownThread();
		}
		else {
			// Cancel
			try {
				// Under MIDP, an empty URL cancels outstanding platform requests.
				Settings.getMidlet().platformRequest("");
			}
			catch( final ConnectionNotFoundException e ) { }
		}
	}
}
