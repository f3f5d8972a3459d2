/*
 * Top-level menu with three entries built from localized strings. commandAction matches the
 * selected entry by its displayed text and opens the welcome screen, an image submenu, a version
 * dialog or vendor information. Back removes the menu from the ScreenManager.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener
{
	private List subMenu = null;

	public MainMenu()
	{
		super( Strings.get( 520 ), Choice.IMPLICIT );
		setCommandListener( this );
		buildItems();
		addCommand( CommandBar.back );
		setSelectCommand( CommandBar.select );
	}

	private void buildItems()
	{
		// The order here sets only the display order, because commandAction compares text and not
		// index.
		append( Strings.get( 524 ), null );
		append( Strings.get( 36 ), null );
		append( MoshUtil.getAppName( (short)30 ), null );
	}

	public void commandAction( final Command command, final Displayable d )
	{
		// back only closes the menu. Selection is handled through select, which is set as the select
		// command.
		if( command == CommandBar.back )
			ScreenManager.getInstance().remove( this );
		if( command == CommandBar.select )
		{
		    // Matching is by label text, so if two strings had the same text, the first matching
		    // branch below would win.
		    final String label = getString( getSelectedIndex() );
			if( label.equals( Strings.get( 524 ) ) )
				MoshUtil.showWelcome();
		    else if( Strings.get( 521 ).equals( label ) )
		    {
				// The new ImageMenu replaces any earlier one kept in subMenu and is shown above
				// this list.
				subMenu = new ImageMenu( 1, Strings.get( 523 ) );
		        ScreenManager.getInstance().show( subMenu );
		    }
	        else if( Strings.get( 522 ).equals( label ) )
	        {
				subMenu = new ImageMenu( 2, Strings.get( 525 ) );
		        ScreenManager.getInstance().show( subMenu );
	        }
			else if( label.equals( Strings.get( 36 ) ) )
			{
				// The version dialog gets a null listener, so its commands are not routed back to
				// this menu.
				final ConfirmDialog info = new ConfirmDialog( Strings.get( 36 ), MoshUtil.getVersionString(), 3, null );
				ScreenManager.getInstance().show( info );
			}
			else if( label.equals( MoshUtil.getAppName( (short)30 ) ) )
			{
				MoshUtil.showVendorInfo();
			}
		}
	}
}
